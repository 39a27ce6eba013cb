package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.obdefen.bean.HistoryCallBean;
import com.obdefen.db.CallHistoryDBManager;
import com.rallanex.asip.general.general;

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
		Host.click("hidekeypad");
		Host.click("calltransfer");
		Host.type("entry_1", "200");
		Host.click("calltransfer_1");
		assertTrue(Host.engineAsked(mark, "transfer \\d+ 200@sip.example"));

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
