/*
 * Checks that far-end events end calls. A bye, busy or notfound each end a ringing outgoing call
 * before it is answered; the app returns to asip and general.callid is reset to -1. An incoming
 * call ended by bye also returns to asip. A refused re-registration changes the status text to Not
 * Connected.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EphoneTestRunner.class)
public class FarEndTest {

	private static void callAndHear(String farEnd) throws Exception {
		Host.type("entry", "5550000");
		Host.click("dial_call");
		// The outcall screen is kept before the event, so its chronometer can still be read after
		// it closes. "Calling" there shows that no answer was recorded.
		outcall ringing = (outcall) Host.top();
		Start.farEnd(farEnd);
		assertTrue(farEnd, Host.waitUntil(1500, () -> Host.top() instanceof asip));
		assertEquals(-1, general.callid);
		assertEquals(farEnd + " came before the answer", "Calling", ((TextView) ringing.findViewById(R.id.chronometer)).getText().toString());
	}

	@Test
	public void theFarEndEndsCallsAndRegistrationResultsRedrawTheStatus() throws Exception {
		Host.signIn("alice", "alice123");
		assertEquals("Connected", Host.text("tv_sign"));
		callAndHear("bye");
		callAndHear("busy");
		callAndHear("notfound");

		Start.farEnd("invite 6475550101 Bob");
		assertTrue(Host.waitUntil(3000, () -> Host.top() instanceof incall));
		Start.farEnd("bye");
		assertTrue(Host.waitUntil(3000, () -> Host.top() instanceof asip));

		Account acc = StartService.getFirstRegisteredAccount();
		acc.domain = "";
		// An empty domain is refused, as with the second account in EngineCallbacksTest, and the
		// refusal must redraw tv_sign.
		acc.regid = general.getInstance().CallRegisterSync(acc.domain, acc.username, "", "", "", "*", "", 0, 0);
		assertTrue(Host.waitUntil(3000, () -> "Not Connected".equals(Host.text("tv_sign"))));
	}
}
