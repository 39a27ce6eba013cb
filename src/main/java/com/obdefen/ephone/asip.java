/*
 * Main tabbed screen holding the keypad, contacts, recent calls, voicemail and settings
 * activities. onCreate first pushes the codec selection for the current network into the general
 * singleton. It then adds the five tabs, replaces each tab indicator with an inflated
 * icon-and-label view and opens the keypad tab. updateVoicemailIcon rebuilds the voicemail
 * indicator with an unread-count badge. onStop binds AsipService whenever the screen is left,
 * unless a reset is pending.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

public class asip extends TabActivity {

	/**
	 * Static so other screens can switch tabs; tab tags are Keypad, Contacts, Recent, Voicemail
	 * and Settings, at indices 0 to 4.
	 */
	public static TabHost tabHost; // TabHost

	private Intent intent; // Reusable Intent for each tab
	private TabHost.TabSpec spec1, spec2, spec3, spec4, spec5; // Reusable TabSpec for
														// each tab

	private LayoutInflater inflater;

	private View asipLayout;

	public TabWidget tabwidget;

	/**
	 * Set only when still null, so it keeps pointing at the first instance even if the activity is
	 * created again.
	 */
	public static Activity asipActivity = null;

	public static boolean firstStart = false;

	public static boolean isLoading = false;
	
	
	/**
	 * One flag per codec slot; the default matches the stored default string "0,1,0", with only
	 * the middle slot enabled.
	 */
	boolean[] codec_select = { false, true, false };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startmenu);

		firstStart=getIntent().getBooleanExtra("firstStart", false);
		// Runs before the tabs are built, so the codec choice is set before any tab activity
		// starts.
		initCodec();
		if (asipActivity == null)
			asipActivity = this;
		inflater = getLayoutInflater();

		tabHost = getTabHost();

		// Keypad tab
		intent = new Intent().setClass(this, menu.class);
		spec1 = tabHost.newTabSpec("Keypad").setIndicator("").setContent(
				intent);
		tabHost.addTab(spec1);

		// Contacts tab
		intent = new Intent().setClass(this, AllActivity.class);
		spec2 = tabHost.newTabSpec("Contacts").setIndicator("")
				.setContent(intent);
		tabHost.addTab(spec2);

		// Recent calls tab
		intent = new Intent().setClass(this, HistoryActivity.class);
		spec3 = tabHost.newTabSpec("Recent").setIndicator("")
				.setContent(intent);
		tabHost.addTab(spec3);

		// Voicemail tab
		intent = new Intent().setClass(this, voicemail.class);
		spec4 = tabHost.newTabSpec("Voicemail").setIndicator("").setContent(
				intent);
		tabHost.addTab(spec4);

		// Settings tab
		intent = new Intent().setClass(this, sipsetting.class);
		spec5 = tabHost.newTabSpec("Settings").setIndicator("").setContent(
				intent);
		tabHost.addTab(spec5);

		tabwidget = tabHost.getTabWidget();

		// Build.VERSION.SDK is a string, so it is parsed first; settab only runs on API levels
		// above 7.
		if (Integer.parseInt(Build.VERSION.SDK) > 7) {
			ObdefenUtils.getInstance().settab(tabwidget);
		}

		int count = tabwidget.getChildCount();

		// Indices 0 to 4 follow the order in which the tabs were added above, which the switch in
		// updateTabWidgetLayout relies on.
		for (int i = 0; i < count; i++) {
			updateTabWidgetLayout(i);
		}

		tabHost.setCurrentTabByTag("Keypad"); // Set the tab
	}

	public void updateTabWidgetLayout(int n) {
		// Assumes the tab widget child at index n is a RelativeLayout; the inflated view is added
		// on top of the default indicator content.
		RelativeLayout rl = (RelativeLayout) tabwidget.getChildAt(n);

		View tabView = inflater.inflate(R.layout.tabview, null);
		ImageView tabImage = (ImageView) tabView.findViewById(R.id.tab_image);
		TextView tabText = (TextView) tabView.findViewById(R.id.tab_text);
		View wigView = tabwidget.getChildTabViewAt(n);
		wigView.setBackgroundDrawable(getResources().getDrawable(
				R.xml.accounttab));

		switch (n) {
		case 0: {
			tabImage.setImageResource(R.drawable.tabbar_dialer);
			tabText.setText("Keypad");
			break;
		}
		case 1: {
			tabImage.setImageResource(R.drawable.tabbar_buddylist);
			tabText.setText("Contacts");
			break;
		}
		case 2: {
			tabImage.setImageResource(R.drawable.tabbar_history);
			tabText.setText("Recent");
			break;
		}
		case 3: {
			tabImage.setImageResource(R.drawable.tabbar_voicemail);
			tabText.setText("Voicemail");
			tabText.setSingleLine(true);			
			break;
		}
		case 4: {
			tabImage.setImageResource(R.drawable.tabbar_settings);
			tabText.setText("Settings");
			break;
		}
		}
		rl.addView(tabView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Rebuilds only the voicemail tab, index 3. All children are removed first so repeated calls
	 * do not stack icons or badges.
	 */
	public void updateVoicemailIcon(int voicemailNum) {

		RelativeLayout rl = (RelativeLayout) tabwidget.getChildAt(3);
		rl.removeAllViews();

		View tabView = inflater.inflate(R.layout.tabview, null);
		ImageView tabImage = (ImageView) tabView.findViewById(R.id.tab_image);
		TextView tabText = (TextView) tabView.findViewById(R.id.tab_text);
		View wigView = tabwidget.getChildTabViewAt(3);
		wigView.setBackgroundDrawable(getResources().getDrawable(
				R.xml.accounttab));

		tabImage.setImageResource(R.drawable.tabbar_voicemail);
		tabText.setText("Voicemail");
		rl.addView(tabView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// A count of 0 shows no badge; otherwise, for example 2, a view with the text "2" is
		// pinned to the right edge of the tab.
		if (voicemailNum != 0) {
			View iconView = inflater.inflate(R.layout.vm_icon, null);
			TextView icon = (TextView) iconView.findViewById(R.id.tab_icon);
			icon.setText(voicemailNum + "");
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addView(iconView, param);
		}
	}

	protected void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
		// resetFlag suppresses the bind once and is consumed here. Any other stop, such as
		// pressing HOME or opening another activity, binds AsipService through
		// StartService.mConnection.
		if (StartService.resetFlag) {
			StartService.resetFlag = false;
		} else {
			// Switch HOME or another Activity
			getApplicationContext().bindService(
					new Intent(this, AsipService.class),
					StartService.mConnection, Context.BIND_AUTO_CREATE);
			StartService.mIsBound = true;
		}

	}
	
	
	
	private void initCodec(){
		int type = ObdefenUtils.getInstance().getNetWorkType(asip.this);
		// Network types other than 0 and 1 leave the codecs untouched.
		switch(type){
		case 0://wifi
			// The stored string holds three comma-separated 0/1 values, one per codec slot.
			String codec = getSharedPreferences("sipsetting", 0).getString("codec", "0,1,0");
			readCodec(codec);
			general.getInstance().SetCodecs(getSelected(codec_select), 3);
			break;
		case 1://3g
			boolean useG729Codec=getSharedPreferences("3gnetsetting", 0).getBoolean("useg729", true);
			// The useg729 setting defaults to true; when on, only the first slot is enabled, and
			// otherwise all three are.
			if(useG729Codec){
				general.getInstance().SetCodecs(new int[]{1,0,0}, 3);
			}else{
				general.getInstance().SetCodecs(new int[]{1,1,1}, 3);
			}
			break;
		}
		
	
	}
	
	/**
	 * Each entry maps 0 to false and anything else to true; for example, "1,0,1" gives {true,
	 * false, true}. Fewer than three entries leave the remaining flags unchanged. A fourth entry
	 * overruns the three-element arrays, and a non-number throws NumberFormatException.
	 */
	void readCodec(String codec) {
		String[] testString = codec.split(",");
		int[] test = new int[3];
		for (int i = 0; i < testString.length; i++) {
			test[i] = Integer.parseInt(testString[i]);
			if (test[i] == 0) {
				codec_select[i] = false;
			} else {
				codec_select[i] = true;
			}
		}
	}

	/**
	 * Inverse of readCodec: {true, false, true} becomes {1, 0, 1}. Expects at most three flags,
	 * since the result array has fixed length 3.
	 */
	int[] getSelected(boolean[] select) {
		int[] codecs = new int[3];

		for (int i = 0; i < select.length; i++) {
			if (select[i] == true) {
				codecs[i] = 1;
			} else {
				codecs[i] = 0;
			}
		}

		return codecs;
	}
}
