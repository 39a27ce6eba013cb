/*
 * Splash entry point that shows a full-screen start image and decides where the user goes next.
 * Unless a receive-in-background flag is set, it starts StartService and records the application
 * context and task id. It then either opens Login when no configuration has been obtained yet, or
 * shows a progress dialog while a worker thread waits for stackinit before running initApp.
 * initApp fetches and applies the remote configuration, registers or unregisters with the server
 * depending on network type and the 3G/4G setting, and then opens the asip tab screen.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdefen.ephone.util.ObdefenUtils;

import java.util.HashMap;
import java.util.Map;

public class WizardActivity extends Activity {

	private final String TAG = "WizardActivity";

	public static Context appContext = null;

	/**
	 * Volatile so that the polling worker thread in onCreate sees the value as soon as another
	 * thread sets it to true.
	 */
	public static volatile boolean stackinit = false;

	private SharedPreferences cfgPreference = null;

	private ProgressDialog progress = null;

	private boolean isCfgObtain = false;

	private SharedPreferences backPreferences = null;

	private ImageView background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		background = new ImageView(this);
		background.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		background.setImageDrawable(getResources().getDrawable(R.drawable.start));
		setContentView(background);

		// When receive_call_background is true, onCreate only shows the start image and skips
		// service start, configuration and navigation.
		backPreferences = getSharedPreferences("background_incall_pre", 0);
		boolean callAtBackground = backPreferences.getBoolean(
				"receive_call_background", false);
		if (!callAtBackground) {

			// Cleared before StartService is started so that a normal foreground launch does not
			// keep a background state from an earlier run.
			if (StartService.runInBackground) {
				StartService.runInBackground = false;
			}

			startService(new Intent(WizardActivity.this, StartService.class));

			// Only the first instance sets this, so the application context kept here is never
			// replaced by a later launch.
			if (WizardActivity.appContext == null) {
				WizardActivity.appContext = this.getApplicationContext();
			}

			AsipService.taskid = WizardActivity.this.getTaskId();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Log.v("start windows", dm.widthPixels + "x" + dm.heightPixels);

			cfgPreference = getSharedPreferences("CfgCreateInFirstLuncher", 0);
			isCfgObtain = cfgPreference.getBoolean("isCfgObtain", false);
			// On first launch no configuration has been obtained, so the user is sent to Login and
			// this splash is finished.
			if (!isCfgObtain) {
				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				finish();
			} else {
				progress = ProgressDialog.show(this, null, "ePhone init...");
				// The wait runs on a worker thread, checking every 100 ms, so the UI thread stays
				// free to show the progress dialog. If stackinit never becomes true, initApp never
				// runs and the dialog stays up.
				new Thread(new Runnable() {
					public void run() {

						// wait until the SIP stack has been initialised
						while (!stackinit) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						WizardActivity.this.initApp();
					}
				}).start();
			}
		}
	}

	private void initApp() {

		String username = cfgPreference.getString("username", "");
		String password = cfgPreference.getString("password", "");

		if (isCfgObtain) {

			SharedPreferences cfgName = getSharedPreferences(
					"AccountConfigure", 0);
			String configname = cfgName.getString("configname", "");

			String url = "https://appcfg.example/dms/ePhoneMobileConfig/"
					+ configname;
			Map<String, String> params = new HashMap<String, String>();
			params.put("deviceId", StartService.UDID);
			String reqResult = null;
			// On any failure the error is only logged and reqResult stays null, so the
			// configuration step below is skipped but registration still happens.
			try {
				reqResult = ObdefenUtils.getInstance().sendAndroidHttpsGet(
						url, StartService.USER_AGENT, username, password,
						params, "UTF-8");
				Log
						.v(TAG, " :Request Configure info with ConfigName response:"
								+ reqResult);
			} catch (Exception e) {
				Log
						.e(TAG,
								" :Request Configure info with ConfigName error:"
										+ e.toString());
			}

			// A null or empty response leaves the stored settings as they are; otherwise the
			// response is turned into XML content with the key from build3DesKey and applied
			// through analyConfigure.
			if (reqResult != null && !"".equals(reqResult)) {
				byte[] psk = ObdefenUtils.getInstance().build3DesKey("YOUR_KEY");
				String xmlContent = ObdefenUtils.getInstance()
						.getConfigureFileContent(reqResult, psk);
				ObdefenUtils.getInstance().analyConfigure(this, xmlContent);
			}
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"sipsetting", 0);
			// Defaults to 1, so 3G/4G calls count as allowed until the setting has been saved as
			// 0.
			int allow3g4gcalls = mSharedPreferences.getInt("allow3g4gcalls", 1);

			// if current network is 3g or 4g and allow 3g/4g calls is disabled then the reception of incoming calls
			// on cellular networks is disabled. In this case unregister to server.
			int netType = ObdefenUtils.getInstance().getNetWorkType(this);
			// Only netType 1 combined with a saved 0 unregisters; every other network type
			// registers.
			if(netType==1 && allow3g4gcalls==0){
				Log.v("general", "3g or 4g can not be allowed to use. incoming calls can not be received.");
				ObdefenUtils.getInstance().unRegisterToObdefenServer(this);
			}else{
				ObdefenUtils.getInstance().registerToObdefenServer(this);
			}
			
			if (progress != null) {
				progress.dismiss();
			}

			Intent mainIntent = new Intent(this, asip.class);
			startActivity(mainIntent);

			// Finished so that the back key from the main screen does not return to this splash.
			finish();

		} else {

			if (progress != null) {
				progress.dismiss();
			}

			Intent inputIntent = new Intent(this, Login.class);
			inputIntent.putExtra("flag_3g", true);
			startActivity(inputIntent);

			finish();
		}
	}

	protected void onDestroy() {
		
		Log.v(TAG,"onDestroy()");
		
		// Any exception is swallowed, for example a ClassCastException when the image is not a
		// BitmapDrawable, so teardown always reaches super.onDestroy.
		try {
			BitmapDrawable drawable = (BitmapDrawable) background.getDrawable();
			background.setImageDrawable(null);
			background = null;
			if (drawable != null){
				drawable.setCallback(null);
				drawable.getBitmap().recycle();
			}
		} catch (Exception e) {}

		super.onDestroy();
	};

	protected void onRestart() {
		// Resets the flag so the next onCreate runs the full startup path, then onBackPressed
		// leaves this screen.
		backPreferences.edit().putBoolean("receive_call_background", false)
				.commit();
		onBackPressed();
		super.onRestart();
	}

}
