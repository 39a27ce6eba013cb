/*
 * Shows and stores the phone's SIP, audio, dialing and UI settings, and runs the contact sync
 * started from the settings page. Get reads the "sipsetting" preferences into a SipSetting
 * snapshot, Set copies that snapshot into the widgets, and Save writes the widgets back in
 * onPause. Codec choice lives in the static codec_select array: readCodec fills it from a stored
 * string like "0,1,0", writeCodec turns it back into text, and getSelected turns it into int flags
 * for general.SetCodecs. On a type-1 network the flag useG729Codec from "3gnetsetting" is used
 * instead. ContactsAsyncLoader runs the sync in the background and reports progress through
 * loadHandler, which updates the dialog and finishes the sync on message 0.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.bean.EntityBean;
import com.obdefen.db.ContactsDBManager;
import com.obdefen.ephone.controller.CodeSelectAdapter;
import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class sipsetting extends Activity {
	private static final String TAG = "sipsetting";

	/**
	 * Labels indexed like codec_select. showCodec shows the label for the first true index, and
	 * show3gCodec shows index 0 when G729 is on.
	 */
	public final static String[] codec_spinner = {
		"Lowest Quality/Low Bandwidth",
        "Standard Quality/Moderate Bandwidth",
		"Highest Quality/High Bandwidth"
		};
	/**
	 * Only the chosen position is stored, as "prefix2", and it is restored with setSelection.
	 * Reordering these entries changes what stored values mean.
	 */
	public final static String[] prefix_spinner = { "Null", " + ", " 0 ", " 00 ", " 1 ", " 011 " };
	/**
	 * Stored by position as "default_ringtone", so the order of the entries is part of the stored
	 * data.
	 */
	public final static String[] ringtone_spinner = { 
		"Classic",
		" Wolf Howling ", 
		"Light", 
		" Trick Or Treat ", 
		" Happy ",
		" Open PC " 
		};

	private EditText outbound_edittext, localport_edittext, rtpport_edittext, sipstunserver_edittext;

	private CheckBox sipstun_checkbox, vad_checkbox, rfc3605support_checkbox, echosuppress_checkbox, disablesleep_checkbox, ringing_checkbox, bluetooth_checkbox, enablelog_checkbox, enabletransfer_checkbox, vibrate_checkbox;

	private CheckBox autostart_checkbox, allow3g4gcalls_checkbox, hidephonebook_checkbox, cancel_echo_checkbox;

	private Button micvolume_button, backgroundphoto_button;

	private EditText prefix_edittext, remove_prefix_edittext;

	private Spinner prefixSpinner, ringtoneSpinner;

	private ArrayAdapter<String> prefixAdapter, ringtoneAdapter;

	private Gallery gallery;

	/**
	 * "sipsetting" holds every form value read in Get and written in Save. "3gnetsetting" holds
	 * only the "useg729" flag in this code.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences use3GPreferences;

	private TextView exit_btn,tv_reloadcontacts,tv_resetconfig, codec_textview, about_btn, sendmessage_btn;

	private SeekBar sb;

	/**
	 * Static start value for the mic seek bar. Set replaces it with the stored mic_volume, which
	 * defaults to 5.
	 */
	static int volume = 3;

	private ViewFlipper mViewFlipper;

	private AudioManager audioManager;

	/**
	 * Static and shared by every instance and by netHandler. Get and netHandler overwrite it
	 * through readCodec, and Save and onPause read it. The default matches the default string
	 * "0,1,0".
	 */
	public static boolean[] codec_select = {false, true, false};
	/**
	 * Used only when is3GNetwork is true. true sends {1,0,0} to SetCodecs and false sends {1,1,1}.
	 */
	static public boolean useG729Codec = true;
	/**
	 * Set in onResume. Network type 1 makes it true and type 0 makes it false.
	 */
	static public boolean is3GNetwork = false;

	private CodeSelectAdapter codeAdapter;

	public final static String[] rate_spinner = {"Default", "8000", "44100"};
	public final static String[] mode_spinner = {"Default", "In Call Mode", "Normal Mode"};

	/**
	 * Built in onCreate on the main thread, so handleMessage runs there. What 0 reapplies the
	 * stored codec string, and what 1 reapplies the 3G G729 choice.
	 */
	public static Handler netHandler = null;
	/**
	 * Points at the latest created instance. Dialogs and updateDBByVerifyXML use it as their
	 * Context.
	 */
	public static Context context = null;

	private SipSetting sip;
	/**
	 * Static so code outside this activity can reach these views. They stay null until onCreate
	 * has run.
	 */
	public static TextView sipnum = null;
	public static TextView signer = null;
	public static ImageView tower = null;
	
	// Feedback e-mail
	private final String[] strEmailReciver = { "feedback@support.example" };
	private final String strEmailSubject = "ePhone Feedback";
	private String strEmailBody;
	String file = null;
	WifiManager manager = null;
	ConnectivityManager cManager = null;
	NetworkInfo netInfo = null;
	
	/**
	 * Login store. Its username and password, "" when absent, go with every verify request the
	 * sync sends.
	 */
	public SharedPreferences preferences = null;
	private String username = null;
	private String password = null;
	
	// Contact sync progress in percent
	public static int transfer = 0;
	/**
	 * Assigned just before each sync starts, because updateProgressDialog writes to it without a
	 * null check.
	 */
	private ProgressDialog dialog;
	/**
	 * Progress ceiling. offset counts up to this, so the last published value is 100.
	 */
	private static final int Scale = 100;
	/**
	 * Static cursor for the loader's progress. onPreExecute resets it to 1 so a second sync starts
	 * from 0%.
	 */
	private static int offset = 1;
	/**
	 * Filled from the contact database when a reload starts while AllActivity has no context and
	 * firstStart is false.
	 */
	public static List<ContactDBBean> cacheListData = null; 
	
	private final String message = "We are now updating your contacts. "
									+ "Depending on the number of contacts in your address book, "
									+ "this can take a few minutes.";
	/**
	 * Number of verify requests still waiting. It is set before any request thread starts, lowered
	 * on the main thread and polled by the loader thread, and volatile lets the poll see each
	 * decrement.
	 */
	private volatile int threadCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sipsetting);
		// Assigned before any listener is built, because the about and exit dialogs use
		// sipsetting.context.
		sipsetting.context = this;
		sipnum = (TextView) findViewById(R.id.tv_sipnum);
		signer = (TextView) findViewById(R.id.tv_sign);
		tower = (ImageView) findViewById(R.id.iv_tower);
		preferences = getSharedPreferences("CfgCreateInFirstLuncher", 0);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		//volumeControlStream在屏幕切换时音量的改变均会控制这个streamtype的音量
		setVolumeControlStream(AudioManager.STREAM_RING);

		// Messages are handled only after onCreate returns, so sharedPreferences and
		// use3GPreferences, assigned below, are set by then.
		netHandler = new Handler() {
			public void handleMessage(Message msg)
			{
				Log.v(TAG, "Network handler callback");
				switch (msg.what) {
				case 0:
					// Example: a stored "1,0,1" makes codec_select {true,false,true} and SetCodecs
					// receives {1,0,1}.
					String codec = sharedPreferences.getString("codec", "0,1,0");
					readCodec(codec);
					general.getInstance().SetCodecs(getSelected(codec_select), 3);
					break;
				case 1:
					useG729Codec = use3GPreferences.getBoolean("useg729", true);
					if (useG729Codec) {
						general.getInstance().SetCodecs(new int[] { 1, 0 , 0}, 3);
					} else {
						general.getInstance().SetCodecs(new int[] { 1, 1 , 1}, 3);
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		sharedPreferences = getSharedPreferences("sipsetting", 0);
		use3GPreferences = getSharedPreferences("3gnetsetting", 0);

		outbound_edittext = (EditText) findViewById(R.id.outbound_edittext);
		localport_edittext = (EditText) findViewById(R.id.localport_edittext);
		rtpport_edittext = (EditText) findViewById(R.id.rtpport_edittext);
		sipstun_checkbox = (CheckBox) findViewById(R.id.sipstun_checkbox);
		sipstunserver_edittext = (EditText) findViewById(R.id.sipstunserver_edittext);
		codec_textview = (TextView) findViewById(R.id.codec_spinner);
		vad_checkbox = (CheckBox) findViewById(R.id.vad_checkbox);

		rfc3605support_checkbox = (CheckBox) findViewById(R.id.rfc3605support_checkbox);

		echosuppress_checkbox = (CheckBox) findViewById(R.id.echosuppress_checkbox);
		autostart_checkbox = (CheckBox) findViewById(R.id.autostart_checkbox);
		prefix_edittext = (EditText) findViewById(R.id.prefix_edittext);
		prefixSpinner = (Spinner) findViewById(R.id.prefix_spinner);
		remove_prefix_edittext = (EditText) findViewById(R.id.remove_prefix);

		ringing_checkbox = (CheckBox) findViewById(R.id.ringing_checkbox);
		vibrate_checkbox = (CheckBox) findViewById(R.id.vibrate_checkbox);
		backgroundphoto_button = (Button) findViewById(R.id.backgroundphoto_button);
		enablelog_checkbox = (CheckBox) findViewById(R.id.enablelog_checkbox);
		
		allow3g4gcalls_checkbox = (CheckBox) findViewById(R.id.allow3g4gcalls_checkbox);
		hidephonebook_checkbox = (CheckBox) findViewById(R.id.hidephonebook_checkbox);
		cancel_echo_checkbox = (CheckBox) findViewById(R.id.cancel_echo_checkbox);
		
		ringtoneSpinner = (Spinner) findViewById(R.id.ringtone_spinner);

		micvolume_button = (Button) findViewById(R.id.micvolume_button);
		about_btn = (TextView) findViewById(R.id.about);
		exit_btn = (TextView) findViewById(R.id.exit);
		tv_reloadcontacts = (TextView) findViewById(R.id.tv_reloadcontacts);
		tv_resetconfig = (TextView) findViewById(R.id.tv_resetconfig);
		sendmessage_btn = (TextView) findViewById(R.id.sendmessage);
		disablesleep_checkbox = (CheckBox) findViewById(R.id.diablesleep_checkbox);
		bluetooth_checkbox = (CheckBox) findViewById(R.id.bluetooth_checkbox);
		enabletransfer_checkbox = (CheckBox) findViewById(R.id.enabletransfer_checkbox);
		sb = (SeekBar) findViewById(R.id.sb);
		gallery = (Gallery) findViewById(R.id.gallery);
		mViewFlipper = (ViewFlipper) findViewById(R.id.sipsetting);
		// Get also runs readCodec, so codec_select matches the stored string before Set calls
		// showCodec.
		sip = Get();

		Log.v("sip init", " :outbound_proxy=" + sip.outbound_proxy
				+ " ,local_port=" + sip.local_port
				+ " ,rtp_port=" + sip.rtp_port
				+ " ,sip_stun=" + sip.sip_stun
				+ " ,sip_stun_server=" + sip.sip_stun_server
				+ " ,Call Quality=" + sip.codec
				+ " ,VAD=" + sip.vad
				+ " ,RFC3605_support=" + sip.rfc3605_support
				+ " ,Echo suppress=" + sip.echo_suppress
				+ " ,Auto Start=" + sip.autostart
				+ " ,Prefix=" + sip.prefix
				+ " ,Prefix(+)=" + sip.prefix2
				+ " ,Prefix remove=" + sip.remove_prefix
				+ " ,Ringer=" + sip.ringing_mode
				+ " ,vibrate=" + sip.vibrate
				+ " ,backgroundphoto=" + sip.background_photo
				+ " ,enablelog=" + sip.enable_log
				+ " ,Sample Rate="+general.samplerate
				+ " ,Call Mode="+general.callmode
				+" ,Allow 3G/4G Calls="+sip.allow3g4gcalls
		);

		gallery.setSpacing(10);
		gallery.setAdapter(new ImageAdapter(this));

		// Updates only the button label, then goes back to the main settings page. Save later
		// reads the gallery's own selected position.
		gallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,

			int position, long id) {
				setphoto(position);
				mViewFlipper.setDisplayedChild(0);
			}
		});

		codec_textview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// codeAdapter is built in onResume, which always runs before the user can click.
				// The item listener does nothing, and OK only redraws the label from the current
				// codec state.
				new AlertDialog.Builder(sipsetting.this).setCancelable(true).setIcon(
				R.drawable.dialog_icon)
				.setTitle(getResources().getText(R.string.CODEC))
				.setAdapter(codeAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.setPositiveButton(
						getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {
								dialogInterface.dismiss();
								// On 3G the label follows useG729Codec; otherwise it follows the
								// first true entry of codec_select.
								if (is3GNetwork) {
									show3gCodec();
								} else {
									showCodec();
								}
							}

						}).show();
			}

		});

		//prefix_spinner for outbound preffix
		//ringtone_spinner for incoming call ringtone

		
		prefixAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, prefix_spinner);
		prefixAdapter.setDropDownViewResource(R.layout.dropdown);
		prefixSpinner.setAdapter(prefixAdapter);
		
		// Only makes the spinner visible. The chosen position is read later by Save.
		prefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				parent.setVisibility(View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		
		ringtoneAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ringtone_spinner);
		ringtoneAdapter.setDropDownViewResource(R.layout.dropdown);
		ringtoneSpinner.setAdapter(ringtoneAdapter);
		ringtoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				parent.setVisibility(View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		sb.setProgress(volume);

		micvolume_button.setText(Integer.toString(sb.getProgress()));
		// Opens the mic volume page. The button text is refreshed from the seek bar when Back
		// returns to page 0.
		micvolume_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mViewFlipper.setDisplayedChild(1);
			}

		});

		/**
		 *  Show about information
		 */
		about_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String title = getString(R.string.AboutUs);

				String version = "Version: "
						+ ObdefenUtils.getInstance().getVersion(sipsetting.this);
				
				
				String message = version + "\n" + 
						getString(R.string.websit) + "\n" + 
						getString(R.string.support);
				
				AlertDialog.Builder builder = ObdefenUtils.getInstance().buildDialog(
						sipsetting.context, title, message);
				
				builder.setPositiveButton(R.string.ok
					,new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {}
						
					});
				
				builder.show();
			}

		});

		/**
		 *  Closing phone
		 */
		exit_btn.setOnClickListener(new View.OnClickListener() {

			// Stops the services, turns the speakerphone off and then kills the process. The
			// process ends at once, so onPause and its Save do not run on this path.
			public void onClick(View v) {

				String title = getString(R.string.Leave);

				AlertDialog.Builder builder = ObdefenUtils.getInstance().buildDialog(
						sipsetting.context, title, null);
				
				builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										ActivityManager activityMgr = (ActivityManager) sipsetting.this
												.getSystemService(ACTIVITY_SERVICE);
										stopService(new Intent(sipsetting.this,VoicemailService.class));
										
										//Cancel all voicemail notifications.
										if (VoicemailService.mVoiceMail != null) {
											VoicemailService.mVoiceMail.cancelAll();
										}
										//Stop ObdefenVMService server.
										stopService(new Intent(sipsetting.this, ObdefenVMService.class));
										//Stop ephone server.
										stopService(new Intent(sipsetting.this, StartService.class));
										//Stop asip client.
										stopService(new Intent(sipsetting.this, AsipService.class));
										
										if (audioManager != null) {
											audioManager.setSpeakerphoneOn(false);
										}
										
										int nPid = android.os.Process.myPid();
										android.os.Process.killProcess(nPid);
									}
								});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});

		// On first start a reload needs AllActivity to exist, and otherwise the cache is filled
		// first when AllActivity is missing. A sync already running only gives a toast.
		tv_reloadcontacts.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (asip.firstStart) {
					if (AllActivity.context == null) {
						ObdefenUtils.getInstance().buildToast(
								sipsetting.this,
								getText(R.string.noupdate).toString()).show();
					} else if (asip.isLoading) {
						ObdefenUtils.getInstance()
								.buildToast(sipsetting.this,
										getText(R.string.updating).toString()).show();
					} else {
						// The dialog must exist before execute, because progress messages write to
						// it.
						dialog = createProgressDialog();
						dialog.show();
						new ContactsAsyncLoader().execute((Void) null);
					}
				} else if (asip.isLoading) {
					ObdefenUtils.getInstance().buildToast(
							sipsetting.this,
							getText(R.string.updating).toString()).show();
				} else {
					if (AllActivity.context == null) {
						// Reads the contact database into cacheListData before the sync, with 0 as
						// the query argument.
						ContactsDBManager manager = new ContactsDBManager(
								sipsetting.this);
						manager.open();
						cacheListData = manager.queryFromContactDB(0);
						manager.close();
					}
					dialog = createProgressDialog();
					dialog.show();
					new ContactsAsyncLoader().execute((Void) null);
				}

			}
		});
		
		tv_resetconfig.setText("Reset Username & Password");
		// Blocked during a sync. Otherwise it wipes the stored login, starts Login, closes the
		// main activity and kills this process.
		tv_resetconfig.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				
				if(asip.isLoading){
					ObdefenUtils.getInstance().buildToast(sipsetting.this, "Please reset after synchronous action.").show();
				}else{
									SharedPreferences cfgPreference = sipsetting.this
											.getSharedPreferences("CfgCreateInFirstLuncher",
													sipsetting.MODE_PRIVATE);
									// commit writes synchronously, so the cleared login is on disk
									// before the process is killed below.
									cfgPreference.edit().clear().commit();
									StartService.resetFlag = true;
				
									Intent loginIntent = new Intent(
											sipsetting.this, Login.class);
									loginIntent.putExtra("loginflag", true);
									loginIntent.putExtra("loadflag", false);
									sipsetting.this.startActivity(loginIntent);
									
									if( asip.asipActivity!=null)
									asip.asipActivity.finish();
									
									int paid = android.os.Process.myPid();
									android.os.Process.killProcess(paid);
								}
			}
		});

		backgroundphoto_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens the picker with item 1 selected. If no item is tapped, Save stores 1 as
				// background_photo.
				mViewFlipper.setDisplayedChild(2);
				gallery.setSelection(1);
			}

		});

		// Only logs the STUN server. The checkbox state itself is stored by Save.
		sipstun_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Log.v("stun", "-------" + sipstunserver_edittext.getText().toString());
				}
			}

		});

		// setChecked fires this only when the state changes. So when Set restores a value equal to
		// the layout default, the box keeps the text and colour from the layout.
		autostart_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					autostart_checkbox.setTextColor(Color.GREEN);
					autostart_checkbox.setText(R.string.ON);
				} else {
					autostart_checkbox.setTextColor(Color.RED);
					autostart_checkbox.setText(R.string.OFF);
				}
			}

		});

		ringing_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ringing_checkbox.setTextColor(Color.GREEN);
					ringing_checkbox.setText(R.string.ON);
				} else {
					ringing_checkbox.setTextColor(Color.RED);
					ringing_checkbox.setText(R.string.OFF);
				}
			}

		});

		vibrate_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					vibrate_checkbox.setTextColor(Color.GREEN);
					vibrate_checkbox.setText(R.string.ON);
				} else {
					vibrate_checkbox.setTextColor(Color.RED);
					vibrate_checkbox.setText(R.string.OFF);
				}			
				
			}

		});
		
		// On a type-1 network, toggling registers or unregisters with the server and refreshes the
		// signal display. Set runs after this is attached, so restoring a change from the layout
		// default also triggers it.
		allow3g4gcalls_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				
				int netType = ObdefenUtils.getInstance().getNetWorkType(
										sipsetting.this);
				if (isChecked) {
					if(netType == 1) {
						ObdefenUtils.getInstance().registerToObdefenServer(
								sipsetting.this);
						Log.v("general", "register to obdefen servcer");
						
						ObdefenUtils.getInstance().updateSignTowerStatus(sipsetting.this);
					}
					allow3g4gcalls_checkbox.setTextColor(Color.GREEN);
					allow3g4gcalls_checkbox.setText(R.string.ON);
				} else {
					if(netType == 1) {
						ObdefenUtils.getInstance().unRegisterToObdefenServer(
								sipsetting.this);
						Log.v("general", "unregister to obdefen server");
						
						ObdefenUtils.getInstance().updateSignTowerStatus(sipsetting.this);
					}
					allow3g4gcalls_checkbox.setTextColor(Color.RED);
					allow3g4gcalls_checkbox.setText(R.string.OFF);
				}			
						
			}
					
		});
		
		cancel_echo_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					cancel_echo_checkbox.setTextColor(Color.GREEN);
					cancel_echo_checkbox.setText(R.string.ON);
				} else {
					cancel_echo_checkbox.setTextColor(Color.RED);
					cancel_echo_checkbox.setText(R.string.OFF);
				}
			}

		});

		sendmessage_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Sends the app's private "asip_log.txt" as the mail body. read gives "" if the
				// file is missing.
				final Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
				strEmailBody = read(getBaseContext(), "asip_log.txt");
				mEmailIntent.setType("text/plain");
				Log.d("LOG FILE ", strEmailBody);
				mEmailIntent.putExtra(Intent.EXTRA_EMAIL, strEmailReciver);
				mEmailIntent.putExtra(Intent.EXTRA_CC, "");
				mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, strEmailSubject);
				mEmailIntent.putExtra(Intent.EXTRA_TEXT, strEmailBody);
				startActivity(Intent.createChooser(mEmailIntent, getResources()
						.getString(R.string.str_message)));
			}

		});

		// Runs last so that every listener, adapter and the codec_select state from Get are in
		// place.
		Set(sip);

	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
	}


	private void setRateAndMode(int position) {
		switch (position) {
		case 0:
			break;
		case 1:
			general.samplerate = 8000;
			general.callmode = 0;
			Log.d(TAG, "general.samplerate = " + general.samplerate + " ,general.callmode = " + general.callmode);
			break;
		case 2:
			general.samplerate = 8000;
			general.callmode = 1;
			Log.d(TAG, "general.samplerate = " + general.samplerate + " ,general.callmode = " + general.callmode);
			break;
		case 3:
			general.samplerate = 8000;
			general.callmode = 2;
			Log.d(TAG, "general.samplerate = " + general.samplerate + " ,general.callmode = " + general.callmode);
			break;
		case 4:
			general.samplerate = 44100;
			general.callmode = 0;
			Log.d(TAG, "general.samplerate = " + general.samplerate + " ,general.callmode = " + general.callmode);
			break;
		case 5:
			general.samplerate = 44100;
			general.callmode = 1;
			Log.d(TAG, "general.samplerate = " + general.samplerate + " ,general.callmode = " + general.callmode);
			break;
		case 6:
			general.samplerate = 44100;
			general.callmode = 2;
			Log.d(TAG, "general.samplerate = " + general.samplerate + " ,general.callmode = " + general.callmode);
			break;
		}
	}

	

	/**
	 * Spinner style, so the percent is shown only in the message text. Cancelling hides the
	 * dialog, but the loader keeps running and loadHandler still updates and dismisses it.
	 */
	private ProgressDialog createProgressDialog() {
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setTitle("Attention");
		pDialog.setMessage(message + "\n[ 0% Sync in Progress. ]");
		pDialog.setIcon(R.drawable.dialog_icon);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);

		return pDialog;
	}

	/**
	 * Called on the main thread through loadHandler. It also mirrors the percent into
	 * AllActivity's label when that view exists.
	 */
	public void updateProgressDialog(int progress) {
		transfer = progress;

		dialog.setMessage((message + "\n[ " + 
				transfer + "% Sync in Progress. ]"));
		
		if (AllActivity.progressNum != null) {
			AllActivity.progressNum.setText(transfer + "% Sync in Progress");
		}
	}

	/**
	 * Blocks the calling thread. It is called only from the loader's background thread, to pace
	 * progress.
	 */
	private void setIntervalTime(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a checkbox to the 1/0 ints kept in preferences.
	 */
	public int getstation(CheckBox cb)
	{
return cb.isChecked()?1:0;
	}

/**
 * Example: {false,true,false} gives "0,1,0". An empty array gives "".
 */
public String writeCodec(boolean[] codec) {
	String string = "";
	for (int i = 0; i < codec.length; i++) {
		if (codec[i]) {
			string += "1";
		} else {
			string += "0";
		}
		if (i != (codec.length - 1)) {
			string += ",";
		}
	}
	return string;
}

/**
 * Any nonzero part sets true. Fewer than three parts leave the later entries unchanged, more than
 * three throw on flags[3], and a non-numeric part throws NumberFormatException.
 */
public void readCodec(String string) {
	String[] parts = string.split(",");
	int[] flags = new int[3];
	
	for (int i = 0; i < parts.length; i++) {
		flags[i] = Integer.parseInt(parts[i]);
		if (0 == flags[i]) {
			codec_select[i] = false;
		} else {
			codec_select[i] = true;
		}
	}
}

/**
 * Example: {false,true,true} stops at i=1 and shows "Standard Quality/Moderate Bandwidth". All
 * false leaves i=3 and shows "Auto".
 */
public void showCodec() {
	int i = 0;
	for (i = 0; i < 3; i++) {
		if (codec_select[i])
			break;
	}
	Log.v(TAG, "select codec:" + i);
	if (i != 3) {
		codec_textview.setText(codec_spinner[i]);
	} else {
		codec_textview.setText("Auto");
	}
	
}

public void show3gCodec() {
	if (useG729Codec) {
		codec_textview.setText(codec_spinner[0]);
	} else {
		codec_textview.setText("Auto");
	}
}

/**
 * The result always has three slots, so input longer than three throws, and entries not covered by
 * a shorter input stay 0.
 */
public int[] getSelected(boolean[] code_select) {
	int[] n = new int[3];
	for(int i = 0; i < code_select.length; i++) {
		if(code_select[i]) {
			n[i] = 1;
		} else {
			n[i] = 0;
		}
	}
	return n;
}

	/**
	 * Each byte becomes one char, so multi-byte text is not decoded as UTF-8. A missing file, or
	 * an IOException during reading, returns "".
	 */
	public static String read(Context context, String fileName) {

		String res = "";
		try {
			FileInputStream fin = context.openFileInput(fileName);
			StringBuffer buffer = new StringBuffer();
			int c;
			while ((c = fin.read()) != -1) {
				buffer.append((char) c);
			}
			fin.close();
			res = buffer.toString();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return res;
	}

	/**
	 * Only the value 1 checks the box. Any other stored number leaves it unchecked.
	 */
	public static void setstation(int station, CheckBox cb) {
		if (station == 1)
			cb.setChecked(true);
		else
			cb.setChecked(false);
	}

	/**
	 * Positions outside 0 to 2 leave the label unchanged.
	 */
	public void setphoto(int photo) {
		switch (photo) {
		case 0:
			backgroundphoto_button.setText("bgpic1");
			break;
		case 1:
			backgroundphoto_button.setText("bgpic2");
			break;
		case 2:
			backgroundphoto_button.setText("bgpic3");
			break;
		}

	}
	
	
/**
 * Copies the snapshot into the widgets. The codec label comes from codec_select, not from
 * sips.codec, and the ring volumes are not shown.
 */
public void Set(SipSetting sips) {
	outbound_edittext.setText(sips.outbound_proxy);
	localport_edittext.setText(sips.local_port);
	rtpport_edittext.setText(sips.rtp_port);
	setstation(sips.sip_stun, sipstun_checkbox);
	sipstunserver_edittext.setText(sips.sip_stun_server);
	showCodec();

	
	setstation(sips.vad, vad_checkbox);
	setstation(sips.rfc3605_support, rfc3605support_checkbox);
	setstation(sips.echo_suppress, echosuppress_checkbox);

	setstation(sips.disable_sleep, disablesleep_checkbox);
	prefix_edittext.setText(sips.prefix);

	prefixSpinner.setSelection(sips.prefix2);

	remove_prefix_edittext.setText(sips.remove_prefix);
	ringtoneSpinner.setSelection(sips.default_ringtone);
	setstation(sips.ringing_mode, ringing_checkbox);
	setstation(sips.vibrate, vibrate_checkbox);
	micvolume_button.setText(String.valueOf(sips.mic_volume));
	sb.setProgress(sips.mic_volume);
	// Keeps the static start value in line with the stored volume for the next onCreate.
	volume = sips.mic_volume;
	setstation(sips.bluetooth, bluetooth_checkbox);
	setphoto(sips.background_photo);
	setstation(sips.enable_log, enablelog_checkbox);
	setstation(sips.enable_transfer, enabletransfer_checkbox);

	setstation(sips.autostart, autostart_checkbox);
	
	setstation(sips.allow3g4gcalls, allow3g4gcalls_checkbox);
	setstation(sips.hidephonebook, hidephonebook_checkbox);
	setstation(sips.cancelEcho, cancel_echo_checkbox);
}

/**
 * Each key must match the one Get reads. For example cancel echo is stored as "cancelecho", not as
 * the field name. commit writes synchronously before onPause returns.
 */
private void Save() {

	SharedPreferences.Editor SipSettingEditor = sharedPreferences.edit();
	SipSettingEditor
			.putString("outbound_proxy", outbound_edittext.getText().toString());
	SipSettingEditor.putString("local_port", localport_edittext.getText().toString());
	SipSettingEditor.putString("rtp_port", rtpport_edittext.getText().toString());
	SipSettingEditor.putInt("sip_stun", getstation(sipstun_checkbox));
	SipSettingEditor.putString("sip_stun_server", sipstunserver_edittext.getText()
			.toString());
	SipSettingEditor.putString("codec", writeCodec(codec_select));
	SipSettingEditor.putInt("vad", getstation(vad_checkbox));
	SipSettingEditor.putInt("rfc3605_support", getstation(rfc3605support_checkbox));
	SipSettingEditor.putInt("echo_suppress", getstation(echosuppress_checkbox));
	SipSettingEditor.putInt("disable_sleep", getstation(disablesleep_checkbox));
	SipSettingEditor.putString("prefix", prefix_edittext.getText().toString());
	SipSettingEditor.putInt("prefix2", prefixSpinner.getSelectedItemPosition());
	SipSettingEditor
			.putString("remove_prefix", remove_prefix_edittext.getText().toString());
	SipSettingEditor.putInt("default_ringtone", ringtoneSpinner
			.getSelectedItemPosition());
	SipSettingEditor.putInt("ringing_mode", getstation(ringing_checkbox));
	SipSettingEditor.putInt("vibrate", getstation(vibrate_checkbox));
	SipSettingEditor.putInt("mic_volume", sb.getProgress());
	SipSettingEditor.putInt("bluetooth", getstation(bluetooth_checkbox));
	// Stores the gallery's selected position, not the button text set by setphoto.
	SipSettingEditor.putInt("background_photo", gallery
			.getSelectedItemPosition());
	SipSettingEditor.putInt("enable_log", getstation(enablelog_checkbox));
	SipSettingEditor.putInt("enable_transfer", getstation(enabletransfer_checkbox));
	SipSettingEditor.putInt("autostart", getstation(autostart_checkbox));
	SipSettingEditor.putInt("allow3g4gcalls", getstation(allow3g4gcalls_checkbox));
	SipSettingEditor.putInt("hidephonebook", getstation(hidephonebook_checkbox));
	SipSettingEditor.putInt("cancelecho", getstation(cancel_echo_checkbox));

	
	SipSettingEditor.commit();
	Log.v("====sipsetting====", "=====save=====");

}

/**
 * The second arguments are the first-run defaults. It also overwrites the static codec_select
 * through readCodec.
 */
private SipSetting Get() {

	String outbound_proxy = sharedPreferences.getString("outbound_proxy", "");
	String local_port = sharedPreferences.getString("local_port", "");
	String rtp_port = sharedPreferences.getString("rtp_port", "4000");
	int sip_stun = sharedPreferences.getInt("sip_stun", 0);
	String sip_stun_server = sharedPreferences
			.getString("sip_stun_server", "");
	String codec = sharedPreferences.getString("codec", "0,1,0");
	Log.v("=========", codec + "");
	readCodec(codec);
	int vad = sharedPreferences.getInt("vad",1);
	int rfc3605_support = sharedPreferences.getInt("rfc3605_support",1);
	int echo_suppress = sharedPreferences.getInt("echo_suppress", 0);
	int disable_sleep = sharedPreferences.getInt("disable_sleep", 0);
	String prefix = sharedPreferences.getString("prefix", "");
	int prefix2 = sharedPreferences.getInt("prefix2", 0);
	String remove_prefix = sharedPreferences.getString("remove_prefix", "");
	int default_ringtone = sharedPreferences.getInt("default_ringtone", 0);
	int ringing_mode = sharedPreferences.getInt("ringing_mode", 1);
	int vibrate = sharedPreferences.getInt("vibrate", 0);
	int mic_volume = sharedPreferences.getInt("mic_volume", 5);
	int bluetooth = sharedPreferences.getInt("bluetooth", 1);
	int background_photo = sharedPreferences.getInt("background_photo", 2);
	int enable_log = sharedPreferences.getInt("enable_log", 0);
	int enable_transfer = sharedPreferences.getInt("enable_transfer", 1);
	int ring_volumn = sharedPreferences.getInt("ring_volumn", 8);
	int callin_volumn = sharedPreferences.getInt("callin_volumn", 8);
	int autostart = sharedPreferences.getInt("autostart", 1);
	int allow3g4gcalls = sharedPreferences.getInt("allow3g4gcalls", 1);
	int hidephonebook = sharedPreferences.getInt("hidephonebook", 0);
	int cancelEcho = sharedPreferences.getInt("cancelecho", 1);
	return (new SipSetting(outbound_proxy, local_port, rtp_port, sip_stun,
			sip_stun_server, codec, vad, rfc3605_support, echo_suppress,
			disable_sleep, prefix, prefix2, remove_prefix, default_ringtone,
			ringing_mode, vibrate, mic_volume, bluetooth, background_photo,
			enable_log, enable_transfer, ring_volumn, callin_volumn,
			autostart, allow3g4gcalls, hidephonebook, cancelEcho));

}

/**
 * Plain snapshot of the stored values. Checkbox settings are kept as 1/0 ints and spinner settings
 * as positions.
 */
public class SipSetting {
	String outbound_proxy;

	String local_port;

	String rtp_port;

	int sip_stun;

	String sip_stun_server;

	String codec;

	int vad;

	int rfc3605_support;

	int echo_suppress;

	int disable_sleep;

	String prefix;

	int prefix2;

	String remove_prefix;

	int default_ringtone;

	int ringing_mode;

	int vibrate;

	int mic_volume;

	int bluetooth;

	int background_photo;

	int enable_log;

	int enable_transfer;

	int ring_volumn;

	int callin_volumn;
	
	int autostart;
	
	int allow3g4gcalls;
	
	int hidephonebook;
	
	int cancelEcho;

	public SipSetting(String outbound_proxy, String local_port,
			String rtp_port, int sip_stun, String sip_stun_server,
			String codec, int vad, int rfc3605_support, int echo_suppress,
			int disable_sleep, String prefix, int prefix2,
			String remove_prefix, int default_ringtone, int ringing_mode,
			int vibrate, int mic_volume, int bluetooth, int background_photo,
			int enable_log, int enable_transfer, int ring_volumn,
			int callin_volumn, int autostart, int allow3g4gcalls, int hidephonebook, int cancelEcho) {
		super();
		this.outbound_proxy = outbound_proxy;
		this.local_port = local_port;
		this.rtp_port = rtp_port;
		this.sip_stun = sip_stun;
		this.sip_stun_server = sip_stun_server;
		this.codec = codec;
		this.vad = vad;
		this.rfc3605_support = rfc3605_support;
		this.echo_suppress = echo_suppress;
		this.disable_sleep = disable_sleep;
		this.prefix = prefix;
		this.prefix2 = prefix2;
		this.remove_prefix = remove_prefix;
		this.default_ringtone = default_ringtone;
		this.ringing_mode = ringing_mode;
		this.vibrate = vibrate;
		this.mic_volume = mic_volume;
		this.bluetooth = bluetooth;
		this.background_photo = background_photo;
		this.enable_log = enable_log;
		this.enable_transfer = enable_transfer;
		this.ring_volumn = ring_volumn;
		this.callin_volumn = callin_volumn;
		this.autostart = autostart;
		this.allow3g4gcalls = allow3g4gcalls;
		this.hidephonebook = hidephonebook;
		this.cancelEcho = cancelEcho;
	}

}


	@Override
protected void onResume() {
	// Refreshes the signal display before the network type is read below.
	ObdefenUtils.getInstance().updateSignTowerStatus(this);
	super.onResume();
	try {
		if (ObdefenUtils.getInstance().isNetworkAvailable(this)) {
			int type = ObdefenUtils.getInstance().getNetWorkType(this);
			// Network types other than 0 and 1 leave is3GNetwork and codeAdapter as they were
			// before.
			switch (type) {
			case 0:
				is3GNetwork = false;
				codeAdapter = new CodeSelectAdapter(this,
						R.layout.codeselect, codec_spinner, is3GNetwork);
				break;
			case 1:
				is3GNetwork = true;
				codeAdapter = new CodeSelectAdapter(this,
						R.layout.codeselect, codec_spinner, is3GNetwork);
				break;
			default:
				break;
			}
		} else {
			// With no network, the adapter is built for the non-3G list, but is3GNetwork keeps its
			// old value.
			codeAdapter = new CodeSelectAdapter(this,
					R.layout.codeselect, codec_spinner, false);
		}
		// Re-reads the store and codec_select, but does not call Set, so the widgets keep their
		// current values.
		sip = Get();
		useG729Codec = use3GPreferences
				.getBoolean("useg729", true);
		if (is3GNetwork) {
			show3gCodec();
		}
		// If StartService left a binding open, this clears its flag, cancels that notification id
		// and unbinds the connection. Any exception in this method is swallowed.
		if (StartService.mIsBound) {
			StartService.mIsBound = false;

			AsipService.mNM.cancel(331079241);
			getApplicationContext().unbindService(StartService.mConnection);
		}
	} catch (Exception e) {
	}
}

	@Override
protected void onPause() {

	// Saves first, so the stored codec string matches what is pushed to the engine below.
	Save();

	use3GPreferences.edit().putBoolean("useg729", useG729Codec).commit();
	for (int i = 0; i < codec_select.length; i++) {
		Log.v(TAG, codec_select[i] + "");
	}
	
	// Example: on 3G with G729 on, SetCodecs gets {1,0,0} whatever codec_select holds.
	if (is3GNetwork) {
		if (useG729Codec) {
			general.getInstance().SetCodecs(new int[] { 1, 0 , 0}, 3);
		} else {
			general.getInstance().SetCodecs(new int[] { 1, 1 , 1}, 3);
		}
	} else {
		general.getInstance().SetCodecs(getSelected(codec_select), 3);
	}

	super.onPause();
}

	/**
	 * Back is consumed: on the mic volume or background page it shows the settings page again, on
	 * the settings page it switches to the Keypad tab instead of finishing this activity. Held-key
	 * repeats fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean enableBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (mViewFlipper.getDisplayedChild() != 0) {
				// The seek bar does not update the button while it moves, so the label is
				// refreshed here before going back to page 0.
				micvolume_button.setText(Integer.toString(sb.getProgress()));
				mViewFlipper.setDisplayedChild(0);
			} else if (asip.tabHost != null) {
				asip.tabHost.setCurrentTabByTag("Keypad");
			}
			enableBack = true;
		} else {
			enableBack = super.onKeyDown(keyCode, event);
		}
		return enableBack;
	}

	/**
	 * Supplies the background picker with three entries, and each entry uses the same drawable.
	 */
	public class ImageAdapter extends BaseAdapter {

		int mGalleryItemBackground;

		/**
		 * Obtained when the field is initialised, before the constructor body. It is recycled
		 * right after the resource id is read, so it must not be used afterwards.
		 */
		TypedArray styledAttributes = obtainStyledAttributes(R.styleable.Gallery);

		private Context mContext;

		private Integer[] mImageIds = { R.drawable.bgpic, R.drawable.bgpic,
				R.drawable.bgpic };

		public ImageAdapter(Context c) {

			mContext = c;
			mGalleryItemBackground = styledAttributes.getResourceId(0, 0);
			styledAttributes.recycle();

		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Creates a new view on each call, without reusing convertView.
			ImageView i = new ImageView(mContext);
			i.setImageResource(mImageIds[position]);
			i.setBackgroundResource(mGalleryItemBackground);
			i.setLayoutParams(new Gallery.LayoutParams(100, 150));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			return i;

		}

	}

	/**
	 * Spreads the sync steps over a climbing percent. With ran=4, offset rises to 15 before the DB
	 * is prepared, to 27 before data is collected, to 39 before the XML is built and to 51 before
	 * the requests start; the last climb goes to 100.
	 */
	class ContactsAsyncLoader extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// Other settings actions read isLoading to block a second sync or a reset while this
			// one runs.
			asip.isLoading = true;
			transfer = 0;
			offset = 1;
			threadCount = 0;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			int ran = new Random().nextInt(10);
			setIntervalTime(200);

			while (offset <= ran + 11) {
				setIntervalTime(40);
				// (offset / Scale) * 100 equals offset, so the published value is offset itself as
				// a percent.
				publishProgress((int) ((offset / (float) Scale) * 100));
				offset++;
			}

			ObdefenUtils.getInstance().prepareContactDBData(
					sipsetting.this);

			while (offset <= ran + 23) {
				setIntervalTime(40);
				publishProgress((int) ((offset / (float) Scale) * 100));
				offset++;
			}

			List<EntityBean> dataList = ObdefenUtils.getInstance()
					.collectVerifyData(getApplicationContext());
			
			while (offset <= ran + 35) {
				setIntervalTime(40);
				publishProgress((int) ((offset / (float) Scale) * 100));
				offset++;
			}

			final List<String> xmlDataList = ObdefenUtils.getInstance()
					.buildVerifyXml(dataList);

			while (offset <= ran + 47) {
				setIntervalTime(40);
				publishProgress((int) ((offset / (float) Scale) * 100));
				offset++;
			}

			// Set before any thread starts, so the wait loop below cannot see 0 too early. An
			// empty list skips the wait.
			threadCount = xmlDataList.size();
			for (int i = 0; i < xmlDataList.size(); i++) {
				final String xml = xmlDataList.get(i);
				new Thread(new Runnable() {
					public void run() {
						String verifyResult = ObdefenUtils.getInstance()
								.sendVerifyXml(xml, username, password);
						// updateDBByVerifyXML runs on the main thread through verifyHandler, so
						// database updates and the threadCount decrement never run on the worker
						// threads.
						verifyHandler.post(new Runnable() {

							public void run() {
								ObdefenUtils.getInstance()
										.updateDBByVerifyXML(verifyResult,
												sipsetting.context);
								verifyHandler.removeCallbacks(this);
								threadCount--;
							}
						});
					}
				}).start();

			}

			// Polls every 100 ms until each posted update has run on the main thread.
			while (threadCount != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			while (offset <= Scale) {
				setIntervalTime(40);
				publishProgress((int) ((offset / (float) Scale) * 100));
				offset++;
			}
			// what 0 is the completion signal. It is sent only after the final climb to
			// 100%.
			Message msg = loadHandler.obtainMessage();
			msg.what = 0;
			loadHandler.sendMessage(msg);

			return null;
		}

		/**
		 * Already runs on the main thread. It relays through loadHandler so that progress and
		 * completion go through the same handler.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			Message msg = loadHandler.obtainMessage();
			msg.what = 1;
			msg.arg1 = values[0];
			loadHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Built during instance setup on the main thread, so the runnables posted to it run there.
	 */
	private final Handler verifyHandler = new Handler();
	
	/**
	 * What 1 updates the percent. What 0 ends the sync: it clears isLoading, dismisses the dialog
	 * and, if AllActivity exists, asks it to reload and hides and resets its progress views.
	 */
	private final Handler loadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				asip.isLoading = false;
				
				if (dialog != null) {
					dialog.dismiss();
				}
				if (AllActivity.context != null) {
					AllActivity.reloadCallback.sendEmptyMessage(0);
					AllActivity.loadProgress.setVisibility(View.GONE);
					AllActivity.progressNum.setVisibility(View.GONE);
					AllActivity.progressNum.setText("0% Sync in Progress");
				}
				break;
			case 1:
				updateProgressDialog(msg.arg1);
				break;
			}
		}
	};
	
}
