/*
 * Places one call from the keypad and checks each in-call control against the engine's command log
 * and the app's flags, then checks what the ended call leaves behind. Host.engineMark records a
 * position in that log, and engineAsked or engine read only the lines after it, so commands sent
 * while signing in never satisfy a check.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.obdefen.bean.HistoryCallBean;
import com.obdefen.db.CallHistoryDBManager;
import com.rallanex.asip.general.general;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class OutgoingCallTest {

	@Test
	public void theCallScreenControlsTheCallUntilItEnds() throws Exception {
		Host.signIn("alice", "alice123");
		int mark = Host.engineMark();
		Host.type("entry", "6475550101");
		Host.click("dial_call");
		assertEquals("6475550101", Host.text("callphonenumber"));
		assertTrue(Host.waitUntil(5000, () -> !"Calling".equals(Host.text("chronometer"))));

		Host.click("hold");
		assertTrue(general.isHold && Host.engineAsked(mark, "hold \\d+"));
		Host.click("hold");
		assertTrue(!general.isHold && Host.engineAsked(mark, "unhold \\d+"));
		Host.click("mute");
		assertTrue(general.isMute);
		Host.click("speakeron");
		assertTrue(((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		Host.click("keypad");
		Host.click("dial_num_5");
		assertEquals("5", Host.text("entry"));
		assertTrue(Host.engineAsked(mark, "dtmf \\d+ 5"));
		// A second mark, so the counts below see only the 40 tones from the two threads and not
		// the 5 sent from the keypad.
		int together = Host.engineMark();
		Thread[] senders = new Thread[2];
		for (int k = 0; k < senders.length; k++) {
			String digit = String.valueOf(k + 1);
			senders[k] = new Thread(() -> {
				for (int n = 0; n < 20; n++)
					general.getInstance().SendDtmf(digit);
			});
			senders[k].start();
		}
		for (Thread sender : senders)
			sender.join(5000);
		List<String> sent = Host.engine(together);
		// Exactly 20 lines per digit: if a send is lost, doubled or given the other thread's digit
		// while both threads run, a count changes.
		assertEquals(20, sent.stream().filter(l -> l.matches("dtmf \\d+ 1")).count());
		assertEquals(20, sent.stream().filter(l -> l.matches("dtmf \\d+ 2")).count());
		Host.click("hidekeypad");
		Host.click("calltransfer");
		Host.type("entry_1", "200");
		Host.click("calltransfer_1");
		assertTrue(Host.engineAsked(mark, "transfer \\d+ 200@sip.example"));
		Host.click("calltransfer");
		Host.type("entry_1", "sip:300@sip.example");
		Host.click("calltransfer_1");
		assertTrue(Host.engineAsked(mark, "transfer \\d+ 300@sip.example"));

		// More than a second passes before hanging up, so the stored duration cannot be 00:00.
		Host.waitFor(1100);
		Host.click("endcall");
		assertTrue(Host.engineAsked(mark, "hangup \\d+"));
		assertEquals(menu.class, Host.front().getClass());
		CallHistoryDBManager db = new CallHistoryDBManager(Host.app());
		db.open();
		HistoryCallBean row = db.queryAllHistory(0).get(0);
		db.close();
		assertEquals("yes", row.getType());
		assertFalse("00:00".equals(row.getDuration()));
	}
}
