/*
 * Runs the screen for an outgoing SIP call: it shows the callee's number, name and rounded photo,
 * and sends button presses to the SIP stack singleton (hang-up, hold, transfer, DTMF) or to the
 * AudioManager (speaker, voice-call volume). An ObdefenViewFlipper switches pages: child 0 holds
 * the call controls, child 1 the in-call keypad, child 2 the transfer entry, and child 3 is shown
 * by the sensor handler. The caller sets the static outcallnumber, displayname and headimage
 * before the activity is created, because onCreate reads them once. Each touch button gets its own
 * ClickGestureListener, keyed by an integer index, which swaps the pressed and released images and
 * runs the action on release. onCreate applies the voice-call volume saved in preferences, and
 * finish stores the current volume back for the next call.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdefen.ephone.controller.ObdefenViewFlipper;
import com.obdefen.ephone.util.ObdefenUtils;

import java.util.Timer;
import java.util.TimerTask;

public class outcall extends Activity {
	public static final String TAG="outcall";
    private AudioManager audioManager;
	LayoutInflater inflater;

	ImageView keypad;
	
	ImageView hold;
	/**
	 * Click parity holds the hold state: an even count means not held, so the first click holds
	 * and the second releases. muteCount and speakerCount follow the same rule.
	 */
	private int holdCount = 0;
	ImageView mute;
	private int muteCount = 0;
	ImageView speakeron;
	private int speakerCount = 0;
	ImageView recording;
	ImageView calltransfer;
	ImageView h_endcall;
	ImageView hidekeypad;
	private ImageView endcall;
	ImageView hidekeypad_1;
	ImageView calltransfer_1;
	/**
	 * Child index saved before switching to page 3 and restored when leaving it; it is -1 until
	 * the sensor handler first stores a value.
	 */
	private int current=-1;
	ImageView logobar;
	ImageView image;
	/**
	 * Read from preferences in onCreate; every switch on it has only a default branch, so any
	 * stored value takes the same path.
	 */
	private int background_photo;
	private TextView callphonenumber;
	private TextView display_name;
	private ObdefenViewFlipper mViewFlipper;
	Bitmap photo;
	public static Handler mhandler2=null;
	/**
	 * Set in onCreate and onStart and cleared in onStop, so it is null between onStop and the next
	 * onStart.
	 */
	public static outcall curActivity;
	/**
	 * The three chronometers are static so startChron and other code can reach them; they are
	 * always given the same base, so all of them show the same elapsed time.
	 */
	public static  Chronometer mChronometer = null;
	public static  Chronometer mChronometer1 = null;
	public static  Chronometer mChronometer2 = null;
	
	/**
	 * Static inputs for the call screen, read only in onCreate; later changes do not update the
	 * views.
	 */
	public static String outcallnumber=null;
	public static String displayname = null;
	/**
	 * When this is null, onCreate falls back to the bundled head_icon drawable.
	 */
	public static Bitmap headimage = null;
	
	private SensorManager sensorManager;
	AutoCompleteTextView sip_uri_box ;
	AutoCompleteTextView  sip_uri_box_1;

	private SharedPreferences sharedPreferences = null;

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Status views looked up in onCreate and kept in static fields, so code outside this instance
	 * can reach them.
	 */
	public static TextView sipnum = null;
	public static TextView signer = null;
	public static ImageView  tower = null;
	public static Context context = null;

	/**
	 * elapsedRealtime captured by startChron. Zero means the timers have not started, and onResume
	 * checks for that.
	 */
	private long starttime=0;
	/**
	 * Created on the thread that builds the activity, so the runnables posted from startChron run
	 * there and can touch the chronometers.
	 */
	private final Handler handler = new Handler();
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Counts long-press timer ticks; it sits on the activity, so every ClickGestureListener shares
	 * it along with timer and task.
	 */
	private int timeFlag=0;
	/**
	 * Set when the "0" key's long press has already added "+", so the release that follows does
	 * not also add "0".
	 */
	private boolean isLongClick=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"outcall oncreate");
		setContentView(R.layout.outcall);
		context = outcall.this;

		sipnum = (TextView)findViewById(R.id.tv_sipnum);
		signer = (TextView)findViewById(R.id.tv_sign);
		tower = (ImageView)findViewById(R.id.iv_tower);

		// Same preference file that finish writes the call volume back to.
		sharedPreferences = this.getSharedPreferences("sipsetting", Context.MODE_PRIVATE);
		
		// Defaults to 3 on the first call. Flags of 0 change the volume without showing the system
		// volume UI.
		int callin_volumn = sharedPreferences.getInt("callin_volumn", 3);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callin_volumn, 0);
		// While this screen is in front, the hardware volume keys change the voice-call stream
		// instead of the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
   	 	
		// The call starts on the earpiece, which matches the speaker button's initial normal icon
		// and speakerCount = 0.
		audioManager.setSpeakerphoneOn(false);

		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		// "%s" shows only the elapsed time. The "Calling" text stays until startChron sets a base
		// and starts the chronometer.
		mChronometer.setFormat("%s");
        mChronometer.setText("Calling");
        mChronometer1=(Chronometer)findViewById(R.id.chronometer1);
        mChronometer2=(Chronometer)findViewById(R.id.chronometer2);
        mViewFlipper = (ObdefenViewFlipper) this.findViewById(R.id.outdial);

    	sip_uri_box = (AutoCompleteTextView) findViewById(R.id.entry);
    	sip_uri_box_1 = (AutoCompleteTextView) findViewById(R.id.entry_1);
        // Hides the cursor because digits come only from the on-screen keys, not from typing.
        sip_uri_box.setCursorVisible(false);
        sip_uri_box_1.setCursorVisible(false);
		keypad = (ImageView) findViewById(R.id.keypad);
		hold = (ImageView) findViewById(R.id.hold);
		mute = (ImageView) findViewById(R.id.mute);
		speakeron = (ImageView) findViewById(R.id.speakeron); 
		recording = (ImageView) findViewById(R.id.recording);
		calltransfer = (ImageView) findViewById(R.id.calltransfer);   
		h_endcall = (ImageView) findViewById(R.id.h_endcall); 
		hidekeypad = (ImageView) findViewById(R.id.hidekeypad);    
		endcall = (ImageView) findViewById(R.id.endcall);  
		hidekeypad_1 = (ImageView) findViewById(R.id.hidekeypad_1);  
		calltransfer_1 = (ImageView) findViewById(R.id.calltransfer_1);


        // Hang-up path: finish() also stops the chronometers, saves the volume and returns the tab
        // host to Keypad.
        h_endcall.setOnClickListener(new View.OnClickListener() {				 
			@Override
			public void onClick(View v) {                             
				com.rallanex.asip.general.general.getInstance().HangUp(); 
				 
				 Log.v("calllog",displayname+"<<<"+outcallnumber+"<<<");
				 
				outcall.this.finish();
			}
		});
		
        
        // Listener indexes: 0 opens the keypad page, 1 opens the transfer page, 2 and 4 go back to
        // the controls page, and 5 confirms a transfer.
        keypad.setOnTouchListener( new ClickGestureListener(keypad,0,true));
        calltransfer.setOnTouchListener( new ClickGestureListener(calltransfer,1,true));
        hidekeypad.setOnTouchListener( new ClickGestureListener(hidekeypad,2,true));
        hidekeypad_1.setOnTouchListener( new ClickGestureListener(hidekeypad_1,4,true));
        calltransfer_1.setOnTouchListener( new ClickGestureListener(calltransfer_1,5,true));
        
        image =(ImageView)findViewById(R.id.contactphoto);
		callphonenumber = (TextView) findViewById(R.id.callphonenumber);
		display_name = (TextView) findViewById(R.id.displayname);
		// Published here as well as in onStart, so it is set from the moment the views exist.
		outcall.curActivity = this;

		

		background_photo = sharedPreferences.getInt("background_photo", 0);
		// With only a default branch, every background_photo value runs this whole block.
		switch (background_photo){
		default:
			sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
			// no sensor is looked up, so the listener below is never registered
			int sensorCount = 0;
			Sensor sensor = null;
			if (sensorCount==0){
				Log.v(TAG, "no sensor");
			}else{
				Log.v(TAG, " sensor");
				SensorEventListener sensorListener = new SensorEventListener() {

					@Override
					public void onAccuracyChanged(Sensor arg0, int arg1) {
					}

					@Override
					public void onSensorChanged(SensorEvent arg0) {
						// A first sensor value at or below 0.5 saves the current page, hides the
						// logo bar and goes full screen on child 3. A higher value while on child
						// 3 restores the saved page.
						float x = arg0.values[0]; 
						if (x <= 0.5){
							current = mViewFlipper.getDisplayedChild();
							logobar.setVisibility(android.view.View.GONE);
							mViewFlipper.setDisplayedChild(3);
							getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);

						}else if(mViewFlipper.getDisplayedChild() == 3){
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							logobar.setVisibility(android.view.View.VISIBLE);
							switch(background_photo){
							default:
								mViewFlipper.setDisplayedChild(current);
								break;
							}
						}

					}
				};
				sensorManager.registerListener(sensorListener, sensor, 0);
			}

			// Both branches pass through getRoundedCornerBitmap, so the placeholder and the
			// contact photo get the same shape.
			if (headimage == null){
				Bitmap map = BitmapFactory.decodeResource(getResources(), R.drawable.head_icon);
				photo = ObdefenUtils.getInstance().getRoundedCornerBitmap(map);
			}else{
				photo = ObdefenUtils.getInstance().getRoundedCornerBitmap(headimage);
			}
			
			callphonenumber.setText(outcallnumber);	
			display_name.setText(displayname);	
			image.setImageBitmap(photo);				
			ImageView image_0 = (ImageView)findViewById(R.id.dial_num_0);
			ImageView image_1 = (ImageView)findViewById(R.id.dial_num_1);
			ImageView image_2 = (ImageView)findViewById(R.id.dial_num_2);
			ImageView image_3 = (ImageView)findViewById(R.id.dial_num_3);
			ImageView image_4 = (ImageView)findViewById(R.id.dial_num_4);
			ImageView image_5 = (ImageView)findViewById(R.id.dial_num_5);
			ImageView image_6 = (ImageView)findViewById(R.id.dial_num_6);
			ImageView image_7 = (ImageView)findViewById(R.id.dial_num_7);
			ImageView image_8 = (ImageView)findViewById(R.id.dial_num_8);
			ImageView image_9 = (ImageView)findViewById(R.id.dial_num_9);
			ImageView image_star = (ImageView)findViewById(R.id.dial_num_star);
			ImageView image_pound = (ImageView)findViewById(R.id.dial_num_pound);

			ImageView image_0_1 = (ImageView)findViewById(R.id.dial_num_0_1);
			ImageView image_1_1 = (ImageView)findViewById(R.id.dial_num_1_1);
			ImageView image_2_1 = (ImageView)findViewById(R.id.dial_num_2_1);
			ImageView image_3_1 = (ImageView)findViewById(R.id.dial_num_3_1);
			ImageView image_4_1 = (ImageView)findViewById(R.id.dial_num_4_1);
			ImageView image_5_1 = (ImageView)findViewById(R.id.dial_num_5_1);
			ImageView image_6_1 = (ImageView)findViewById(R.id.dial_num_6_1);
			ImageView image_7_1 = (ImageView)findViewById(R.id.dial_num_7_1);
			ImageView image_8_1 = (ImageView)findViewById(R.id.dial_num_8_1);
			ImageView image_9_1 = (ImageView)findViewById(R.id.dial_num_9_1);
			ImageView image_star_1 = (ImageView)findViewById(R.id.dial_num_star_1);
			ImageView image_pound_1 = (ImageView)findViewById(R.id.dial_num_pound_1);

			// Keys 6–17 are digits 0–9, "*" and "#". With true they type into sip_uri_box and send
			// DTMF on the live call; the "_1" copies pass false and only fill the transfer number
			// field.
			image_0.setOnTouchListener( new ClickGestureListener(image_0,6,true));
			image_1.setOnTouchListener( new ClickGestureListener(image_1,7,true));
			image_2.setOnTouchListener( new ClickGestureListener(image_2,8,true));
			image_3.setOnTouchListener( new ClickGestureListener(image_3,9,true));
			image_4.setOnTouchListener( new ClickGestureListener(image_4,10,true));
			image_5.setOnTouchListener( new ClickGestureListener(image_5,11,true));
			image_6.setOnTouchListener( new ClickGestureListener(image_6,12,true));
			image_7.setOnTouchListener( new ClickGestureListener(image_7,13,true));
			image_8.setOnTouchListener( new ClickGestureListener(image_8,14,true));
			image_9.setOnTouchListener( new ClickGestureListener(image_9,15,true));
			image_star.setOnTouchListener( new ClickGestureListener(image_star,16,true));
			image_pound.setOnTouchListener( new ClickGestureListener(image_pound,17,true));
			image_0_1.setOnTouchListener( new ClickGestureListener(image_0_1,6,false));
			image_1_1.setOnTouchListener( new ClickGestureListener(image_1_1,7,false));
			image_2_1.setOnTouchListener( new ClickGestureListener(image_2_1,8,false));
			image_3_1.setOnTouchListener( new ClickGestureListener(image_3_1,9,false));
			image_4_1.setOnTouchListener( new ClickGestureListener(image_4_1,10,false));
			image_5_1.setOnTouchListener( new ClickGestureListener(image_5_1,11,false));
			image_6_1.setOnTouchListener( new ClickGestureListener(image_6_1,12,false));
			image_7_1.setOnTouchListener( new ClickGestureListener(image_7_1,13,false));
			image_8_1.setOnTouchListener( new ClickGestureListener(image_8_1,14,false));
			image_9_1.setOnTouchListener( new ClickGestureListener(image_9_1,15,false));
			image_star_1.setOnTouchListener( new ClickGestureListener(image_star_1,16,false));
			image_pound_1.setOnTouchListener( new ClickGestureListener(image_pound_1,17,false));				
			// Updates the icon and counter before calling the SIP stack, so the icon tracks the
			// click parity even if the stack call fails.
			hold.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (holdCount%2!=0){
						hold.setImageResource(R.drawable.hold_icon_normal);
						holdCount++;
						unhold_call();
					}else{
						hold.setImageResource(R.drawable.hold_icon_down);
						holdCount++;
						hold_call();
					}
				}
			});
			// Muting only flips the static isMute flag in the SIP general class; the AudioManager
			// is left alone.
			mute.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					if (muteCount%2!=0){
						mute.setImageResource(R.drawable.mute_icon_normal);
						muteCount++;
						unmute_Call();
					}else{
						mute.setImageResource(R.drawable.mute_icon_down);
						muteCount++;
						mute_Call();

					}
				}
			});
			// Toggles the AudioManager speakerphone route. Odd counts mean the speaker is on,
			// matching the earpiece start set in onCreate.
			speakeron.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

						if (speakerCount%2!=0){
							Log.v(TAG, "set speaker phone = false");
							audioManager.setSpeakerphoneOn(false);
							speakeron.setImageResource(R.drawable.speakeron_icon_normal);
							speakerCount++;
						}else{
							Log.v(TAG, "set speaker phone = true");
							audioManager.setSpeakerphoneOn(true);
							speakeron.setImageResource(R.drawable.speakeron_icon_down);
							speakerCount++;
						}
					}

			});
			// Shows the pressed image first, then hangs up and leaves through finish().
			endcall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ImageView)v).setImageResource(R.drawable.endcall_down);
					com.rallanex.asip.general.general.getInstance().HangUp();
					Log.v("calllog",displayname+"<<<"+outcallnumber+"<<<");
					outcall.this.finish();

				}
			});
			break;
		}

	}


	/**
	 * Per-button touch handler. onTouch handles release (ACTION_UP) and dragging (ACTION_MOVE)
	 * itself, then passes every event to a GestureDetector whose onDown callback handles the
	 * press. The index chooses the images and the action, and flag chooses whether digits go to
	 * the in-call DTMF field or the transfer field.
	 */
	class ClickGestureListener  implements View.OnTouchListener,GestureDetector.OnGestureListener {
		/**
		 * The detector calls back into this same object, so onDown below runs from gd.onTouchEvent
		 * at the end of onTouch.
		 */
		final private GestureDetector gd = new GestureDetector(this); 
		private ImageView view; 
		private  int index;
		private  boolean flag;
		/**
		 * Raw screen position at press, and dx/dy as the absolute drag distance from it; onDown
		 * resets these and ACTION_MOVE updates them.
		 */
		private  int lastX; 
		private  int lastY; 
		private  int dx; 
		private  int dy; 
		private  int touchCount; 

		public ClickGestureListener(ImageView image,int index,boolean sendDtmfFlag){
			gd.setIsLongpressEnabled(true);

			this.view = image;
			this.index = index;
			// True for the in-call keypad (append and send DTMF), false for the transfer keypad
			// (append only).
			this.flag = sendDtmfFlag;
		}

		@Override
		public boolean onTouch(View v1, MotionEvent event) {
			final ImageView v = (ImageView) v1;

			int eventAction = event.getAction(); 

			switch (eventAction) { 

			// Release runs the key's action; for digit keys it first checks that the finger stayed
			// on the key.
			case MotionEvent.ACTION_UP: 	

				Log.e(TAG, "ACTION_UP");
				Log.e(TAG, "before up : dx = "+dx+";dy = "+dy);
				Log.v(TAG, "v.getWidth()*0.75 = "+v.getWidth()*0.75+"; v.getHeight()*0.75 = "+v.getHeight()*0.75);
				
				switch(index){
				case 0:
					v.setImageResource(R.drawable.keypad_icon_normal);
					mViewFlipper.setDisplayedChild(1);
					break;
				case 1:
					v.setImageResource(R.drawable.calltransfer_icon_normal);
					mViewFlipper.setDisplayedChild(2);
					break;
				case 2:
					v.setImageResource(R.drawable.hidekeypad_normal);
					mViewFlipper.setDisplayedChild(0);
					break;
				case 3:
					v.setBackgroundResource(R.drawable.endcall_normal);
					com.rallanex.asip.general.general.getInstance().HangUp();
					Log.v("calllog",displayname+"<<<"+outcallnumber+"<<<");
					outcall.this.finish();
					break;
				case 4:
					v.setImageResource(R.drawable.hidekeypad_normal);
					mViewFlipper.setDisplayedChild(0);
					break;
				case 5:
					v.setImageResource(R.drawable.calltransfer_normal);
					String phonenumber = sip_uri_box_1.getText().toString();
					// An empty transfer field only shows a toast and stays on the transfer page.
					if(("".equals(phonenumber)) || phonenumber == null){
						String message = "Please input the number.";
						Toast toast = ObdefenUtils.getInstance().buildToast(outcall.this, message);
						toast.show();					
					}else{						
						// Returns to the controls page, builds the target with
						// getSipTargetAddress, then asks the SIP stack to transfer.
						mViewFlipper.setDisplayedChild(0);
						Log.d(TAG, "++++ phonenumber: "+phonenumber);
						String target = getSipTargetAddress(phonenumber);
						Log.d(TAG, "++++ target address: "+target);

						com.rallanex.asip.general.general.getInstance().TransferCall(target);
					}
					break;

				case 6:
					// The long-press timer is stopped first so it cannot fire after the release.
					// If it already fired, isLongClick skips the "0".
					timer.cancel();
					task.cancel();
					// A release counts only if the drag stayed under 75% of the key's width and
					// height. Example: on a 100-pixel-wide key, dx of 60 types the digit, while dx
					// of 80 does nothing.
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						if(!isLongClick){
							if (flag){
								sip_uri_box.append("0");
								com.rallanex.asip.general.general.getInstance().SendDtmf("0");
							}else
								sip_uri_box_1.append("0");
							StartService.snd.play(StartService.hitOkSfx0, 1, 1, 0, 0, 1);
						}
						isLongClick=false;
						v.setImageResource(R.drawable.text_0_sleep);
					}
					break;

				case 7:
					// Keys 1–9, "*" and "#" follow one pattern: restore the released image, play
					// that key's sound, then append the character and, on the in-call pad, send it
					// as DTMF.
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_1_sleep);
						StartService.snd.play(StartService.hitOkSfx1, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("1");
							com.rallanex.asip.general.general.getInstance().SendDtmf("1");
						}else
							sip_uri_box_1.append("1");
					}
					break;

				case 8:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_2_sleep);
						StartService.snd.play(StartService.hitOkSfx2, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("2");
							com.rallanex.asip.general.general.getInstance().SendDtmf("2");
						}else
							sip_uri_box_1.append("2");
					}
					break;

				case 9:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_3_sleep);
						StartService.snd.play(StartService.hitOkSfx3, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("3");
							com.rallanex.asip.general.general.getInstance().SendDtmf("3");
						}else
							sip_uri_box_1.append("3");
					}
					break;

				case 10:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_4_sleep);
						StartService.snd.play(StartService.hitOkSfx4, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("4");
							com.rallanex.asip.general.general.getInstance().SendDtmf("4");
						}else
							sip_uri_box_1.append("4");
					}
					break;

				case 11:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_5_sleep);
						StartService.snd.play(StartService.hitOkSfx5, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("5");
							com.rallanex.asip.general.general.getInstance().SendDtmf("5");
						}else
							sip_uri_box_1.append("5");
					}
					break;

				case 12:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_6_sleep);
						StartService.snd.play(StartService.hitOkSfx6, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("6");
							com.rallanex.asip.general.general.getInstance().SendDtmf("6");
						}else
							sip_uri_box_1.append("6");
					}
					break;

				case 13:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_7_sleep);
						StartService.snd.play(StartService.hitOkSfx7, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("7");
							com.rallanex.asip.general.general.getInstance().SendDtmf("7");
						}else
							sip_uri_box_1.append("7");
					}
					break;

				case 14:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_8_sleep);
						StartService.snd.play(StartService.hitOkSfx8, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("8");
							com.rallanex.asip.general.general.getInstance().SendDtmf("8");
						}else
							sip_uri_box_1.append("8");
					}
					break;

				case 15:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_9_sleep);
						StartService.snd.play(StartService.hitOkSfx9, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("9");
							com.rallanex.asip.general.general.getInstance().SendDtmf("9");
						}else
							sip_uri_box_1.append("9");
					}
					break;

				case 16:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_star_sleep);
						StartService.snd.play(StartService.hitOkSfx10, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("*");
							com.rallanex.asip.general.general.getInstance().SendDtmf("*");
						}else
							sip_uri_box_1.append("*");
					}
					break;

				case 17:
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						v.setImageResource(R.drawable.text_pound_sleep);
						StartService.snd.play(StartService.hitOkSfx11, 1, 1, 0, 0, 1);
						if (flag){
							sip_uri_box.append("#");
							com.rallanex.asip.general.general.getInstance().SendDtmf("#");
						}else
							sip_uri_box_1.append("#");
					}
					break;
				case 18:
					// Backspace release: a short press removes the last character, or does nothing
					// on an empty field; a long press has already cleared the field through the
					// timer.
					timer.cancel();
					task.cancel();
					if (dx<v.getWidth()*0.75 && dy<v.getHeight()*0.75){
						if (flag){
							if(sip_uri_box.getText().toString().length()>0){
								// substring(0, length-1) drops one trailing character, e.g. "1234"
								// becomes "123".
								sip_uri_box.setText(sip_uri_box.getText().toString().substring(0,
										sip_uri_box.getText().toString().length()-1));
								sip_uri_box.clearFocus();
							}
						}else{
							if(sip_uri_box_1.getText().toString().length()>0){
								sip_uri_box_1.setText(sip_uri_box_1.getText().toString().substring(0,
										sip_uri_box_1.getText().toString().length()-1));
								sip_uri_box_1.clearFocus();
							}
						}
						v.setImageResource(R.drawable.text_back_sleep);
					}
					break;
				default:
					break;
				}
				break;

			case MotionEvent.ACTION_MOVE:	
				// Raw screen coordinates are used so the distance does not depend on where the
				// view sits.
				dx = Math.abs((int) event.getRawX() - lastX);
				dy = Math.abs((int) event.getRawY() - lastY);
				// finger moved off the key: show it released
				if (dx>v.getWidth()*0.75 || dy>v.getHeight()*0.75){
					switch(index){
					case 6:
						view.setImageResource(R.drawable.text_0_sleep);
						break;
					case 7:
						view.setImageResource(R.drawable.text_1_sleep);
						break;
					case 8:
						view.setImageResource(R.drawable.text_2_sleep);
						break;
					case 9:
						view.setImageResource(R.drawable.text_3_sleep);
						break;
					case 10:
						view.setImageResource(R.drawable.text_4_sleep);
						break;
					case 11:
						view.setImageResource(R.drawable.text_5_sleep);
						break;
					case 12:
						view.setImageResource(R.drawable.text_6_sleep);
						break;
					case 13:
						view.setImageResource(R.drawable.text_7_sleep);
						break;
					case 14:
						view.setImageResource(R.drawable.text_8_sleep);
						break;
					case 15:
						view.setImageResource(R.drawable.text_9_sleep);
						break;
					case 16:
						view.setImageResource(R.drawable.text_star_sleep);
						break;
					case 17:
						view.setImageResource(R.drawable.text_pound_sleep);
						break;
					case 18:
						view.setImageResource(R.drawable.text_back_sleep);
						break;
					default:
						break;
					}
				}
				break;

			default: 
				break;
			} 

			// Passing the event on is what triggers onDown; because onDown returns true, the
			// detector returns true on ACTION_DOWN, so the view keeps getting the MOVE and UP
			// events of the gesture.
			return gd.onTouchEvent(event); 
		} 

		@Override 
		public boolean onDown(MotionEvent arg0) { 
			// Records where the press began and clears the drag, so the 75% test on release is
			// measured from this press.
			lastX = (int) arg0.getRawX(); 
			lastY = (int) arg0.getRawY(); 
			dx = 0; 
			dy = 0; 
			Log.e(TAG, "ACTION_DOWN : dx = "+dx+";dy = "+dy);

			switch(index){
			// Indexes 0–5 only swap in the pressed image; their actions run on release.
			case 0:
				view.setImageResource(R.drawable.keypad_icon_down);
				break;
			case 1:
				view.setImageResource(R.drawable.calltransfer_icon_down);
				break;
			case 2:
				view.setImageResource(R.drawable.hidekeypad_down);
				break;
			case 3:
				view.setBackgroundResource(R.drawable.endcall_down);
				break;
			case 4:
				view.setImageResource(R.drawable.hidekeypad_down);
				break;
			case 5:
				view.setImageResource(R.drawable.calltransfer_down);
				break;

			case 6:					
				// Long press on "0": with no delay and a 1000 ms period, the first tick sets
				// timeFlag to 1 right away and the second, about one second later, sets 2 and
				// fires.
				timeFlag=0;
				isLongClick=false;
				timer=new  Timer(); 
				task=new TimerTask() { 
					@Override
					public void run() { 
						timeFlag ++; 
						if(timeFlag==2) {
							isLongClick=true;
							// TimerTask runs on the Timer's own thread, so the field and image
							// changes are sent to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(flag){
										// "+" is added only when the field is empty, so it can
										// only start a number. Held on a field that already has
										// digits, the key adds nothing, and its release adds
										// nothing either.
										if(sip_uri_box.getText().toString() == null || sip_uri_box.getText().toString().equals("")){
											sip_uri_box.append("+");
											StartService.snd.play(StartService.hitOkSfx0, 1, 1, 0, 0, 1);
											view.setImageResource(R.drawable.text_0_sleep);
										}
									}else{
										if(sip_uri_box_1.getText().toString() == null || sip_uri_box_1.getText().toString().equals("")){
											sip_uri_box_1.append("+");
											StartService.snd.play(StartService.hitOkSfx0, 1, 1, 0, 0, 1);
											view.setImageResource(R.drawable.text_0_sleep);
										}
									}
								}
							});
							// Cancelling after the second tick stops further runs; this timer and
							// task are the shared fields, so they are whatever the latest press
							// created.
							timer.cancel(); 
							task.cancel();
						}	
					} 
				}; 
				timer.schedule(task, 0, 1000); 
				view.setImageResource(R.drawable.text_0);
				break;

			case 7:
				view.setImageResource(R.drawable.text_1);
				break;

			case 8:
				view.setImageResource(R.drawable.text_2);
				break;

			case 9:
				view.setImageResource(R.drawable.text_3);
				break;

			case 10:
				view.setImageResource(R.drawable.text_4);
				break;

			case 11:
				view.setImageResource(R.drawable.text_5);
				break;

			case 12:
				view.setImageResource(R.drawable.text_6);
				break;

			case 13:
				view.setImageResource(R.drawable.text_7);
				break;

			case 14:
				view.setImageResource(R.drawable.text_8);
				break;

			case 15:
				view.setImageResource(R.drawable.text_9);
				break;

			case 16:
				view.setImageResource(R.drawable.text_star);
				break;

			case 17:
				view.setImageResource(R.drawable.text_pound);
				break;
			// Backspace long press uses the same two-tick timing and clears the whole target field
			// after about one second.
			case 18:
				timeFlag=0;
				timer=new  Timer(); 



				task=new TimerTask() { 
					@Override
					public void run() { 

						timeFlag ++; 
						if(timeFlag==2) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(flag){
										sip_uri_box.setText("");
										view.setImageResource(R.drawable.text_back_sleep);
									}else{
										sip_uri_box_1.setText("");
										view.setImageResource(R.drawable.text_back_sleep);
									}
								}
							});
							timer.cancel(); 
							task.cancel();
						}	
					} 
				}; 
				timer.schedule(task, 0, 1000); 
				view.setImageResource(R.drawable.text_back);
				break;
			default:
				break;
			} 	

			// Returning true tells the detector the press was taken, which keeps the gesture
			// coming to this listener.
			return true;   
		} 

		/**
		 * The other detector callbacks do nothing; long presses use the timers above instead of
		 * onLongPress.
		 */
		@Override public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) { 

			return false; } 

		@Override public void onLongPress(MotionEvent arg0) {}
		@Override public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) { return false; } 
		@Override 
		public void onShowPress(MotionEvent arg0) {	};
		@Override 
		public boolean onSingleTapUp(MotionEvent arg0) { 
			return false; 
		} 
 
	}

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Hold and unhold go to the SIP stack's current call; the icon and counter are changed by the
   * caller.
   */
  protected void hold_call() { 
			Log.d(TAG, "hold_call");
			com.rallanex.asip.general.general.getInstance().HoldCurrentCall();
  }

		protected void unhold_call() {
			Log.d(TAG, "unhold_call");
			com.rallanex.asip.general.general.getInstance().UnHoldCurrentCall();
		}

  /**
   * Only sets the static isMute flag read by the SIP general class; no audio API is called here.
   */
  protected void mute_Call() {
	  Log.d(TAG, "mute_Call");
	    com.rallanex.asip.general.general.isMute = true;
  }

		protected void unmute_Call() {
			Log.d(TAG, "unmute_Call");
			com.rallanex.asip.general.general.isMute = false;
		}

		/**
		 * Builds the transfer target without "sip:". A number with no "@" becomes prefix + number
		 * + "@" + domain, using the first registered account. With an "@", a port after the last
		 * ":" is dropped. Example: "100@host:5060" and "sip:100@host:5060" give "100@host", while
		 * "100@host" and "sip:100@host" keep the address.
		 */
		private String getSipTargetAddress(String phonenumber){
			String dest = null;
			// A bare number gets the prefix and domain of the first registered account.
			if (!phonenumber.contains("@")){
				Account acc = StartService.getFirstRegisteredAccount();
				int prefix1 = acc.prefix;
				String domain = acc.domain;
				String Prefix ="";
				String prefixtext = acc.prefixtext;
				StartService.SipSetting sip = StartService.Get();
				// An account with no prefix text and prefix index 0 uses the global settings:
				// strip remove_prefix, turn a leading "+" into the entry of prefix_spinner picked
				// by the global prefix2, and prepend the global prefix.
				if (prefixtext.equals("") && prefix1 == 0){
					if(phonenumber.startsWith(sip.remove_prefix)){
						phonenumber = phonenumber.substring(sip.remove_prefix.length());
					}
					if (phonenumber.startsWith("+")){
						// The "+" is escaped because replaceFirst reads its first argument as a
						// regular expression; only the first "+" is replaced.
						phonenumber = phonenumber.replaceFirst("\\+", StartService.prefix_spinner[sip.prefix2]);
					}
					Prefix = sip.prefix;
				}else{
					// Otherwise every "+" (replace is literal and global) becomes the account's
					// prefix_spinner entry, and the account's prefix text is prepended.
					phonenumber = phonenumber.replace("+",StartService.prefix_spinner[prefix1]);
					Prefix = prefixtext;
				}
				
				dest = "sip:"+Prefix + phonenumber+"@"+domain; 
			}else if (phonenumber.contains("sip:")){
				// Splitting "sip:100@host:5060" gives ["sip","100@host","5060"]; with more than
				// two parts the loop stops before the last one and rebuilds "sip:100@host". Two
				// parts are all kept.
				String[] address = phonenumber.split(":");
				StringBuilder sb = new StringBuilder("");
				// Rejoins all parts except a port after the address, so colons inside the address
				// survive and only the final ":" part is removed.
				for (int k = 0 ; k < (address.length > 2 ? address.length -1 : address.length) ; k++){
					sb.append(address[k]).append(":");
				}
				dest = sb.substring(0, sb.length() -1);
			}else{
				// Without "sip:", any part after the last ":" is dropped: "100@host:5060" splits
				// into two parts and becomes "100@host".
				String[] address = phonenumber.split(":");
				if (address.length > 1){
					StringBuilder sb = new StringBuilder("");
					for (int k = 0 ; k < address.length -1 ; k++){
						sb.append(address[k]).append(":");
					}
					dest = sb.substring(0, sb.length() -1);
				}else{
					dest = phonenumber;
				}

			}
			// Removes every "sip:" and trims, including the one added in the bare-number branch,
			// so "sip:P100@domain" is returned as "P100@domain".
			dest = dest.replace("sip:","").trim();
			return dest;
		}
		
	@Override
		protected void onStart() {
			Log.v(TAG,"outcall onstart");
			super.onStart();
			// Sets the instance again because onStop cleared it.
			outcall.curActivity = this;
		
		
		}
	/**
	 * Can be called from any thread because the chronometer work is posted to the handler. The
	 * shared base is stored in starttime so onResume can restore it.
	 */
	public void startChron(){
		starttime=SystemClock.elapsedRealtime();		
		handler.post(new Runnable() {
			@Override
			public void run() {
				mChronometer.setBase(starttime);
				mChronometer.start();
				mChronometer1.setBase(starttime);
				mChronometer1.start();
				mChronometer2.setBase(starttime);
				mChronometer2.start();
			}
		});
	}

		@Override
		protected void onResume() {
			Log.v(TAG,"outcall onresume");
			// Puts the stored base back on all three chronometers; while starttime is 0 they keep
			// the "Calling" text.
			if (starttime!=0){
					mChronometer.setBase(starttime);
					mChronometer1.setBase(starttime);
					mChronometer2.setBase(starttime);
					
			}
			
			// Refreshes the sign and tower status views each time the screen comes back.
			ObdefenUtils.getInstance().updateSignTowerStatus(outcall.this);
			super.onResume();
		
		
		}
			
	@Override
		protected void onStop() {
			Log.v(TAG,"outcall onstop");
			super.onStop();
			// Cleared here so that curActivity is null while this screen is not started.
			outcall.curActivity = null;
		
		
		}
	@Override
	public void finish() {        
		// runOnUiThread runs the block at once on the UI thread and posts it from any other
		// thread. It switches the app's tab host to "Keypad" and makes it visible if it was
		// hidden.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				if (asip.tabHost !=null) 
				{
					asip.tabHost.setCurrentTabByTag("Keypad");
					if (asip.tabHost.getVisibility()!=View.VISIBLE)
					{
						asip.tabHost.setVisibility(View.VISIBLE);
					}
				}  
				 
				Log.v(TAG,"outcall finish");
			}
		});

		// Stops all three chronometers before the activity goes away.
		mChronometer.stop();
		mChronometer1.stop();
		mChronometer2.stop();

		SharedPreferences.Editor SipSettingEditor = sharedPreferences.edit();
		// Saves the voice-call volume as it is now, so a level the user changed during this call
		// becomes the start volume onCreate applies next time; commit writes synchronously.
		SipSettingEditor.putInt("callin_volumn", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		SipSettingEditor.commit();

	   // super.finish() runs after the preferences are saved, so every exit path through finish()
	   // keeps the volume.
	   super.finish();
   }
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){ 
		boolean need_super = false;
		int mCount= event.getRepeatCount(); 

		// Acts only on the first key-down (repeat count 0), so holding a key does not hang up or
		// navigate again.
		if((keyCode==KeyEvent.KEYCODE_BACK)&&(mCount==0)){
			// Back on the full-screen page 3 leaves full screen and restores the saved page; on
			// any other page Back hangs up and finishes.
			if (mViewFlipper.getDisplayedChild() == 3){
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				logobar.setVisibility(android.view.View.VISIBLE);
				switch(background_photo){
				default:
					mViewFlipper.setDisplayedChild(current);
					break;
				}				
			}else{
				com.rallanex.asip.general.general.getInstance().HangUp();  
				finish();
				Log.v("calllog",displayname+"<<<"+outcallnumber+"<<<");
			}  
		}else if((keyCode==KeyEvent.KEYCODE_HEADSETHOOK)&&(mCount==0)){
			com.rallanex.asip.general.general.getInstance().HangUp();  
			Log.v("calllog",displayname+"<<<"+outcallnumber+"<<<");
			finish();     
		}
		else{
			// Only keys not handled above reach the platform, and only their result is returned;
			// handled keys return false.
			need_super =  super.onKeyDown(keyCode, event); 

		}

		return need_super;
	}


}
