/*
 * Seeds the preferences of an install that is already configured, then launches the app. It waits
 * for asip, then checks that AccountConfigure's username is replaced by a value not seeded here.
 * It also checks that an account registers and that menu is the front screen.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class ConfiguredLaunchTest {

	@Test
	public void aConfiguredAppFetchesItsConfigurationRegistersAndOpensTheTabs() throws Exception {
		Host.app().getSharedPreferences("CfgCreateInFirstLuncher", 0).edit().putBoolean("isCfgObtain", true)
				.putString("username", "bob").putString("password", "bob456").commit();
		Host.app().getSharedPreferences("AccountConfigure", 0).edit().putString("configname", "bob.xml").commit();
		Host.standIns();
		Host.launch();
		// The wait here is long because every step before the tabs appear must finish first.
		assertTrue(Host.waitUntil(10000, () -> Host.top() instanceof asip));
		assertEquals("6475550101", Host.app().getSharedPreferences("AccountConfigure", 0).getString("username", ""));
		assertTrue(Host.waitUntil(3000, () -> StartService.getFirstRegisteredAccount() != null));
		assertEquals(menu.class, Host.front().getClass());
	}
}
