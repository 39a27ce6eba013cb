/*
 * Registers a new user over two pages. The first page refuses a taken user name. The second picks
 * a location and needs the agreement box, then shows the claimed number and relabels its button
 * Start. Pressing Start returns to Login, and ServerStandIn then holds the number for the user.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.ServerStandIn;

@RunWith(EphoneTestRunner.class)
public class SignUpTest {

	private static String text(String id) {
		return ((TextView) Host.find(id)).getText().toString();
	}

	/**
	 * Opens a picker and chooses item N from the dialog list it shows.
	 */
	private static void pick(String picker, int item) {
		Host.click(picker);
		Host.dialogItem(item);
	}

	@Test
	public void aNewUserClaimsAFreeNumberAndReturnsToLogin() throws Exception {
		Host.standIns();
		Host.launch();
		Host.click("register_wizard_btn");
		Host.type("register_email_et", "carol@mail.example");
		Host.type("register_username_et", "alice");
		Host.type("register_cellphone_et", "9055550123");
		// Country item 3 leaves the field empty and raises a dialog, which is closed with OK; item
		// 1 fills in CANADA.
		pick("register_country_sp", 3);
		assertEquals("", text("spinner_tv"));
		Host.dialogButton("OK");
		pick("register_country_sp", 1);
		assertEquals("CANADA", text("spinner_tv"));

		Host.click("register_next_btn");
		assertTrue(Host.waitUntil(5000, () -> Host.dialogs().contains("The user name is already taken.")));
		Host.dialogButton("Close");
		Host.type("register_username_et", "carol");
		Host.click("register_next_btn");
		assertTrue(Host.waitUntil(5000, () -> Host.top() instanceof RegisterPageTwo));

		pick("select_country_sp", 0);
		pick("select_province_sp", 0);
		pick("select_city_sp", 1);
		Host.click("reg_agree_cb");
		Host.click("select_next_btn");
		assertTrue(Host.waitUntil(5000, () -> "Start".equals(text("select_next_btn"))));
		assertEquals("(416)555-0199", text("sipnumber_tv"));
		Host.click("select_next_btn");
		assertTrue(Host.waitUntil(5000, () -> Host.top() instanceof Login));
		// The number is shown with punctuation but stored as digits only.
		assertEquals("4165550199", ServerStandIn.users.get("carol").phone);
		Host.find("login_username_et");
	}
}
