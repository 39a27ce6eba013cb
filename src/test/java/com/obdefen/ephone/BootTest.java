/*
 * Sends a boot-completed broadcast and checks four things: StartService starts, the engine stack
 * finishes initialising within five seconds, the service is bound, and AsipService has its
 * notification manager set.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class BootTest {

	@Test
	public void bootWithAutostartStartsTheServiceAndItsNotification() throws Exception {
		Host.standIns();
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(Host.services.containsKey(StartService.class.getName()));
		assertTrue(Host.waitUntil(5000, () -> WizardActivity.stackinit));
		assertTrue(StartService.mIsBound);
		assertNotNull(AsipService.mNM);
	}
}
