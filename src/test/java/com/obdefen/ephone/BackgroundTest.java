/*
 * Checks that leaving the app with Home posts a notification whose ticker is notice1, and that
 * returning to the app removes it. It then checks that an incoming call from the far end opens
 * incall, and that declining it leads back to asip.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class BackgroundTest {

	@Test
	public void theNotificationShowsWhileTheTabsAreInTheBackground() throws Exception {
		Host.signIn("alice", "alice123");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.home();
		// Both checks use the same fixed notification id, so the notice must be posted and
		// cancelled under that one id.
		assertEquals(Host.app().getString(R.string.notice1), shadowOf(nm).getNotification(331079241).tickerText.toString());
		Host.returnToApp();
		assertEquals(null, shadowOf(nm).getNotification(331079241));

		Host.back();
		Start.farEnd("invite 6475550101 Bob");
		assertTrue(Host.waitUntil(3000, () -> Host.top() instanceof incall));
		Host.click("declineincall");
		assertTrue(Host.top() instanceof asip);
	}
}
