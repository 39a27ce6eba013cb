/*
 * Checks the exit button on the Settings tab. Answering No keeps the process alive; answering Yes
 * stops StartService and kills the process, as observed through ShadowProcess.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

@RunWith(EphoneTestRunner.class)
public class ExitTest {

	@Test
	public void exitStopsTheServicesAndEndsTheProcess() throws Exception {
		Host.signIn("alice", "alice123");
		Host.tab("Settings");
		Host.click("exit");
		Host.dialogButton("No");
		// No must leave the process running.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Host.click("exit");
		Host.dialogButton("Yes");
		assertFalse(Host.services.containsKey(StartService.class.getName()));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
