/*
 * Exercises the keypad. A touch that slides off a key adds nothing. The headset hook key places a
 * call. A long press on 0 enters +, and backspace removes a digit. The call button dials and
 * writes a history row. The test also covers the mobile-data block with its toast and sleep icon,
 * dialling a full SIP address, and the callfail dialog once registration has failed.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obdefen.db.CallHistoryDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class DialTest {

	@Test
	public void theKeypadDialsThroughTheRegisteredAccount() throws Exception {
		Host.signIn("alice", "alice123");
		View zero = Host.find("dial_num_0");
		long t = SystemClock.uptimeMillis();
		// DOWN inside the key, then MOVE and UP far outside it, must count as a cancelled press
		// and leave the entry empty.
		zero.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		zero.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 900, 900, 0));
		zero.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 900, 900, 0));
		Host.waitFor(1500);
		assertEquals("", Host.text("entry"));

		int mark = Host.engineMark();
		Host.click("dial_num_5");
		Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		Host.drive();
		assertTrue(Host.engineAsked(mark, "call \\d+ sip:5@sip.example"));
		Host.click("endcall");

		// The sequence long 0, 1, 9, backspace, 2 gives +12.
		Host.longPress("dial_num_0");
		Host.click("dial_num_1");
		Host.click("dial_num_9");
		Host.click("backspace");
		Host.click("dial_num_2");
		assertEquals("+12", Host.text("entry"));
		Host.click("dial_call");
		assertTrue(Host.top() instanceof outcall);
		// The leading + is not sent: the engine is asked for 12.
		assertTrue(Host.engineAsked(mark, "call \\d+ sip:12@sip.example"));
		CallHistoryDBManager db = new CallHistoryDBManager(Host.app());
		db.open();
		// The newest history row must have direction 2, the value recorded for this dialled call.
		assertEquals("2", db.queryAllHistory(0).get(0).getDirection());
		db.close();
		Host.click("endcall");

		Host.click("dial_call");
		// A second press of the call button leaves +12 in the entry.
		assertEquals("+12", Host.text("entry"));

		// With allow3g4gcalls set to 0, the call is refused with the use3gor4g toast and the
		// button is drawn with call_sleep.
		Host.app().getSharedPreferences("sipsetting", 0).edit().putInt("allow3g4gcalls", 0).commit();
		Host.click("dial_call");
		assertEquals(Host.app().getString(R.string.use3gor4g), Host.lastToast());
		assertEquals(R.drawable.call_sleep, shadowOf(((ImageView) Host.find("dial_call")).getDrawable()).getCreatedFromResId());
		Host.app().getSharedPreferences("sipsetting", 0).edit().putInt("allow3g4gcalls", 1).commit();
		int byAddress = Host.engineMark();
		// A full user@host address is dialled as given, without the account's domain being added.
		Host.type("entry", "bob@sip.example");
		Host.click("dial_call");
		assertTrue(Host.engineAsked(byAddress, "call \\d+ sip:bob@sip.example"));
		Host.click("endcall");

		Account acc = StartService.getFirstRegisteredAccount();
		// Marking the account's registration as failed must make the next call show the callfail
		// dialog.
		StartService.setRegisterResult(acc.regid, 0, "Request Timeout");
		Host.type("entry", "12");
		Host.click("dial_call");
		assertTrue(Host.dialogs().contains(Host.app().getString(R.string.callfail)));
	}
}
