/*
 * Incoming-call screen. onCreate reads the caller details and call number from the intent and
 * shows them. It picks a ringtone from the caller's account plus the ringing and vibrate settings,
 * and starts vibrating; onStart then starts the looping ringtone. Answering by button or headset
 * hook stops the ringing, hands the caller details to outcall through its static fields, opens
 * outcall and answers the call. Declining stops the ringing and rejects. onStop always finishes
 * the activity and releases the player, so leaving the screen ends the ringing.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

public class incall extends Activity{
	private String phoneNo;
	private int callNo;
	/**
	 * -1 means there is no history row to update when the call is answered.
	 */
	private long rowid=-1;
	private String displayname;
	Vibrator vibrator;
	private Handler mhandler; 
	private MediaPlayer mMediaPlayer;
	private int ring; //ringtone resource id
	private Bitmap photo;
	private final Bitmap photoBitmap = null;
	public static TextView sipnum=null;
	public static TextView signer=null;
	public static ImageView tower=null;
	ImageView answerButton;
	ImageView declineButton;

	
	public static Activity incallcurActivity;
	public static  Context context;
	/**
	 * With repeat index 0 the vibrator waits 1000 ms, vibrates 1000 ms and loops the whole pattern
	 * until cancel is called in onStop.
	 */
	private final  long[] pattern = {1000L,1000L};
	
	private AudioManager audioManager;
	private SharedPreferences sharedPreferences;
	
	public void onCreate(Bundle savedInstanceState) throws InflateException {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.incall);
		 context = this;
		 sipnum=(TextView)findViewById(R.id.tv_sipnum);
		 signer=(TextView)findViewById(R.id.tv_sign);  
		 tower=(ImageView)findViewById(R.id.iv_tower);
		 Intent intent = getIntent();
		 TextView displayNameText = (TextView)findViewById(R.id.displayname);
		 TextView phoneNumberText = (TextView)findViewById(R.id.incallphonenumber);
		 ImageView image = (ImageView) findViewById(R.id.incontactphoto);
		 answerButton = (ImageView) findViewById(R.id.answercall);
		 declineButton = (ImageView) findViewById(R.id.declineincall);
		 answerButton.setOnTouchListener(new ClickGestureListener(answerButton,0));
		 declineButton.setOnTouchListener(new ClickGestureListener(declineButton,1));
		 incallcurActivity = this;
		 sharedPreferences=getSharedPreferences("sipsetting", 0);
		 vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
		 audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 SharedPreferences.Editor SipSettingEditor = sharedPreferences.edit();
		 // The current ring stream level is committed and then read back, so ring_volumn equals
		 // that level and the default of 3 does not take effect here.
		 SipSettingEditor.putInt("ring_volumn", audioManager.getStreamVolume(AudioManager.STREAM_RING));
		 SipSettingEditor.commit();
		 int ring_volumn=sharedPreferences.getInt("ring_volumn", 3);
		 
		 callNo = intent.getIntExtra("callNo", -1);
		 phoneNo = intent.getStringExtra("phone");
		 rowid = intent.getLongExtra("rowid", -1); 
		 displayname = intent.getStringExtra("display");
		 int accid = intent.getIntExtra("accid", -1);
		 displayNameText.setText(displayname);
		 phoneNumberText.setText(phoneNo);
		 
		// photoBitmap is final and null, so this branch always shows the unknown-contact image.
		if( photoBitmap == null ){
			image.getBackground().setCallback(null);
			image.setImageResource(R.drawable.unknown);
		}else{
			photo = ObdefenUtils.getInstance().getRoundedCornerBitmap(photoBitmap);
			image.setImageBitmap(photo);
		}
		 
		 int backgroundPhoto=sharedPreferences.getInt("background_photo", 0);
		 int ringing_mode= sharedPreferences.getInt("ringing_mode", 1);
		 // A ring level of 0 forces vibration on; otherwise the vibrate setting decides, with
		 // vibration off by default.
		 int vibrate= ring_volumn==0 ? 1 : sharedPreferences.getInt("vibrate", 0);
		 Account acc = StartService.getAccountFromRegid(accid);
		 int ringtone=0;
		 // With no matching account, ringtone stays 0 and the default ring sound is used.
		 if(acc!=null){
			 ringtone=acc.ringtone;
		 }
		 
		 audioManager.setSpeakerphoneOn(true);//使用扬声器
		 // ringing_mode defaults to 1, which plays a sound; any other value leaves mMediaPlayer
		 // null, and the null checks in onStart and onStop skip it.
		 if(ringing_mode==1){
			 // Values 0 to 5 select ringin to ringin5; any other value falls back to ringin.
			 switch(ringtone){
			 	case 0:
			 		ring=R.raw.ringin;
			 		Log.v("incall", "<<<<<<<<<getring0<<<<<");
			 		break;
			 	case 1:
			 		ring=R.raw.ringin1;
			 		Log.v("incall", "<<<<<<<<<getring1<<<<<");
			 		break;
			 	case 2:
			 		ring=R.raw.ringin2;
			 		Log.v("incall", "<<<<<<<<<getring2<<<<<");
			 		break;
			 	case 3:
			 		ring=R.raw.ringin3;
			 		Log.v("incall", "<<<<<<<<<getring3<<<<<");
			 		break;
			 	case 4:
			 		ring=R.raw.ringin4;
			 		Log.v("incall", "<<<<<<<<<getring4<<<<<");
			 		break;
			 	case 5:
			 		ring=R.raw.ringin5;
			 		Log.v("incall", "<<<<<<<<<getring5<<<<<");
			 		break;
			 	default:
			 		ring=R.raw.ringin;
			 		Log.v("incall", "<<<<<<<<<getring0<<<<<");
			 		break;
			 }
			 mMediaPlayer = MediaPlayer.create(this, ring);	
			 mMediaPlayer.setVolume(ring_volumn, ring_volumn);
			 }else{
				 	mMediaPlayer =null;			
			 }
		 if(vibrate==1){
			 vibrator.vibrate(pattern,0);
		 }
	}
	
	protected void onDestroy() {
		Log.i("inall^^^^^^^^^^^^^^","onDestroy()");
		if (photo != null){
			photo.recycle();
			photo = null;
		}
		// The static views are cleared only when context still points at this instance, so a newer
		// incall screen that already replaced them keeps its references.
		if (context == this) {
			context = null;
			sipnum = null;
			signer = null;
			tower = null;
		}
		
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart();
		// Looping is set here, so the ringtone repeats until onStop stops and releases it.
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(true);
			Log.v("incall", "" + mMediaPlayer.isLooping());
			mMediaPlayer.start();
		}
	}

	protected void onResume() {
		ObdefenUtils.getInstance().updateSignTowerStatus(this);
		super.onResume();
	}

	protected void onStop() {
		super.onStop();
		// Every stop ends the call screen. The player is nulled after release, so calling this
		// again, as the button handlers do, only cancels vibration again.
		finish();
		incallcurActivity = null;
		// stop the ringtone and the vibration
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(false);
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		vibrator.cancel();
	}

	public void finish() {
		SharedPreferences.Editor SipSettingEditor = sharedPreferences.edit();
		// Stores the current music stream volume under ring_volumn before closing.
		SipSettingEditor.putInt("ring_volumn", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		SipSettingEditor.commit();
		super.finish();
	}

	class ClickGestureListener implements View.OnTouchListener, GestureDetector.OnGestureListener {

		private final GestureDetector gd;
		private final ImageView view;
		private final int index;

		public ClickGestureListener(ImageView btn, int index) {
		    // The detector reports back to this listener, so onDown sets the pressed image.
		    this.gd = new GestureDetector(this);
		    gd.setIsLongpressEnabled(true);
		    view = btn;
		    this.index = index;
		}

		public boolean onTouch(final View touchedView, final MotionEvent event) {
			final ImageView button = (ImageView) touchedView;
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
		        break;
		    case MotionEvent.ACTION_UP:
				// index 0 is the answer button and index 1 is decline, as passed in onCreate.
				switch (index) {
				case 0:
					button.setImageResource(R.drawable.answer_normal);
					onStop();// stop music
		        	 //give answer signal
		         	 Intent intent = new Intent();
		        	 intent.setClass(incall.this, outcall.class);
		        	 // The caller details are written into outcall's static fields before it
		        	 // starts, because outcall receives them there and not as intent extras.
		        	 outcall.outcallnumber=phoneNo;
		        	 outcall.displayname=displayname;
		        	 outcall.headimage=photoBitmap;
		        	 startActivity(intent);
		        	 general.getInstance().AnswerCall(callNo, true);
		        	 if(rowid!=-1){
		        		 ObdefenUtils.getInstance().changedMissedStatus(incall.this, rowid);
		        	 }
					break;
				case 1:
					button.setImageResource(R.drawable.decline_normal);
					onStop();
					general.getInstance().AnswerCall(callNo, false);
					
					if(rowid!=-1){
					}
					
					break;
				}
                break;
		    case MotionEvent.ACTION_MOVE:
		        break;
		    }
		    // Every event is forwarded to the detector. Because onDown returns true, the down
		    // event is consumed and the view keeps receiving the gesture, including the ACTION_UP
		    // handled above.
		    return gd.onTouchEvent(event);
		}
		
		public boolean onDown(MotionEvent e) {
			switch (index) {
			case 0:
				view.setImageResource(R.drawable.answer_down);
				break;
			case 1:
				view.setImageResource(R.drawable.decline_down);
				break;
			}
			return true;
		}
		
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
		
		public void onLongPress(MotionEvent e) {
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		public void onShowPress(MotionEvent e) {
		}
		
		
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	
}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            	// Only the first key-down acts, so holding the headset button does not answer
            	// repeatedly.
            	if (event.getRepeatCount() == 0) {
					Log.i("incall", "eventing:=================" + event.toString());
					onStop();//停止响铃
				//give answer signal
	        	 Intent intent = new Intent();
	        	 intent.setClass(incall.this, outcall.class);
	        	 outcall.outcallnumber=phoneNo;
	        	 outcall.displayname=displayname;
	        	 outcall.headimage=photoBitmap;
	        	 startActivity(intent);
	        	 general.getInstance().AnswerCall(callNo, true);
	        	 if(rowid!=-1){
	        		 ObdefenUtils.getInstance().changedMissedStatus(incall.this, rowid);
	        	 }
					// Answer-button clicks are disabled once the call has been answered from the
					// headset.
					answerButton.setClickable(false);
            	 }
				break;
        }
		// Returning true for HEADSETHOOK and BACK consumes both keys, so the back key cannot
		// dismiss the ringing screen. Other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
