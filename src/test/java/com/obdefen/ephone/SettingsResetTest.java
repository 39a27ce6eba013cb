/*
 * Resetting from the Settings tab must bring Login to the top, clear isCfgObtain in the
 * CfgCreateInFirstLuncher preferences, and leave no asip activity among those the host tracks.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class SettingsResetTest {

	@Test
	public void resettingTheUserNameAndPasswordReturnsToLogin() throws Exception {
		Host.signIn("alice", "alice123");
		Host.tab("Settings");
		Host.click("tv_resetconfig");
		assertTrue(Host.top() instanceof Login);
		Host.find("login_username_et");
		assertFalse(Host.app().getSharedPreferences("CfgCreateInFirstLuncher", 0).getBoolean("isCfgObtain", false));
		assertFalse(Host.activities.stream().anyMatch(c -> c.get() instanceof asip));
	}
}
