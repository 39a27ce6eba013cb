package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdefen.db.CallHistoryDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class DialTest {

	@Test
	public void theKeypadDialsThroughTheRegisteredAccount() throws Exception {
		Host.signIn("alice", "alice123");
		int mark = Host.engineMark();
		Host.longPress("dial_num_0");
		Host.click("dial_num_1");
		Host.click("dial_num_9");
		Host.click("backspace");
		Host.click("dial_num_2");
		assertEquals("+12", Host.text("entry"));
		Host.click("dial_call");
		assertTrue(Host.top() instanceof outcall);
		assertTrue(Host.engineAsked(mark, "call \\d+ sip:12@sip.example"));
		CallHistoryDBManager db = new CallHistoryDBManager(Host.app());
		db.open();
		assertEquals("2", db.queryAllHistory(0).get(0).getDirection());
		db.close();
		Host.click("endcall");

		Host.click("dial_call");
		assertEquals("+12", Host.text("entry"));

		Host.app().getSharedPreferences("sipsetting", 0).edit().putInt("allow3g4gcalls", 0).commit();
		Host.click("dial_call");
		assertEquals(Host.app().getString(R.string.use3gor4g), Host.lastToast());
		Host.app().getSharedPreferences("sipsetting", 0).edit().putInt("allow3g4gcalls", 1).commit();

		Account acc = StartService.getFirstRegisteredAccount();
		StartService.setRegisterResult(acc.regid, 0, "Request Timeout");
		Host.click("dial_call");
		assertTrue(Host.dialogs().contains(Host.app().getString(R.string.callfail)));
	}
}
