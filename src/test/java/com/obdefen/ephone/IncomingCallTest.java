/*
 * Signs in, then has the far end place three calls through Start.farEnd, checking the incoming
 * screen, the engine requests and the missed-call count each time. The first call is answered by a
 * tap. The second rings silently with vibration and is declined, and the third is answered with
 * the headset key.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.obdefen.db.CallHistoryDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class IncomingCallTest {

	/**
	 * Counts the rows queryAllHistory(1) returns, opening and closing the database on each call.
	 */
	private static int missedCalls() {
		CallHistoryDBManager db = new CallHistoryDBManager(Host.app());
		db.open();
		int n = db.queryAllHistory(1).size();
		db.close();
		return n;
	}

	@Test
	public void anIncomingCallRingsAndIsAnsweredOrDeclined() throws Exception {
		Host.signIn("alice", "alice123");
		int mark = Host.engineMark();
		Start.farEnd("invite 6475550101 Bob");
		assertTrue(Host.waitUntil(3000, () -> Host.top() instanceof incall));
		assertEquals("Bob", Host.text("displayname"));
		// The ringing call is already counted once before it is answered, and answering takes it
		// off the count.
		assertEquals(1, missedCalls());

		Host.click("answercall");
		assertTrue(Host.top() instanceof outcall);
		// The mark taken before the invite limits the check to requests since then.
		assertTrue(Host.engineAsked(mark, "answer \\d+"));
		assertEquals(0, missedCalls());
		// Waits for the chronometer to leave Calling before hanging up.
		assertTrue(Host.waitUntil(3000, () -> !"Calling".equals(Host.text("chronometer"))));
		Host.click("endcall");

		((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		Start.farEnd("invite 9055550102");
		assertTrue(Host.waitUntil(3000, () -> Host.top() instanceof incall));
		assertTrue(shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Volume up during ringing is expected to return false.
		assertFalse(Host.top().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		int declined = Host.engineMark();
		Host.click("declineincall");
		assertTrue(Host.engineAsked(declined, "hangup \\d+"));
		assertTrue(Host.top() instanceof asip);
		// A declined call stays counted once.
		assertEquals(1, missedCalls());
		assertEquals(0, Host.app().getSharedPreferences("sipsetting", 0).getInt("vibrate", 0));
		assertNull(incall.context);

		Start.farEnd("invite 4165550103 Carol");
		assertTrue(Host.waitUntil(3000, () -> Host.top() instanceof incall));
		// Only the key down is sent; drive then serves the activity change it causes.
		Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		Host.drive();
		assertTrue(Host.top() instanceof outcall);
		assertEquals("Carol", Host.text("displayname"));
		assertEquals(1, missedCalls());
		Host.click("endcall");
	}
}
