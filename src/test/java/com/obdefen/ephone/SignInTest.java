/*
 * Signs in through the login form. Empty fields are refused with a local message, and a wrong
 * password gets the httprequesttip dialog. The right password leads to asip: the account
 * configuration is stored in AccountConfigure, an account is registered with StartService, and
 * both phone contacts are copied into the app's database.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.db.ContactsDBManager;

import contacts.ContactsStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class SignInTest {

	@Test
	public void signInStoresTheConfigurationRegistersAndChecksTheContacts() throws Exception {
		Host.standIns();
		// This is the only contact with a phone number, and its digits equal the configured
		// username. It is the only one expected to end with isePhoneUser 1; the other contact has
		// just an e-mail.
		ContactsStandIn.add(Host.app(), "Alice Martin", "(416) 555-0100", "");
		ContactsStandIn.add(Host.app(), "Dan Brown", "", "dan@mail.example");
		Host.launch();
		Host.click("login_wizard_btn");
		Host.click("login_action_btn");
		assertTrue(Host.dialogs().contains("Username or Pasword can not be null."));
		Host.dialogButton("Close");

		Host.type("login_username_et", "alice");
		Host.type("login_password_et", "wrong");
		Host.click("login_action_btn");
		assertTrue(Host.waitUntil(10000, () -> Host.dialogs().contains(Host.app().getString(R.string.httprequesttip))));
		Host.dialogButton("Close");

		Host.type("login_password_et", "alice123");
		Host.click("login_action_btn");
		assertTrue(Host.waitUntil(30000, () -> Host.top() instanceof asip));
		SharedPreferences cfg = Host.app().getSharedPreferences("AccountConfigure", 0);
		assertEquals("sip.example", cfg.getString("domain", ""));
		assertEquals("4165550100", cfg.getString("username", ""));
		assertEquals("alice.xml", cfg.getString("configname", ""));
		// Registration is checked in its own wait, since asip can be in front before any account
		// is registered.
		assertTrue(Host.waitUntil(3000, () -> StartService.getFirstRegisteredAccount() != null));
		assertEquals("sip.example", StartService.getFirstRegisteredAccount().domain);

		ContactsDBManager db = new ContactsDBManager(Host.app());
		db.open();
		List<ContactDBBean> all = db.queryFromContactDB(0);
		db.close();
		assertEquals(2, all.size());
		for (ContactDBBean c : all)
			assertEquals(c.getDisplayname(), c.getDisplayname().startsWith("Alice") ? 1 : 0, c.getIsePhoneUser());
	}
}
