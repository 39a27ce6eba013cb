/*
 * A far-end vm message sets the tab's badge count. Opening the Voicemail tab places a call to *98
 * at the account's domain. Once the account's registration is set to fail, the tab shows the
 * callfail text instead of calling.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class VoicemailTest {

	@Test
	public void theVoicemailCountBadgesTheTabWhichCallsTheVoicemailBox() throws Exception {
		Host.signIn("alice", "alice123");
		Start.farEnd("vm 3");
		assertTrue(Host.waitUntil(3000, () -> "3".equals(Host.text("tab_icon"))));

		int mark = Host.engineMark();
		Host.tab("Voicemail");
		assertTrue(Host.top() instanceof outcall);
		assertEquals("Voice Mail", Host.text("displayname"));
		assertTrue(Host.engineAsked(mark, "call \\d+ sip:\\*98@sip.example"));
		Host.click("endcall");

		StartService.setRegisterResult(StartService.getFirstRegisteredAccount().regid, 0, "Request Timeout");
		Host.tab("Voicemail");
		assertEquals(Host.app().getString(R.string.callfail), Host.text("tv_novmtip"));
	}
}
