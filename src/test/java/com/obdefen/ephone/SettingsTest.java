/*
 * Exercises the Settings tab. Values already in the sipsetting preferences appear when the tab
 * opens. Edits to port, codec and checkboxes are checked in preferences and in the engine log
 * after another tab is chosen. The about, mail, reload-contacts, mic-volume and background-photo
 * items are each checked for their effect.
 */
package com.obdefen.ephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(EphoneTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsAreLoadedSavedAndPushedToTheEngine() throws Exception {
		Host.signIn("alice", "alice123");
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		SharedPreferences prefs = Host.app().getSharedPreferences("sipsetting", 0);
		// Written before the tab opens, so the field can only show 4010 by loading preferences.
		prefs.edit().putString("rtp_port", "4010").commit();
		Host.tab("Settings");
		assertEquals("4010", Host.text("rtpport_edittext"));
		assertEquals("Standard Quality/Moderate Bandwidth", Host.text("codec_spinner"));

		Host.click("about");
		assertTrue(Host.dialogs().contains("Version: 1.0"));
		Host.dialogButton("OK");

		Host.click("codec_spinner");
		Host.click("check_cb");
		Host.dialogButton("OK");
		assertEquals("Lowest Quality/Low Bandwidth", Host.text("codec_spinner"));
		Host.type("rtpport_edittext", "4020");
		Host.click("vibrate_checkbox");
		Host.click("allow3g4gcalls_checkbox");
		int mark = Host.engineMark();
		// The engine log and preferences are checked only after leaving the tab, which is when
		// this test expects the edits to be saved and sent.
		Host.tab("Keypad");
		assertTrue(Host.engineAsked(mark, "codecs 6,1,4"));
		assertEquals("4020", prefs.getString("rtp_port", ""));
		assertEquals(1, prefs.getInt("vibrate", 0));
		assertEquals(0, prefs.getInt("allow3g4gcalls", 1));
		assertEquals("1,1,0", prefs.getString("codec", ""));

		Host.tab("Settings");
		Host.click("sendmessage");
		// The mail action goes through a chooser: the last intent sent outside the app wraps the
		// ACTION_SEND intent in EXTRA_INTENT.
		Intent mail = Host.outside.get(Host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());

		Host.click("tv_reloadcontacts");
		assertTrue(Host.waitUntil(20000, () -> !asip.isLoading && Host.dialogs().isEmpty()));

		Host.click("micvolume_button");
		Host.type("sb", "8");
		Host.back();
		assertEquals("8", Host.text("micvolume_button"));
		Host.click("backgroundphoto_button");
		Host.item("gallery", 0);
		// Gallery item 0 shows as bgpic1 and is stored as background_photo 0.
		assertEquals("bgpic1", Host.text("backgroundphoto_button"));
		Host.tab("Keypad");
		assertEquals(8, prefs.getInt("mic_volume", 0));
		assertEquals(0, prefs.getInt("background_photo", 2));
	}
}
