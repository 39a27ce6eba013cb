/*
 * Each time the Voicemail tab comes to the front, it refreshes the signal status. If a registered
 * account with a voicemail number exists, it dials that number and opens the outcall screen. The
 * screen's context and views are kept in public static fields.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

/**
 * The Voicemail tab: calls the voicemail box of the first registered account.
 */
public class voicemail extends Activity {
	public static Context context = null;
	public static TextView sipnum = null;
	public static TextView signer = null;
	public static ImageView tower = null;

	private TextView noVoicemailTip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicemail);
		context = this;
		sipnum = (TextView) findViewById(R.id.tv_sipnum);
		signer = (TextView) findViewById(R.id.tv_sign);
		tower = (ImageView) findViewById(R.id.iv_tower);
		noVoicemailTip = (TextView) findViewById(R.id.tv_novmtip);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ObdefenUtils.getInstance().updateSignTowerStatus(this);
		Account account = StartService.getFirstRegisteredAccount();
		// With no account, the callfail text is shown; an account with an empty voicemail string
		// gets a plain note instead. Both cases return before any call is made.
		if (account == null || "".equals(account.voicemail)) {
			noVoicemailTip.setText(account == null ? getString(R.string.callfail) : "No voicemail number is set for this account.");
			return;
		}
		noVoicemailTip.setText("");
		// The engine's call id is stored in the shared general.callid before outcall starts.
		// Because this runs in onResume, coming back to the tab dials again.
		general.callid = general.getInstance().MakeCall(account.regid, account.voicemail);
		startActivity(new Intent(this, outcall.class));
	}
}
