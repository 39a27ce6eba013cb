/*
 * Runs a two-page sign-in screen: the first page offers login or registration, and the second
 * takes credentials or a name or number for password recovery. Signing in runs
 * ContactsAsyncLoader, which does the following in order: fetches encrypted configuration with the
 * credentials, decrypts and applies it, and registers with the SIP server. It then waits for the
 * contact-preparation thread started in onCreate, sends contact verification XML on parallel
 * threads, and updates the database from each reply. Progress is paced with sleeps and shown in a
 * modal dialog. Worker threads report outcomes to uiHandler by message codes 0 to 3, and code 3
 * opens asip.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obdefen.bean.EntityBean;
import com.obdefen.ephone.controller.ObdefenViewFlipper;
import com.obdefen.ephone.util.ObdefenLog;
import com.obdefen.ephone.util.ObdefenUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Login Activity. 
 */
public class Login extends Activity implements View.OnClickListener{
	private final String TAG = "Login";
    private Button loginWizardBtn;
    private Button registerWizardBtn;
    private Button loginBtn;
    private Button findPasswordBtn;
    private EditText findPasswordTxt;
    private EditText loginUsernameTxt;
    private EditText loginPasswordTxt;
    private CheckBox hidePasswordCb;
	private ObdefenViewFlipper viewFlipper = null;
	private SharedPreferences cfgPreference = null;
	private SharedPreferences hidePref = null;
	private ProgressDialog dialog;
	private ProgressDialog progress;
	private String username;
	private String password;
	private boolean flag_3g = false;
	/**
	 * Read and cleared by uiHandler case 1 when password recovery fails; within this class, that
	 * clear is its only assignment.
	 */
	public static String errorMessage = null;
	private final String message = "We are now updating your contacts. Depending on the number of contacts in your address book, this can take a few minutes.";
	/**
	 * Counted once in onCreate and shown in every progress message; it is not recounted after
	 * contact preparation.
	 */
	private int contactCount = 0;
	private final int Scale = 100;
	/**
	 * Step counter from 1 to Scale; each step publishes offset/Scale*100, so with Scale 100 each
	 * step is one percent.
	 */
	private int offset = 1;
	private final int FLIP_0 = 0;
	private final int FLIP_1 = 1;
	/**
	 * Tracks the shown flipper page so the back key can return from page 1 to page 0 instead of
	 * leaving.
	 */
	private int currentPage = FLIP_0;
	/**
	 * Set by the contact-preparation thread, or at once when loading is skipped; volatile so the
	 * loader thread sees the write.
	 */
	private volatile boolean prepareFinish = false;
	/**
	 * Verification sends still outstanding; decremented on the main thread through verifyHandler
	 * and polled by doInBackground.
	 */
	private volatile int threadCount = 0;
	/**
	 * Created during activity construction, so it is bound to the main looper; posted database
	 * updates therefore run one at a time.
	 */
	private final Handler verifyHandler = new Handler();
	
    /**
     * Performs the whole sign-in sequence off the main thread, publishing percentages that
     * onProgressUpdate writes into the dialog.
     */
    class ContactsAsyncLoader extends AsyncTask<Void, Integer, Void>{
    	@Override
    	protected void onPreExecute() {
    		// Resets shared counters so a repeated sign-in attempt starts its progress again from
    		// 1 percent.
    		offset = 1;
    		threadCount = 0;
    		super.onPreExecute();
    	}

    	@Override
		protected Void doInBackground(Void... params) {
    		/*begin get config info */
    		String sipCfgInfo = getSipConfig();
    		// A null or empty configuration ends the task with message 2, which dismisses the
    		// dialog and shows the HTTP error tip.
    		if(sipCfgInfo == null || "".equals(sipCfgInfo)){
    			uiHandler.sendEmptyMessage(2);
    			return null;
    		}
    		
    		//random for next step
    		int ran = new Random().nextInt(10);
    		
    		// The random value from 0 to 9 shifts every stage boundary: with ran 4, the stages end
    		// at 4, 37, 49, 61, 73 and 85 percent. Each percent step sleeps 40 ms, and with ran 0
    		// the first loop publishes nothing.
    		setIntervalTime(100);
    		while(offset <= ran){
    			setIntervalTime(40);
    			// The float cast keeps the percent exact; integer division would give 0 for every
    			// step until offset reached Scale.
    			publishProgress((int) ((offset / (float) Scale) * 100));
    			offset++;
    		}
    		
    		/*begin decrypt the config info */
    		String sipInfo = DecryptSipInfo(sipCfgInfo);
    		while(offset <= ran+33){
    			setIntervalTime(40);
    			publishProgress((int) ((offset / (float) Scale) * 100));
    			offset++;
    		}
    		
    		/*begin analysis the info*/
    		analySipInfo(sipInfo);
    		while(offset <= ran+45){
    			setIntervalTime(40);
    			publishProgress((int) ((offset / (float) Scale) * 100));
    			offset++;
    		}
    		
    		// Runs on this background thread; registerToSipServer chooses between registering and
    		// unregistering from flag_3g and saved settings.
    		registerToSipServer();
    		while(offset <= ran+57){
    			setIntervalTime(40);
    			publishProgress((int) ((offset / (float) Scale) * 100));
    			offset++;
    		}
    		
    		//Get contacts
    		while(true){
    			// Polls every 100 ms so collectVerifyData runs only after prepareContactDBData has
    			// returned or loading was skipped.
    			if(prepareFinish){
    				break;
    			}
    			try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		
    		List <EntityBean> list = ObdefenUtils.getInstance().collectVerifyData(getApplicationContext());
    		while(offset <= ran+69){
    			setIntervalTime(40);
    			publishProgress((int) ((offset / (float) Scale) * 100));
    			offset++;
    		}
		
    		//Build xml
    		List <String> xmlData = ObdefenUtils.getInstance().buildVerifyXml(list);
    		while(offset <= ran+81){
    			setIntervalTime(40);
    			publishProgress((int) ((offset / (float) Scale) * 100));
    			offset++;
    		}
    		
    		// Copied to finals so the anonymous Runnables can capture them; the local password
    		// shadows the field, hence Login.this.
    		final String name = username;
    		final String password = Login.this.password;
    		
    		/*Multithreading*/
    		threadCount = xmlData.size();
   			for(int i=0; i<xmlData.size();i++){
   				final String xml = xmlData.get(i);
   				// One thread per XML chunk; each sends its chunk with the credentials and posts
   				// the reply to the main thread for the database update.
   				new Thread(new Runnable(){
					@Override
					public void run() {
						final String verifyResult = ObdefenUtils.getInstance().sendVerifyXml(xml, name, password);
						verifyHandler.post(new Runnable(){
							@Override
							public void run() {
								//Update DB
								ObdefenUtils.getInstance().updateDBByVerifyXML(verifyResult, getApplicationContext());
								// Removing this already-running Runnable only drops queued copies;
								// the decrement that follows is what releases the wait loop.
								verifyHandler.removeCallbacks(this);
								threadCount--;
							}
   						});
					}
   				}).start();
   			}
   			
   			/*Watting for finishing*/
   			while(true){
   				// Waits until every posted update has decremented threadCount before finishing the
   				// bar.
   				if(threadCount == 0){
   					break;
   				}
   				
   				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
   			}

    		// Completes the bar to 100 percent before message 3 closes the dialog and opens asip.
    		while(offset <= Scale){
    			setIntervalTime(40);
    			publishProgress((int) ((offset / (float) Scale) * 100));
    			offset++;
    		}
    		
    		uiHandler.sendEmptyMessage(3);
			return null;
		}
    	
    	@Override
		protected void onProgressUpdate(Integer... values) {
    		// Rebuilds the full text each time, since the spinner-style dialog shows progress only
    		// through its message.
    		dialog.setMessage("We are now updating your contacts. Depending on the number of contacts in your address book, this can take a few minutes.\n[ "+contactCount+" contacts " + values[0] + "% complete. ]");
		}
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Keeps the keyboard hidden until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        viewFlipper = (ObdefenViewFlipper) findViewById(R.id.vf_login);
        contactCount = ObdefenUtils.getInstance().getContactCount(getContentResolver());
        
        Intent intent = getIntent();
        // loginflag opens directly on the credential page; loadflag, which defaults to true,
        // decides whether contacts are prepared in the background.
        boolean reset_flag = intent.getBooleanExtra("loginflag", false);
        boolean load_flag = intent.getBooleanExtra("loadflag", true);
        if(reset_flag){
        	viewFlipper.setDisplayedChild(FLIP_1);
        }
        
        if(load_flag){
    		// When loading, prepareFinish becomes true only after prepareContactDBData returns;
    		// otherwise it is set at once, so sign-in never waits.
    		new Thread(new Runnable(){
				@Override
				public void run() {
					/*Load contacts*/
					ObdefenUtils.getInstance().prepareContactDBData(getApplicationContext());
					prepareFinish = true;
				}
    		}).start();
        }else{
        	prepareFinish = true;
        }

        // Receives isCfgObtain and the credentials once DecryptSipInfo runs.
        cfgPreference = getSharedPreferences("CfgCreateInFirstLuncher", Context.MODE_PRIVATE);
        
        // Makes registerToSipServer consult the network type and the allow3g4gcalls setting.
        flag_3g = getIntent().getBooleanExtra("flag_3g", false);
        
        loginWizardBtn = (Button) findViewById(R.id.login_wizard_btn);
        registerWizardBtn = (Button) findViewById(R.id.register_wizard_btn);
        loginBtn = (Button) findViewById(R.id.login_action_btn);
        findPasswordBtn = (Button) findViewById(R.id.findPassword_action_btn);
        loginWizardBtn.setOnClickListener(this);
        registerWizardBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        findPasswordBtn.setOnClickListener(this);
        loginUsernameTxt = (EditText) findViewById(R.id.login_username_et);
        loginPasswordTxt = (EditText) findViewById(R.id.login_password_et);
        findPasswordTxt = (EditText) findViewById(R.id.find_password_et);
        /*color*/
		loginUsernameTxt.setTextAppearance(this,android.R.style.TextAppearance);
		loginUsernameTxt.setTextColor(Color.BLACK);
		loginPasswordTxt.setTextAppearance(this,android.R.style.TextAppearance);
		loginPasswordTxt.setTextColor(Color.BLACK);
		findPasswordTxt.setTextAppearance(this,android.R.style.TextAppearance);
		findPasswordTxt.setTextColor(Color.BLACK);
	   // hide or visible password
		hidePasswordCb = (CheckBox)findViewById(R.id.hide_password_cb); 
		hidePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to hidden when the preference has never been written.
		boolean hideFlag = hidePref.getBoolean("hidepassword",true);
		if(hideFlag){
			invisiblePassword(loginPasswordTxt);
		}else{
			visiblePassword(loginPasswordTxt);
		} 
		// Each toggle applies the input type and persists the choice, so the next launch starts
		// the same way.
		hidePasswordCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					invisiblePassword(loginPasswordTxt);
					hidePref.edit().putBoolean("hidepassword", true).commit();
				}else{
					visiblePassword(loginPasswordTxt);
					hidePref.edit().putBoolean("hidepassword", false).commit();
				}
			}		
		});
		loginUsernameTxt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				boolean processed = false;
				// Next on the username field moves focus to the password field.
				if(actionId == EditorInfo.IME_ACTION_NEXT){
					loginPasswordTxt.requestFocus();
					processed  = true;
				}
				return processed;
			}
			
		});
		loginPasswordTxt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				boolean processed = false;
				// Done on the password field signs in exactly like the login button.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					bootSoftware();
					processed  = true;
				}
				return processed;
			}
		});
    }
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.register_wizard_btn:
				// Opens registration and finishes this activity, so back does not return here.
				Intent intent = new Intent(Login.this,RegisterPageOne.class);
				startActivity(intent);
				finish();
				break;
	
			case R.id.login_wizard_btn:
				viewFlipper.setDisplayedChild(FLIP_1);
				currentPage = FLIP_1;
				break;
			case R.id.login_action_btn:
				bootSoftware();
				break;
			case R.id.findPassword_action_btn:
				// Input is trimmed, so whitespace-only text counts as empty in findPassword.
				findPassword(findPasswordTxt.getText().toString().trim());
				break;
			default:
				break;
			}
	}

	private void visiblePassword(EditText text){
		// Only the cursor placement uses the parameter; the field whose type and colour change is
		// always loginPasswordTxt.
		loginPasswordTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		loginPasswordTxt.setTextAppearance(this,android.R.style.TextAppearance);
		text.setSelection(text.getText().length());
		loginPasswordTxt.setTextColor(Color.BLACK);
	}
	
	private void invisiblePassword(EditText text){
		// Appearance and black text are reapplied after the input type change, and the cursor is
		// moved to the end of the text.
		text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		text.setTextAppearance(this,android.R.style.TextAppearance);
		text.setSelection(text.getText().length());
		text.setTextColor(Color.BLACK);
	}
	
	private void findPassword(String input) {
		final String nameOrNumber = input;
		// Checks the network first, then requires non-empty input, and only then sends the request
		// on a worker thread.
		boolean isNetEnable = ObdefenUtils.getInstance().isNetworkAvailable(getApplicationContext());
		if(!isNetEnable) {
			//当无网络状态时弹出对话框
			String title = getString(R.string.attention);
			String message = getString(R.string.warning);
			ObdefenUtils.getInstance().showWindowDialog(Login.this, title, message, "Close");
			return;
		}
		if (nameOrNumber == null || "".equals(nameOrNumber)) {
			String title = getString(R.string.attention);
			String editreg = getString(R.string.editreg_tip);
			ObdefenUtils.getInstance().showWindowDialog(Login.this, title, editreg, "Continue");
			return;
		}
		// This dialog is dismissed from the worker thread after the result message has been
		// queued.
		progress = ProgressDialog.show(this, null, "wait...");
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Success maps to message 0, the email notice; failure maps to message 1, which
				// shows errorMessage.
				boolean flag = ObdefenUtils.getInstance().findPasswordPostReq(nameOrNumber);
				if(flag){
					uiHandler.sendEmptyMessage(0);
				}else{
					uiHandler.sendEmptyMessage(1);
				}
				if(progress != null){
					progress.dismiss();	
				}
			}
		}).start();
	}
		
	private void bootSoftware() {
		boolean isNetEnable = ObdefenUtils.getInstance().isNetworkAvailable(getApplicationContext());
		if(!isNetEnable) {
			String title = getString(R.string.attention);
			String message = getString(R.string.warning);
			ObdefenUtils.getInstance().showWindowDialog(Login.this, title, message, "Close");
		}else {
			boolean flag = true;
			// Stored in fields because getSipConfig and the verify threads read them later from
			// other threads.
			username = loginUsernameTxt.getText().toString();
			password = loginPasswordTxt.getText().toString();
			if(username == null || "".equals(username)
					|| password == null || "".equals(password)){
				flag = true;
			}else{
				flag = false;
			}
			// An empty username or password leaves flag true, so only a warning dialog appears and
			// no loader starts.
			if(flag){
				String title = getString(R.string.attention);
				String message = "Username or Pasword can not be null. Please input again.";
				ObdefenUtils.getInstance().showWindowDialog(Login.this, title, message, "Close");
			}else{
				// begin sign in
				dialog = createProgressDialog();
				dialog.show();
				
				new ContactsAsyncLoader().execute();
			}
		}
	}
	
	/**
	 * Create the progress bar
	 *  
	 * */
	private ProgressDialog createProgressDialog(){
		// Non-cancelable so it stays up throughout sign-in; only uiHandler cases 2 and 3 dismiss
		// it.
		ProgressDialog pDialog = new ProgressDialog(Login.this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setTitle("Attention");
		pDialog.setMessage(message+"\n[ "+contactCount+" contacts 0% complete. ]");
		pDialog.setIcon(R.drawable.dialog_icon);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		return pDialog;
	}
	
	/**
	 * Set the interval time
	 * 
	 * */
	private void setIntervalTime(long time){
		try {
			// Interruption is logged and swallowed, so the caller simply continues early.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Login to the server with the entered username and password,
	 * get the configure info from response
	 * 
	 * @return Configure info, or null if the request failed
	 * */
	private String getSipConfig(){
		String result = null;
    	String url = "https://appcfg.example/dms/ePhoneMobileActivate";
		String userAgent = StartService.USER_AGENT;
		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("deviceId", StartService.UDID);
		String name = username;
		String psd = password;
		try{
			// Sends an HTTPS GET authenticated with the current credentials and device id; any
			// exception is logged and leaves result null, which doInBackground treats as failure.
			result = ObdefenUtils.getInstance().sendAndroidHttpsGet(url, userAgent, name, psd, mapParams, "UTF-8"); // Get ciphertext of configure
			ObdefenLog.v(TAG, " :Request configure info response: " + result);
		}catch(Exception e){
			ObdefenLog.e(TAG," :Request configure info with username and password error:"+e.toString());
		}
		return result;
	}
	
	/**
	 * Decrypt the configure info
	 * @param secretText:ciphertext
	 * @return plaintext
	 * */
	private String DecryptSipInfo(String secretText){
	   	// Preferences are written before decryption, so they are stored whatever the decryption
	   	// returns.
	   	cfgPreference.edit().putBoolean("isCfgObtain", true).commit();
	   	cfgPreference.edit().putString("username",username).commit();
	   	cfgPreference.edit().putString("password",password).commit();

		// A fixed key string is turned into the 3DES key used to decrypt the configuration.
		byte[] psk = ObdefenUtils.getInstance().build3DesKey("<3DES_KEY_PLACEHOLDER>");
		String cfgResult = ObdefenUtils.getInstance().getConfigureFileContent(secretText, psk);
		return cfgResult;
	}
	
	/**
	 * Analysis the configure info
	 *
	 * @param sipInfo:Plaintext
	 **/
	private void analySipInfo(String sipInfo){
		ObdefenUtils.getInstance().analyConfigure(getApplicationContext(), sipInfo);
	}
	
	/**
	 * Register to the SIP server.
	 * 
	 * */
	private void registerToSipServer(){
		// Without flag_3g, it always registers. With it, it unregisters when getNetWorkType
		// returns 1 and allow3g4gcalls is 0, and otherwise registers; for example, type 1 with the
		// default of 1 still registers.
		if(!flag_3g){
			ObdefenUtils.getInstance().registerToObdefenServer(getApplicationContext());
		}else{
			SharedPreferences preferences = getSharedPreferences("sipsetting", MODE_PRIVATE);
			int allow3g4gcalls = preferences.getInt("allow3g4gcalls", 1);
			int netType = ObdefenUtils.getInstance().getNetWorkType(Login.this);
			if((netType == 1) && allow3g4gcalls == 0){
				ObdefenLog.v("general","3g or 4g can not be allowed to use. incoming calls can not be received.");
				ObdefenUtils.getInstance().unRegisterToObdefenServer(Login.this);
			}else{
				ObdefenUtils.getInstance().registerToObdefenServer(Login.this);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press on page 1 is intercepted and consumed; everything
		// else gets the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && currentPage == FLIP_1){
			viewFlipper.setDisplayedChild(FLIP_0);
			currentPage = FLIP_0;
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Handle the message from thread.
	 */
	private final Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String title;
			String message;
			Intent intent;
			// Codes: 0 means recovery was sent, 1 means recovery failed, 2 means the configuration
			// fetch failed, and 3 means sign-in is complete.
			switch (msg.what) {
				case 0:
					//Tip message
					ObdefenUtils.getInstance().showWindowDialog(Login.this, null, "Your username and password have been sent to your email address", "Close");
					break;
				case 1:
					// Reads and then clears errorMessage, so a stale text is not shown on a later
					// failure.
					String errorString = errorMessage;
					errorMessage = null;
					ObdefenUtils.getInstance().showWindowDialog(Login.this, null, errorString, "Close");
					break;
				case 2:
					//close progress bar
					if(dialog != null) dialog.dismiss();
					title = getString(R.string.attention);
					message = getString(R.string.httprequesttip);
					ObdefenUtils.getInstance().showWindowDialog(Login.this, title, message, "Close");
					break;
				case 3:
					if(dialog != null) dialog.dismiss();
					// Opens asip with firstStart set to true and finishes this activity, removing
					// it from the back stack.
					intent = new Intent(Login.this, asip.class);
					intent.putExtra("firstStart", true);
					startActivity(intent);
					finish();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onResume() {
		// If StartService left a bound connection, it clears the flag, cancels that notification
		// and unbinds; the IllegalArgumentException thrown when unbinding an unbound connection is
		// caught.
		if(StartService.mIsBound){
			StartService.mIsBound = false;
			AsipService.mNM.cancel(331079241);
			try {
				unbindService(StartService.mConnection);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		super.onResume();
	}
}
