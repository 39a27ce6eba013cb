/*
 * Checks that a first launch starts StartService, that the engine trace records the init request,
 * and that Login comes up with its wizard button visible.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchStartsTheEngineAndShowsLogin() throws Exception {
		Host.standIns();
		Host.launch();
		assertTrue(Host.services.containsKey(StartService.class.getName()));
		assertTrue(Host.waitUntil(5000, () -> WizardActivity.stackinit));
		assertTrue(Host.engine(0).contains("init rtp 4000 ec 0"));
		assertEquals(Login.class, Host.top().getClass());
		// find throws if the button is not visible, which fails the test.
		Host.find("login_wizard_btn");
	}
}
