/*
 * Adds three device contacts through ContactsStandIn, then exercises the Contacts tab. It covers
 * the all and app-user filters, opening a contact and calling its number, and deleting by long
 * press. It also covers inviting by SMS and by e-mail, reading the outgoing intents back from
 * Host.outside.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import contacts.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class ContactsTest {

	/**
	 * Waits up to five seconds for the list to reach the expected row count, since it fills
	 * asynchronously. On failure, the screen dump becomes the message.
	 */
	private static void rows(String list, int expected) {
		assertTrue(Host.screen(), Host.waitUntil(5000, () -> ((ListView) Host.find(list)).getCount() == expected));
	}

	@Test
	public void contactsAreListedCalledDeletedAndInvited() throws Exception {
		Host.standIns();
		ContactsStandIn.add(Host.app(), "Alice Martin", "(416) 555-0100", "");
		ContactsStandIn.add(Host.app(), "Carol White", "905-555-0102", "carol@mail.example");
		ContactsStandIn.add(Host.app(), "Dan Brown", "", "dan@mail.example");
		Host.signIn("alice", "alice123");
		Host.tab("Contacts");
		rows("listview", 3);
		Host.click("ephone_btn");
		rows("listview", 1);
		Host.click("all_btn");

		Host.item("listview", 0);
		assertEquals("Alice Martin", Host.text("contact_name_tv"));
		// The shown number has its brackets, spaces and dashes removed, and the call below uses
		// that digit string.
		assertEquals("4165550100", Host.text("contact_number_tv"));
		Host.find("ephone_number_layout");
		int mark = Host.engineMark();
		Host.click("contact_number_tv");
		assertTrue(Host.engineAsked(mark, "call \\d+ sip:4165550100@sip.example"));
		Host.click("endcall");

		Host.tab("Contacts");
		Host.back();
		Host.longItem("listview", 2);
		Host.dialogButton("Yes");
		// Deleting the third row leaves two.
		rows("listview", 2);

		Host.click("invite_btn");
		Host.click("btn_sms");
		rows("invite_listview", 2);
		Host.item("invite_listview", 1);
		Host.click("preview_btn");
		Intent sms = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent keeps the number with its dashes, unlike the call path.
		assertEquals("smsto:905-555-0102", sms.getData().toString());

		Host.click("all_btn");
		Host.click("invite_btn");
		Host.click("btn_email");
		rows("invite_listview", 2);
		Host.item("invite_listview", 0);
		Host.click("preview_btn");
		// The e-mail goes through a chooser, so the intent that matters is the EXTRA_INTENT inside
		// the last recorded one.
		Intent mail = Host.outside.get(Host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("carol@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
