package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchStartsTheEngineAndShowsLogin() {
		Host.launch();
		assertTrue(Host.waitUntil(5000, () -> WizardActivity.stackinit));
		assertEquals(Login.class, Host.top().getClass());
		System.out.println(Host.screen());
		Host.click("login_wizard_btn");
		System.out.println(Host.screen());
	}
}
