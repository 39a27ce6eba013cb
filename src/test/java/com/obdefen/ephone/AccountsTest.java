/*
 * Drives the accounts screen end to end. It signs in and toggles registration of the first
 * account, then adds one account from the provider list and one custom account. It then moves,
 * edits and deletes entries, checking both StartService.Accounts and the count of stored rows.
 * Each step depends on the one before, because positions refer to the list as the previous step
 * left it.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.CheckedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class AccountsTest {

	/**
	 * Counts every row the AccountProvider holds. It closes the cursor and the database on each
	 * call, so repeated calls share no handle.
	 */
	private static int stored() {
		AccountProvider db = new AccountProvider(Host.app());
		Cursor c = db.query(null, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void accountsAreListedRegisteredEditedMovedDeletedAndAdded() throws Exception {
		Host.signIn("alice", "alice123");
		Host.open("AccountsList");
		Account alice = StartService.Accounts.get(0);
		assertTrue(((CheckedTextView) Host.find("checked_text1")).isChecked());
		// Marks the engine log, so that only requests made after this point are matched.
		int mark = Host.engineMark();
		Host.item("addsipaccount_listview", 0);
		// The first tap on a registered account must send an unregister request and clear needreg.
		// The second tap registers again; that is awaited because registration completes
		// asynchronously.
		assertTrue(Host.engineAsked(mark, "unregister \\d+"));
		assertEquals(0, alice.needreg);
		Host.item("addsipaccount_listview", 0);
		assertTrue(Host.waitUntil(3000, () -> alice.registered == 1));

		Host.click("addsipaccount");
		Host.item("listview", 0);
		Host.type("username_edittext2", "900");
		Host.type("password_edittext2", "pw");
		Host.back();
		Host.dialogButton("OK");
		assertTrue(Host.top() instanceof AccountsList);
		assertEquals("sip.example", StartService.Accounts.get(1).domain);

		Host.click("addsipaccount");
		Host.click("OtherSipProvider");
		Host.type("displayname_edittext", "Work");
		Host.type("domain_edittext", "pbx.example");
		Host.type("username_edittext", "77");
		Host.type("password_edittext", "x");
		Host.click("advancesipaccount");
		// An empty registration timeout must still let the account be saved.
		Host.type("registrationtimeout_edittext", "");
		Host.back();
		Host.back();
		Host.dialogButton("OK");
		assertEquals(3, StartService.Accounts.size());
		assertEquals(3, stored());

		// Option 2 of the long-press menu must bring the third account to position 0 with needreg
		// unchanged. That is why needreg is read before the move.
		int needreg = StartService.Accounts.get(2).needreg;
		Host.longItem("addsipaccount_listview", 2);
		Host.dialogItem(2);
		Host.dialogButton("Yes");
		assertEquals("Work", StartService.Accounts.get(0).displayname);
		assertEquals(needreg, StartService.Accounts.get(0).needreg);

		Host.longItem("addsipaccount_listview", 0);
		Host.dialogItem(0);
		Host.dialogButton("Yes");
		assertTrue(Host.top() instanceof AccountEditor);
		assertEquals("pbx.example", Host.text("domain_edittext"));
		Host.type("domain_edittext", "pbx2.example");
		Host.back();
		// Leaving the editor with Back saves the account and shows the savesucc toast.
		assertEquals(Host.app().getString(R.string.savesucc), Host.lastToast());
		assertEquals("pbx2.example", StartService.Accounts.get(0).domain);

		// Option 1 deletes the entry, so both the list and the stored rows drop to two.
		Host.longItem("addsipaccount_listview", 1);
		Host.dialogItem(1);
		Host.dialogButton("Yes");
		assertEquals(2, StartService.Accounts.size());
		assertEquals(2, stored());
	}
}
