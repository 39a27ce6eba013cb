/*
 * Passes telephony requests from the app to a native SIP library through one worker thread, and
 * turns the library's callbacks into screens, services and call-history rows. Each public request
 * method holds the singleton's monitor. It stores its arguments in static fields, sets action,
 * wakes the class monitor and waits until handleAction(), running on its own thread, calls the
 * matching native function, clears action and notifies back. handleAction() must already be
 * running before any request, or the requester waits indefinitely. The native side calls the
 * private static on* methods, which update callid and launch incall, outcall, WizardActivity or
 * ObdefenVMService. Audio runs through PlayRun and RecordRun threads, which StartAudioDevice and
 * StopAudioDevice start and stop together with changes to the audio mode.
 */
package com.rallanex.asip.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.obdefen.db.CallHistoryDBManager;
import com.obdefen.ephone.Account;
import com.obdefen.ephone.ObdefenVMService;
import com.obdefen.ephone.StartService;
import com.obdefen.ephone.WizardActivity;
import com.obdefen.ephone.incall;
import com.obdefen.ephone.outcall;
import com.obdefen.ephone.util.ObdefenUtils;

import java.util.Date;

public class general
{
	/**
	 * Account id passed to makecall and callunregister. After a registration it holds what
	 * CallRegister returned, and CallRegisterSync hands that back to its caller.
	 */
	private static int regid = -1;
	/**
	 * Id of the current call, or -1 when there is none. It is set from makecall, onIncomingCall,
	 * onConnectedCall and AnswerCall, and reset by hangup, busy and invalid-number events.
	 */
	public static int callid = -1;
	public static int num = 0;

	public static boolean isMute = false;
	public static boolean isHold = false;
	public static String status;
	/**
	 * True after MakeCall and false after onIncomingCall. HangUp uses it to choose history type
	 * "2" (outgoing) or "1" (incoming).
	 */
	public static boolean CallType = false;
	/**
	 * Read once when the class loads, from the native output rate of the voice-call stream; here
	 * it is only logged.
	 */
	public static int samplerate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
	/**
	 * Decides which audio-mode sequence StartAudioDevice applies. getInstance switches it to
	 * MODE_IN_CALL on Nexus models.
	 */
	public static int callmode = AudioManager.MODE_NORMAL;
	public static final int  DEFAULT_SAMPLE_RATE = 8000;
	public static final int  DEFAULT_FRAME_SIZE = 320;
	private static boolean samsung = false;
	private static boolean motorola = false;
	private static boolean sony = false;
	private static boolean nexus = false;
	/**
	 * When true, StartAudioDevice goes back to MODE_NORMAL right after entering MODE_IN_CALL.
	 */
	public static boolean noincallmode = false;


	private static general instance = null;
	
	/**
	 * At most one record runner and one play runner are kept; starting a new one first stops the
	 * one held here.
	 */
	private static RecordRun record = null;
	private static PlayRun play = null;

	protected general(){

	}
	
	/**
	 * Creates the singleton on first use, and only then sets the model-dependent audio flags.
	 */
	public static general getInstance(){
		Log.v(TAG, "getInstance()");
		if (instance == null)
		{
			// Matching is by substring of Build.MODEL, so a model such as "GT-I9000" contains
			// "GT-" and sets noincallmode.
			if (Build.MODEL.contains("SAMSUNG") || Build.MODEL.contains("SPH-") || Build.MODEL.contains("SGH-") || Build.MODEL.contains("GT-") || Build.MODEL.contains("MB"))
			{
				noincallmode = true;	
			}
			else
			{
				noincallmode = false;
			}
			
			if (Build.MODEL.contains("Nexus"))
			{
				nexus = true;
			}
			else
			{
				nexus = false;
			}
			
			Log.v("AudioCall", "samplerate = "+ samplerate+", SDK Version = "+Build.VERSION.SDK);
			
			if (nexus)
			{
				callmode = AudioManager.MODE_IN_CALL;
			}
			instance = new general();
		}
		return instance;
	}
		
	/**
	 * Waits until handleAction() has served the posted action. The request methods keep the
	 * singleton's monitor meanwhile, so one request is served and answered before the next is
	 * posted; the hand-off itself waits on the class. Any exception, including interruption, is
	 * swallowed and the method just returns.
	 */
	public void staticWait()
	{
		Log.v(TAG, "staticWait()");
		try
		{
			synchronized (general.class) {
				while (action != PHONE_ACTION_NONE)
					general.class.wait();
			}
		}
		catch(Exception e) {
		}     
	}
      
	/**
	 * Wakes the threads waiting on the class: handleAction() for a new action, the requester for
	 * a served one.
	 */
	public void staticNotify()
	{
		Log.v(TAG, "staticNotify()");
		synchronized (general.class) {
			general.class.notifyAll();
		}
	}
	
	//parameters for CallRegisterSync, used by handleAction() to register
	private static String l_host;  
	private static String l_user;
	private static String l_display;
	private static String l_auth;
	private static String l_pass;
	private static String l_realm;
	private static String l_proxy;
	private static int l_timeout;
	private static int l_allow_contact_rewrite;

	private static int l_logstate;

	private static int l_codec;

	//parameter for SetStunServer function,handleAction() function action for SetStunServer
	private static String l_stun;

	/**
	 * Codec order sent by PHONE_ACTION_CODECS and its length; both are filled by SetCodecs.
	 */
	private static int[] l_codecs;
	private static int l_size;

	/**
	 * Request codes kept in action. NONE means idle: handleAction waits while it holds, and
	 * requesters wait until it returns.
	 */
	private static final int PHONE_ACTION_NONE=0, PHONE_ACTION_REGISTER=1, PHONE_ACTION_UNREGISTER=2,PHONE_ACTION_CALL=3,PHONE_ACTION_ANSWER=4,
			PHONE_ACTION_HANGUP=5,PHONE_ACTION_HOLD=6,PHONE_ACTION_UNHOLD=7,PHONE_ACTION_TRANSFER=8,PHONE_ACTION_STUN=9,
			PHONE_ACTION_DTMF=10, PHONE_ACTION_CODEC=11, PHONE_ACTION_RESTART_SIP=12, PHONE_ACTION_LOGSET=13, PHONE_ACTION_CODECS=14;
	
	/**
	 * Shared between the requesting thread and the handleAction thread, and volatile so each sees
	 * the other's write. actionret carries the restart result back to RestartSipStack.
	 */
	private static volatile int action, actionret;

	//sip system init interface
    public static native int callsysteminit( String logfile,
    		String wav,
    		String stun, String proxy, String outproxy,
    		String local, String rtp, int ec);
    
    
    private static native void hangupcall();   

    private static native void transfercall();
    public static native int initcallback();
   
    private static native void holdcall();  
    private static native  void unholdcall();
    
	private static native void setcodec( int codec);                         
   
    private static native int callsystemrestart();
    
    private static native int setstunserver( String stunserver);
    
    private static native int senddtmf(int callid, String strdtmf);
   
    public  static native void audiowritetopjsip(byte[] astrammubufer, int size);
    
    public  static native int audioreadfrompjsip(byte[] astrammubufer, int size);
    
    private static native void enablelog(int l_logstate);

    //set more codec
    private static native void setcodecs(int[] l_codecs, int size);
   
    private static native void answercall(int call_id, boolean result);

    //transfer the call to number
    private static native void transfercall(String to_number, int call_id);

    private static native int  makecall(int regid, String strphone);

    private static native int  callunregister(int reg_id);

    private static native int  callregister( String serveraddr, String user /*user name*/, String display /*display name*/,
                                           String authuser /*authenticate name*/, String authpass /*authenticate password*/, String realm, String proxy, int timeout, int allow_contact_rewrite);

    private static SharedPreferences sharedPreferences;
    private static AudioManager audioManager;
    private static final String TAG = "general";
    private static String dtmfkey;
    
    /**
     * Called from native code. An acc_id of 0 is reported to StartService as success (1); any
     * other value is reported as 0.
     */
    private static void onRegister(int regid, int acc_id, int status_code, String status_text)
    {
    	Log.v(TAG, "onregister, regid="+regid+" result="+acc_id +" errcode="+status_code +" status="+status_text);
    	Log.v("---------------------------------", status_text);
    	//it is call back from pjsip
    	//save result to StartService instance
    	StartService.setRegisterResult(regid, acc_id == 0?1:0, status_text);
    }
        
    /**
     * Called from native code for a new inbound call. It records the call as current and adds a
     * history row of type "1". The row id travels in the intent so the incall screen can refer to
     * it later.
     */
    private static void onIncomingCall(String callinfo, String phonenum, int callno, int regid)
    {
    	Context context = StartService.context;
    	
    	callid = callno;
    	
		CallHistoryDBManager callHistoryManager = null;
		Intent incall = null;
		long rowid;
		
    	Log.v(TAG, "onincomingcall, display="+callinfo +" phone="+phonenum +" call no="+callno +" accid="+regid);

    	callHistoryManager = new CallHistoryDBManager(context);
    	callHistoryManager.open();
    	
    	// The row starts as unanswered with duration "00:00" and the current time in milliseconds.
    	rowid = callHistoryManager.insert(callinfo, phonenum, "1", "no", "00:00", ""+(new Date()).getTime(), 1);
    	callHistoryManager.close();
    	
    	SharedPreferences rb_setting = null;
    	// When the app is in the background, a flag is saved and WizardActivity is started before
    	// the incall screen.
    	if(StartService.runInBackground ){
    		rb_setting = context.getSharedPreferences("background_incall_pre", Context.MODE_PRIVATE);
    		rb_setting.edit().putBoolean("receive_call_background", true).commit();
    		Intent intent0 = new Intent().setClass(context, WizardActivity.class);
    		intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent0);
    		
    	}
    	
    	incall = new Intent().setClass(context, incall.class);
    	Log.v("-------general--------", "-----------incall---------");
    	incall.putExtra("phone",phonenum);
    	incall.putExtra("display",callinfo);
    	incall.putExtra("callNo",callno);
    	incall.putExtra("accid", regid);
    	incall.putExtra("rowid", rowid);
    	
    	
    	incall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(incall);
    	// Marks the call as incoming, so a later HangUp writes history type "1".
    	CallType = false;
    	
    }
    
    /**
     * The remote side answered an outgoing call; the outcall screen starts its timer if it is
     * showing.
     */
    private static void onConnectedCall(String callinfo, int regid, int callno)
    {	
    	Log.i(TAG, "connectedcall: phonenum" +callinfo+" regid="+regid +" callNo="+callno);

    	callid = callno;
    	if(outcall.curActivity != null)
	    	outcall.curActivity.startChron();
    
    }
    
    /**
     * Busy and invalid-number events both stop the audio threads and clear callid without touching
     * any screen.
     */
    private static void onBusyCall(int callno)
    {
    	Log.i(TAG, "busycall: callNo="+callno);
    	StopAudioDevice();
    	
    	callid = -1;
    }
    
    private static void onInvalidNumberCall(int callNo)
    {	
    	Log.v(TAG, "onInvalidNumber, callid="+callNo);
    	StopAudioDevice();
    	
    	callid = -1;
    }
    
    /**
     * Forwards a voicemail notice to ObdefenVMService. The status and expiry arguments travel
     * under the extra keys "uri" and "username".
     */
    private static void onVMNotification(int regid, String status, int num, String expiry)
    {
    	Log.v(TAG, "general: onVMNotification() called.");
    	Log.v(TAG, "general: regid="+regid+",uri="+status+",num="+num+",username="+expiry);
    	Intent it = new Intent();
    	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	it.putExtra("regid", regid);
    	it.putExtra("uri", status);
    	it.putExtra("num", num);
    	it.putExtra("username", expiry);
    	it.setClass(StartService.context, ObdefenVMService.class);
    	StartService.context.startService(it);
    }

    /**
     * Stops audio first. It closes the outcall screen if one is showing; otherwise it closes the
     * incall screen, but only while callid is still set.
     */
    private static void onHangupCall(int callno)
    {	
    	Log.v(TAG, "onhangupcall, callid="+callid+" callNo ="+callno);
        //when remote hangup, finish outcall activity
        //when local hangup, finish activity directly
        StopAudioDevice();

    	if(outcall.curActivity != null)
    	{
	    	outcall.curActivity.finish();
	    	Log.v(TAG, "------end   outcall-------");
    	}
    	else
    	{
    		if (incall.incallcurActivity != null)
    		{
    			if ( callid != -1)
    				incall.incallcurActivity.finish();
    		}
    	}
    	callid = -1;
    }

    private static void onDisableStunServer()
    {
    	Log.v(TAG, "onDisableStunServer()");
        StartService.disablestun();

        Log.v(TAG, "on disable stun server");
        return;
    }
    
    /**
     * Stops any running recorder, then starts a fresh RecordRun on a new thread. StartPlay does
     * the same with PlayRun.
     */
    private static void StartRecord()
    {
    	Log.v(TAG, "StartRecord");
    	if(record != null)
    		record.stopRecord();
    	record = new RecordRun();
    	Thread re = new Thread(record);
    	re.start();
    }
  
    private static void StopRecord()
    {
    	Log.v(TAG, "StopRecord");
    	if(record != null)
        	record.stopRecord();
    	record = null;
    }
    
    private static void StartPlay()
    {
    	Log.v(TAG, "StartPlay");
    	if(play != null)
    		play.stopPlay();
    	play = new PlayRun();
    	Thread pl = new Thread(play);
    	pl.start();
    }
   
    private static void StopPlay()
    {
    	Log.v(TAG, "StopPlay");
    	if(play != null)
    		play.stopPlay();
    	play = null;
    }
    

    /**
     * Sets the audio mode for callmode, then starts playback and recording. With callmode
     * MODE_NORMAL and noincallmode set, the mode goes to IN_CALL and then back to NORMAL. With no
     * application context, neither the mode changes nor the threads start.
     */
    private static void StartAudioDevice()
    {
    	Log.v(TAG, "StartAudioDevice()");
    	Context context = WizardActivity.appContext;
    	if(context != null){
    		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        	if (callmode == AudioManager.MODE_NORMAL)
        	{
        		am.setMode(AudioManager.MODE_IN_CALL);

        		if(noincallmode)
        		{
        			am.setMode(AudioManager.MODE_NORMAL);
        		}
        	}
        	if (callmode == AudioManager.MODE_RINGTONE)
        		am.setMode(AudioManager.MODE_IN_CALL);
        	if (callmode == AudioManager.MODE_IN_CALL)
        	{
        		am.setMode(AudioManager.MODE_NORMAL);
        	}
        	StartPlay();
            StartRecord();
    	}
    }
    
    /**
     * Stops both threads even without a context. The IN_CALL then NORMAL pair leaves the manager
     * in MODE_NORMAL.
     */
    private static void StopAudioDevice()
    {
    	Log.v(TAG, "StopAudioDevice()");
    	
        StopPlay();
        StopRecord();
        Context context = WizardActivity.appContext;
        if(context != null){
        	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        	am.setMode(AudioManager.MODE_IN_CALL);
        	am.setMode(AudioManager.MODE_NORMAL);
        }
    }
   
    //call this interface to make a call.
    private static String aphonenum;
    
    /**
     * Builds a SIP URI from the number, has handleAction place the call, then logs an outgoing
     * history row. It returns the callid set by makecall, or -1 when building the URI throws.
     */
    public synchronized int MakeCall(int rid, String phoneNo)
    {	
    	Log.v(TAG, "MakeCall() rid="+rid +",phoneNo="+phoneNo);	

    	Context context = StartService.context;
    	phoneNo = phoneNo.trim();
    	

    	// The contact name and photo are handed to the outcall screen through its static fields
    	// before the call is placed.
    	String display = ObdefenUtils.getInstance().getContactNameFromNumber(context, phoneNo);
    	outcall.displayname = display;
    	Bitmap profile = ObdefenUtils.getInstance().getContactPhotoFromName(context.getContentResolver(), display);
    	outcall.headimage = profile;
    	Log.v(TAG, "MakeCall()-----------------------");
    	
    	CallType = true;
    	
    	try
    	{
    		// A number without "@" is sent through the first registered account's domain; anything
    		// else is treated as a direct SIP address.
    		if( !phoneNo.contains("@") )
        	{
    			Account account = StartService.getFirstRegisteredAccount();
    			int prefix_cb = account.prefix;
    			Log.v("test","******"+prefix_cb);
    			String prefixtext = account.prefixtext;
    			String serveraddr = account.domain;
    			
    			StartService.SipSetting sip_settings_t = StartService.Get();
    			
    			// With no prefix text and prefix index 0 on the account, the global settings
    			// apply: remove_prefix is stripped, a leading "+" is replaced with
    			// prefix_spinner[prefix2], and the settings' prefix is used.
    			if(prefixtext.equals("") && prefix_cb == 0)
    			{
            		if(phoneNo.startsWith(sip_settings_t.remove_prefix))
            			phoneNo = phoneNo.substring(sip_settings_t.remove_prefix.length());
    				if (phoneNo.startsWith("+"))
	            		phoneNo = phoneNo.replaceFirst("\\+", StartService.prefix_spinner[sip_settings_t.prefix2]);
            		prefixtext = sip_settings_t.prefix;
    			}
    			else
    			{
    				// Otherwise every "+" in the number, not only the first, is replaced with the
    				// account's prefix_spinner entry.
    				phoneNo = phoneNo.replace("+",StartService.prefix_spinner[prefix_cb]);
    			}
    			
        		outcall.outcallnumber = prefixtext + phoneNo;
    			// For example, prefix text "9", number "5551234" and domain "host" give
    			// "sip:95551234@host".
    			String strsip = "sip:" + prefixtext + phoneNo + "@" + serveraddr;	
    			    			
    			Log.v(TAG, strsip);
    			
    			Log.v(TAG, "---------------MakeCall()------------------");
    			// All request fields must be set before action, because handleAction() reads them
    			// as soon as it sees the action.
    			aphonenum = strsip;
    			regid = rid;
    			action = PHONE_ACTION_CALL;
    			staticNotify();
    			staticWait();

        	}
        	else
        	{
        		Log.v(TAG, "ip address");

        		outcall.outcallnumber = phoneNo;
        		String strsip = "";
        		
        		String[] ret = null;
        		// For "sip:alice@host:5060", split with limit 4 and the first three parts rejoined
        		// give "sip:alice@host:5060". Without the scheme, "alice@host:5060" becomes
        		// "sip:alice@host:5060". A missing port stays missing.
        		if (phoneNo.contains("sip:"))
        		{
        			ret = phoneNo.split(":", 4);
        			strsip = ret[0] + ":" + ret[1] + (ret.length > 2 ? ":" + ret[2] : "");
        		}
        		else
        		{
        			ret = phoneNo.split(":", 3);
        			strsip = "sip:" + ret[0] + (ret.length > 1 ? ":" + ret[1] : "");
        		}
        		
    			Log.v(TAG, strsip);

    			Log.v(TAG, "---------------MakeCall()------------------");
    			aphonenum = strsip;
    			regid = rid;
    			action = PHONE_ACTION_CALL;

    			staticNotify();
    			staticWait();
        	}
    	
    	}
    	catch(Exception e)
    	{
    		// A failure while building the URI is printed, and no call and no history row follow.
    		e.printStackTrace();
    		return -1;
    	}

		CallHistoryDBManager callHistoryManager = null;
		
    	callHistoryManager = new CallHistoryDBManager(context);
    	callHistoryManager.open();
    	// The row uses the number as rewritten above, so a stripped or replaced prefix shows in
    	// history.
    	callHistoryManager.insert(display, phoneNo, "2", "no", "00:00", ""+(new Date()).getTime(), 0);
    	callHistoryManager.close();

    	return callid;
    }
    
    /**
     * Answering sets callid so handleAction answers that call. Declining posts a plain hangup,
     * with no history update, unlike HangUp.
     */
    public synchronized void AnswerCall(int callNo, boolean answer)
    {
    	Log.v(TAG, "AnswerCall() callNo="+callNo +",status="+answer);    	
    	if(answer)
    	{
    		callid = callNo;
    		action = PHONE_ACTION_ANSWER;
    		staticNotify();
    		staticWait();
    	}
    	else
    	{
    		action = PHONE_ACTION_HANGUP;
    		staticNotify();
    		staticWait();
    	}
    }
    
    //interface to hold current active call
    public synchronized void HoldCurrentCall()
    {
    	Log.v(TAG, "HoldCurrentCall(*)");

    	// The flag changes before the native request is served, whatever its outcome.
    	isHold = true;
    	
    	action = PHONE_ACTION_HOLD;
		staticNotify();
		staticWait();
    }
    
    public synchronized void UnHoldCurrentCall()
    {
    	Log.v(TAG, "UnHoldCurrentCall(*)");
    	
    	isHold = false;

    	action = PHONE_ACTION_UNHOLD;
		staticNotify();
		staticWait();
    }


	/**
	call hangup
	updates the call history for the current call, then hangs it up
	*/
    public synchronized void HangUp()
    {
    	Log.v(TAG, "HangUp(*)");
    	Context context = StartService.context;
    	// History is updated only while a call id is set. The duration comes from the outcall
    	// chronometer text for both incoming and outgoing calls.
    	if(CallType){
    		Log.v(TAG, "call_id"+callid);
    		if(callid != -1){
    			String answer = "yes";
    			CallHistoryDBManager callHistoryManager = new CallHistoryDBManager(context);
    	    	callHistoryManager.open();
    	        callHistoryManager.updateTitle(null, null, "2", answer, outcall.mChronometer.getText().toString(),""+(new Date()).getTime());
    	        callHistoryManager.close();
    		}
    	}else{
    		if(callid != -1)
    		{
	    		CallHistoryDBManager callHistoryManager = new CallHistoryDBManager(context);
	        	callHistoryManager.open();
	            callHistoryManager.updateTitle(null, null, "1", "yes", outcall.mChronometer.getText().toString(),""+(new Date()).getTime());
	            callHistoryManager.close();
    		}
    	}
        action = PHONE_ACTION_HANGUP;
		staticNotify();
		staticWait();
    }
    
    //send dtmf to current active call
    public synchronized void SendDtmf(String dtmf)
    {
    	Log.v(TAG, "SendDtmf(*)");
    	
    	// The digits are sent to the current callid when handleAction serves the request.
    	dtmfkey = dtmf;
    	action = PHONE_ACTION_DTMF;
    	
		staticNotify();
		staticWait();
    }
    
    //transfer current active call to a peer
    public synchronized void TransferCall(String num)
    {
    	Log.v(TAG, "TransferCall(*)");
    	// The target is passed to the native transfer unchanged, without the URI building that
    	// MakeCall does.
    	aphonenum = num;
    	  	
    	action = PHONE_ACTION_TRANSFER;
		staticNotify();
		staticWait();
    }
    
    public synchronized void SetStunServer(String stun)
    {
    	Log.v(TAG, "SetStunServer(*)");
    	l_stun = stun;

    	action = PHONE_ACTION_STUN;
		staticNotify();
		staticWait();
    }
    
    public synchronized void CallUnregister(int aid)
    {
    	Log.v(TAG, "CallUnregister(*) aid =" + aid);
    	
    	// The account id goes through the shared regid, so it also becomes the regid that later
    	// calls use.
    	regid = aid;
    	action = PHONE_ACTION_UNREGISTER;
		staticNotify();
		staticWait();
    }
    
    /**
     * Not synchronized. handleAction() calls it while the requester holds the monitor. A null or
     * empty auth falls back to user as the authentication name.
     */
    public int CallRegister(String host, String user, String display, String auth, String pass, String realm, String proxy, int timeout, int allow_contact_rewrte)
    {
    	//register result
    	int l_regid = 0;
    	Log.v(TAG, "host="+host);
    	Log.v(TAG, "authuser = " + ((auth!= null && auth.length()!=0)?auth:user));
    	
    	//result regid
    	l_regid = callregister(host, user, display, (auth!= null && auth.length()!=0)?auth:user, pass, realm, proxy, timeout, allow_contact_rewrte);
		
        Log.v(TAG, "CallRegister, l_regid = " + l_regid);
        return l_regid;
  }
        
      public synchronized int RestartSipStack()
      {
    	  Log.v(TAG, "RestartSipStack()");
    	  
    	  //restart result, set by handleAction()
    	  int ret = -1;
    	  
    	  // Cleared first, so a value from an earlier restart cannot be returned if this one sets
    	  // nothing.
    	  actionret = 0;
    	  action = PHONE_ACTION_RESTART_SIP;
		  staticNotify();
		  staticWait();
		  
		  ret = actionret;
    	  return ret;
      }

      public synchronized void SetCodecs(int[] l_codecs_t, int csize)
      {
    	  Log.v(TAG, "SetCodecs() csize="+csize +",length="+l_codecs_t.length);
    	  // The first element equal to 1 chooses the order: for example [0,1,0] gives {1,6,4}, and
    	  // no flag set gives {1,6,4} too. Elements after a 1 are not read, but reaching index 2
    	  // needs at least three elements.
    	  if(l_codecs_t[0] == 1) {
    		  l_codecs = new int[] {6, 1, 4};
    	  } else if(l_codecs_t[1] == 1) {
    		  l_codecs = new int[] {1, 6, 4};
		  } else if(l_codecs_t[2] == 1) {
			  l_codecs = new int[] {4, 1, 6};
		  } else{
			  l_codecs = new int[] {1, 6, 4};
		  }

		  for(int i=0; i<l_codecs.length; i++)
		  {
			  Log.e("mygeneral", "["+i+"]="+l_codecs[i]);
		  }

		  // Fixed to the length of the array built above; csize is only logged.
		  l_size = 3;
		  
		  action = PHONE_ACTION_CODECS;
    	  staticNotify();
    	  staticWait();
      }

      public synchronized int CallRegisterSync(String host, String user, String display, String auth, String pass, String realm, String proxy, int timeout, int allow_contact_rewrite)
      {
    	  Log.v(TAG, "CallRegisterSync()");
    	  
    	  // Set to -1 before the request, so the returned value is the one handleAction stored
    	  // from CallRegister.
    	  regid = -1;
    	  //save parameters
    	  l_host = host;
    	  l_user = user;
    	  l_display = display;
    	  l_auth = auth;
    	  l_pass = pass;
    	  l_realm = realm;
    	  l_proxy = proxy;
    	  l_timeout = timeout;
    	  l_allow_contact_rewrite = allow_contact_rewrite;

    	  //Notify handleAction to handle PJSIP call register
    	  action = PHONE_ACTION_REGISTER;
    	  staticNotify();
    	  staticWait();
    	  
    	  return regid;
      }
     
      public synchronized void SetLogSync(int logstate)
      {
    	  Log.v(TAG, "SetLogSync()");
    	  //save parameters
    	  l_logstate = logstate;
    	  action = PHONE_ACTION_LOGSET;
    	  
    	  //Notify handleAction to handle SetLog
    	  staticNotify();
    	  staticWait();
      }
      
      /**
       * Unlike SetLogSync, this calls the native function on the caller's thread, without going
       * through handleAction.
       */
      public void SetLog(int logstate)
      {
    	  enablelog(logstate);
      }

/**
 * Runs forever on the thread that calls it. Each pass waits for a posted action, serves it,
 * clears it, and wakes the waiting requester.
 */
public void  handleAction()
{
	Log.v(TAG, "handleAction()");
    // loop
    while(true)
    {
    	// Waits until a request method has set its fields and its action.
    	synchronized (general.class) {
    		while (action == PHONE_ACTION_NONE)
    			try { general.class.wait(); } catch (InterruptedException e) {}
    	}
    	                    
		Log.i(TAG, "action in handleAction="+action);
        // action is read after the monitor is released. The requester keeps waiting until action
        // is cleared below, so the fields it stored do not change meanwhile.
        switch (action)
        {
        case PHONE_ACTION_REGISTER:
    		regid = CallRegister(l_host, l_user, l_display, l_auth, l_pass, l_realm, l_proxy, l_timeout, l_allow_contact_rewrite);
        	break;
        	
        case PHONE_ACTION_UNREGISTER:
        	    callunregister(regid);
              break;
              
        case PHONE_ACTION_CALL:
                {
              	 // Audio starts right after makecall, whatever id it returned.
              	 callid = makecall(regid, aphonenum);
              	 StartAudioDevice();
              	 Log.v(TAG, "Make call return callid="+callid);
                }
             break;
               
        case PHONE_ACTION_ANSWER:
        	       answercall(callid, true);
        		    StartAudioDevice();
                break;
                
        case PHONE_ACTION_HANGUP:
                {
              	 	// The audio threads stop before the native hangup, and callid is cleared
              	 	// whether or not a call was active.
              	 	StopAudioDevice();
        			hangupcall();
        			Log.v(TAG, " hangup  callid="+callid);
                    callid = -1;                	
                }
                 break;
                 
        case PHONE_ACTION_HOLD:
              	 holdcall();
        	      	break; 
 
        case PHONE_ACTION_UNHOLD:                
              	 unholdcall();
                  break;               
                  
        case PHONE_ACTION_TRANSFER:
              	  transfercall(aphonenum, callid);
          	      break;
          	      
        case PHONE_ACTION_STUN:
        		setstunserver(l_stun);
        	      break;
        	      
        case PHONE_ACTION_DTMF:
        	  senddtmf(callid, dtmfkey);
    		      break;
    		      
        case PHONE_ACTION_CODEC:
        	  setcodec(l_codec);
  	          break;
  	       
        case PHONE_ACTION_RESTART_SIP:
        	  actionret = callsystemrestart();
    		      break;
    		      
        case PHONE_ACTION_LOGSET:
      	      enablelog(l_logstate);
      	      break;
      	      

        case PHONE_ACTION_CODECS:
    	      setcodecs(l_codecs, l_size);
  	          break;
        }
        // Cleared before notifying, so the requester's wait ends and the next pass waits for a
        // new request.
        action = PHONE_ACTION_NONE;
        staticNotify();
  }
}
}
