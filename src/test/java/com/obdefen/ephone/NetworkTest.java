package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(EphoneTestRunner.class)
public class NetworkTest {

	@Test
	public void aNetworkChangeReappliesTheCodecsAndRedrawsTheStatus() throws Exception {
		Host.signIn("alice", "alice123");
		Host.tab("Settings");
		assertTrue(Host.waitUntil(3000, () -> StartService.getFirstRegisteredAccount() != null));
		Host.tab("Keypad");
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		int mark = Host.engineMark();
		Host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.engineAsked(mark, "codecs 1,6,4"));
		assertEquals("Connected", Host.text("tv_sign"));

		shadowOf(cm).setActiveNetworkInfo(null);
		Host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("Not Connected", Host.text("tv_sign"));
	}
}
