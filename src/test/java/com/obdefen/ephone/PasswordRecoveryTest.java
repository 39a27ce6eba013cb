/*
 * Walks password recovery from the login page. The first press of findPassword_action_btn shows
 * the editreg_tip dialog, which is left with Continue. Later presses submit find_password_et: a
 * known phone number gets the mailed-password message, and the unknown name nobody gets the
 * server's error text.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class PasswordRecoveryTest {

	@Test
	public void aKnownNameGetsItsPasswordMailedAndAnUnknownOneTheServersError() throws Exception {
		Host.standIns();
		Host.launch();
		Host.click("login_wizard_btn");
		Host.click("findPassword_action_btn");
		assertTrue(Host.dialogs().contains(Host.app().getString(R.string.editreg_tip)));
		Host.dialogButton("Continue");

		Host.type("find_password_et", "6475550101");
		Host.click("findPassword_action_btn");
		assertTrue(Host.waitUntil(5000, () -> Host.dialogs().contains("have been sent to your email address")));
		Host.dialogButton("Close");

		Host.type("find_password_et", "nobody");
		Host.click("findPassword_action_btn");
		assertTrue(Host.waitUntil(5000, () -> Host.dialogs().contains("No account has the user name or phone number nobody.")));
	}
}
