/*
 * Checks that a contact added to the phone while the Contacts tab is open is copied into the app's
 * own database, flagged as an ePhone user with its number, and listed next to the contact that
 * existed before sign-in.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.db.ContactsDBManager;

import contacts.ContactsStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class PhoneBookTest {

	/**
	 * Reopens the database on every call, so each poll reads fresh rows; it returns null until a
	 * row with that exact display name exists.
	 */
	private static ContactDBBean local(String name) {
		ContactsDBManager db = new ContactsDBManager(Host.app());
		db.open();
		List<ContactDBBean> all = db.queryFromContactDB(0);
		db.close();
		for (ContactDBBean c : all)
			if (name.equals(c.getDisplayname()))
				return c;
		return null;
	}

	@Test
	public void aNewContactInThePhoneBookIsCopiedCheckedAndListed() throws Exception {
		Host.standIns();
		ContactsStandIn.add(Host.app(), "Dan Brown", "", "dan@mail.example");
		Host.signIn("alice", "alice123");
		Host.tab("Contacts");
		ContactsStandIn.add(Host.app(), "Robert Stone", "", "bob@mail.example");
		assertTrue(Host.waitUntil(10000, () -> local("Robert Stone") != null && local("Robert Stone").getIsePhoneUser() == 1));
		assertEquals("6475550101", local("Robert Stone").getePhoneNumber());
		assertTrue(Host.waitUntil(3000, () -> ((ListView) Host.find("listview")).getCount() == 2));
	}
}
