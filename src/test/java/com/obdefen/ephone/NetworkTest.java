/*
 * Signs in, then switches the network to wifi and to none, checking that the engine gets the codec
 * request and that the status text follows.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class NetworkTest {

	@Test
	public void aNetworkChangeReappliesTheCodecsAndRedrawsTheStatus() throws Exception {
		Host.signIn("alice", "alice123");
		Host.tab("Settings");
		assertTrue(Host.waitUntil(3000, () -> StartService.getFirstRegisteredAccount() != null));
		Host.tab("Keypad");
		int mark = Host.engineMark();
		Host.network("wifi");
		// Only requests after the mark taken before the switch count.
		assertTrue(Host.engineAsked(mark, "codecs 1,6,4"));
		assertEquals("Connected", Host.text("tv_sign"));

		Host.network("none");
		assertEquals("Not Connected", Host.text("tv_sign"));
	}
}
