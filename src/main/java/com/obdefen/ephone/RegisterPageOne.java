/*
 * Runs the first registration step: it collects an e-mail, user name, phone number and country,
 * checks that none is empty, and sends them to the server on a worker thread. Worker threads
 * report back through uiHandler with three codes: 0 opens the country picker, 1 moves on to
 * RegisterPageTwo, and 2 shows errorMessage. The country lists are static and shared, and
 * releaseSource empties them before the activity leaves, either forward on success or back to
 * Login. The picked position indexes both lists, so countryKeys and countryValues must hold
 * entries in the same order.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdefen.ephone.controller.ObdefenSpinner;
import com.obdefen.ephone.controller.SpinnerAdapter;
import com.obdefen.ephone.util.ObdefenUtils;
import com.obdefen.ephone.util.RegisterUtils;

import java.util.List;

/***
 * RegisterPageOne class to do the first step of the registration
 * 
 */
public class RegisterPageOne extends Activity implements View.OnClickListener
{
	private EditText registerEmail ;
	private EditText registerUsername ;
	private EditText registerCellphone ;
	private ObdefenSpinner countrySp ;
	private Button registerBtn ;
	private TextView countrySpTxt ;
	/**
	 * Position picked in the country dialog, later used to read countryKeys. It starts at 0, an
	 * unselectable entry, but validation checks the shown text, which stays empty until a real
	 * pick.
	 */
	private int selectIndex = 0 ;
	private ProgressDialog progress ;
	/**
	 * Static, so the lists outlive this activity until releaseSource clears them. Index i here
	 * must match index i of countryValues.
	 */
	public static List<String> countryKeys = null ;
	public static List<String> countryValues = null ;
	/**
	 * Shown by message 2; within this class it is only ever cleared.
	 */
	public static String errorMessage = null ;


	/**
	 * Built on the main thread with the activity, so handleMessage runs on the UI thread even when
	 * a worker thread sends the message.
	 */
	private final Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					AlertDialog.Builder adBuilder = new AlertDialog.Builder(
							RegisterPageOne.this);
					adBuilder.setCancelable(true);
					// The adapter lists countryValues, so which is a position in that list.
					SpinnerAdapter sa = new SpinnerAdapter(RegisterPageOne.this,
							countryValues);
					adBuilder.setAdapter(sa, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Entries 0 and 3 are not selectable countries.
							if (which == 3 || which == 0) {
								ObdefenUtils.getInstance().showWindowDialog(RegisterPageOne.this, 
										getString(R.string.attention),
										"Please select a country!", "OK");
								// Clearing the text makes souldSendFlag reject the country even
								// though selectIndex still changes.
								countrySpTxt.setText("");
								selectIndex = which;
							} else {
								countrySpTxt.setText(countryValues.get(which));
								selectIndex = which;
							}
						}
					});
					AlertDialog ad = adBuilder.create();
					ad.show();
				} catch (Exception e) {
				}
				break;
			case 1:
				try {
					// Success path: drop the cached lists before handing over to the next page and
					// finishing this one.
					releaseSource();
					Intent intent = new Intent(RegisterPageOne.this, RegisterPageTwo.class);
					RegisterPageOne.this.startActivity(intent);
					RegisterPageOne.this.finish();
				} catch (Exception e) {
				}
				break;
			case 2:
				try{
					// Failure path of the submit thread: shows errorMessage as it stands when the
					// message is handled.
					ObdefenUtils.getInstance().showWindowDialog(RegisterPageOne.this, 
							getString(R.string.attention),
							errorMessage, "Close");
				}catch (Exception e) {
				}
				break ;
			default:
				break;
			}
		}
	};
	/**
	 * Sets up the views and their listeners.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_page_one);
		// Keeps the soft keyboard closed when the page first opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) ;
		registerEmail = (EditText) this.findViewById(R.id.register_email_et);
		registerUsername = (EditText) this.findViewById(R.id.register_username_et);
		registerCellphone = (EditText) this.findViewById(R.id.register_cellphone_et);
		countrySp = (ObdefenSpinner) this.findViewById(R.id.register_country_sp);
		countrySpTxt = (TextView) countrySp.findViewById(R.id.spinner_tv);
		registerBtn = (Button) this.findViewById(R.id.register_next_btn);
		// The three editor listeners chain the fields: Next on e-mail moves to user name, Next on
		// user name moves to phone, and Done on phone submits the form.
		TextView.OnEditorActionListener oeal = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					registerUsername.requestFocus();
					return true;
				}
				return false;
			}
		};
		registerEmail.setOnEditorActionListener(oeal);
		TextView.OnEditorActionListener oeal1 = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					registerCellphone.requestFocus();
					return true;
				}
				return false;
			}
		};
		registerUsername.setOnEditorActionListener(oeal1);
		TextView.OnEditorActionListener oeal2 = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendRegisterAction();
					return true;
				}
				return false;
			}
		};
		registerCellphone.setOnEditorActionListener(oeal2);
		registerBtn.setOnClickListener(this);
		countrySp.setOnClickListener(this) ;
	}
	
	/**
	 * This function will do when the register button be put,
	 * it will determine which button be clicked,then do the responding action.
	 */
	@Override
	public void onClick(View v) 
	{
		// Without a network, neither the submit button nor the country picker does anything beyond
		// the warning dialog.
		if(!ObdefenUtils.getInstance().isNetworkAvailable(this)){
			ObdefenUtils.getInstance().showWindowDialog(this, getString(R.string.attention), getString(R.string.warning), "Close");
			return  ;
		}
		switch (v.getId()) 
		{
			case R.id.register_next_btn:
				try
				{
					sendRegisterAction() ;
				} 
				catch (Exception e) { }
				break  ;
			case R.id.register_country_sp:
				try
				{
					// If no countries are cached, the picker waits for a background call behind a
					// progress dialog. Otherwise it opens at once.
					if(countryValues == null || countryValues.size() == 0)
					{
						progress = ProgressDialog.show(this, null, "wait...") ;
						Thread getcountrydata = new Thread(new Runnable() 
						{
							@Override
							public void run() 
							{
								RegisterUtils.newInstance().initHttpClientAndSessionId() ;
								// The picker is asked for after the call returns, then the
								// progress dialog is closed.
								uiHandler.sendEmptyMessage(0) ;
								if(progress != null)
								{
									progress.dismiss() ;
								}
							}
						}) ;
						getcountrydata.start() ;
					}
					else
					{
						uiHandler.sendEmptyMessage(0);
					}
				} 
				catch (Exception e) { }
				break ;
			default:
				break;
		}
	}
	/**
	 * This function will send register data to the remote server,
	 * need user enter the e-mail, user name, phone number and country
	 */
	private void sendRegisterAction()
	{
		// Repeated here because Done on the phone keyboard reaches this method without going
		// through onClick.
		if(!ObdefenUtils.getInstance().isNetworkAvailable(this))
		{
			ObdefenUtils.getInstance().showWindowDialog(this, getString(R.string.attention), getString(R.string.warning), "Close") ;
			return  ;
		}
		// Validation shows its own dialog on failure, so nothing further is started then.
		if(souldSendFlag())
		{
			progress = ProgressDialog.show(this, null, "wait...") ;
			Thread registerThread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					String email = registerEmail.getText().toString() ;
					String username = registerUsername.getText().toString() ;
					String cellphone  = registerCellphone.getText().toString() ;
					// Example: picking position 2 showed countryValues.get(2) and sends
					// countryKeys.get(2) as the country.
					String country = countryKeys.get(selectIndex) ;
					// True sends message 1 to move on, and false sends message 2 to show
					// errorMessage.
					boolean flag = RegisterUtils.newInstance().sendPageOneInfo(email, username, country, cellphone);
					if(flag)
					{
						uiHandler.sendEmptyMessage(1) ;
					}
					else
					{
						uiHandler.sendEmptyMessage(2) ;
					}
					if(progress != null)
					{
						progress.dismiss() ;
					}
				}
			});
			registerThread.start();
		}
	}
	/**
	 * This function will check the text enterd by user
	 * @return boolean   
	 */
	private boolean souldSendFlag()
	{
		// The checks run in the order e-mail, user name, phone, country. Only the first empty
		// field gets a dialog, and text made only of spaces passes because only length zero counts
		// as empty.
		boolean returnflag = false ;
		String email = registerEmail.getText().toString() ;
		String username = registerUsername.getText().toString() ;
		String cellphone  = registerCellphone.getText().toString() ;
		// The country is judged by the picker's shown text, not by selectIndex.
		String country = countrySpTxt.getText().toString() ;
		if(TextUtils.isEmpty(email))
		{
			String msg = "E-mail can not be null." ;
			ObdefenUtils.getInstance().showWindowDialog(this, getString(R.string.attention), msg, "Close") ;
		}
		else if(TextUtils.isEmpty(username))
		{
			String msg = "The user name can not be null.";
			ObdefenUtils.getInstance().showWindowDialog(this, getString(R.string.attention), msg, "Close") ;
		}
		else if(TextUtils.isEmpty(cellphone))
		{
			String msg = "The phone number can not be null.";
			ObdefenUtils.getInstance().showWindowDialog(this, getString(R.string.attention), msg, "Close") ;
		}
		else if(TextUtils.isEmpty(country))
		{
			String msg = "Country can not be null.";
			ObdefenUtils.getInstance().showWindowDialog(this, getString(R.string.attention), msg, "Close") ;
		}
		else
		{
			returnflag = true ;
		}
		return returnflag ;
	} 
	/**
	 * Clears the error message and the cached country lists.
	 */
	private void releaseSource()
	{
		// Called on both exits, success and Back, so a later visit fetches the country lists
		// again.
		errorMessage = null ;
		if(countryKeys != null)
		{
			countryKeys.clear() ;
			countryKeys = null ;
		}
		if(countryValues != null)
		{
			countryValues.clear() ;
			countryValues = null ;
		}
	}
	/**
	 * This function will do back pressed action.
	 */
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event)
	{
		// A repeat count of 0 keeps a held Back key from starting Login more than once. Back is
		// always consumed; other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			releaseSource() ;
			Intent intent = new Intent(RegisterPageOne.this,Login.class);
			// Tells Login it was reached from here with loadflag false.
			intent.putExtra("loadflag", false);
			RegisterPageOne.this.startActivity(intent);
			RegisterPageOne.this.finish() ;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event) ;
	}
	/**
	 * On resume, we unbind the service and cancel its notification.
	 */
	protected void onResume() 
	{
		// When StartService's bound flag is set, it clears the flag, cancels the notification with
		// this id and unbinds the shared connection through the application context.
		if (StartService.mIsBound)
		{
			StartService.mIsBound = false;
			AsipService.mNM.cancel(331079241);
			getApplicationContext().unbindService(StartService.mConnection);
		}
		super.onResume();
	}
}
