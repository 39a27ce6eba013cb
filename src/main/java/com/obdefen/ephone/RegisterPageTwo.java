/*
 * Second registration screen: the user picks a country, a province and a city, is offered a phone
 * number for that city, and then confirms it. Clicks run on the UI thread; network lookups through
 * RegisterUtils run on new threads, which post numbered messages to uiHandler so that dialogs and
 * views are only touched on the main thread. Results come back through the public static fields,
 * which are read after each RegisterUtils call returns. The button text "Next" or "Start" records
 * whether a number has been offered yet, and releaseSource resets all shared static state before
 * the screen is left.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdefen.ephone.controller.ObdefenSpinner;
import com.obdefen.ephone.controller.SpinnerAdapter;
import com.obdefen.ephone.util.ObdefenLog;
import com.obdefen.ephone.util.ObdefenUtils;
import com.obdefen.ephone.util.RegisterUtils;

import java.util.ArrayList;
import java.util.List;

public class RegisterPageTwo extends Activity implements View.OnClickListener {

	private TextView sipNumber, sipNumberTips, countrySpTxt, provinceSpTxt, citySpTxt;
	private CheckBox agreeCb;
	private Button nextBtn;
	private ObdefenSpinner countrySp, provinceSp, citySp;
	/**
	 * Parallel lists: the key at index i belongs to the display value at index i, so a position
	 * picked in a dialog over the values is used to look up the key.
	 */
	public static List<String> provinceKeys = null;
	public static List<String> provinceValues = null;
	public static List<String> cityKeys = null;
	public static List<String> cityValues = null;
	/**
	 * Key and display text of the number offered for the chosen city; a null or empty value means
	 * no number was available.
	 */
	public static String pstnKey = null;
	public static String pstnValue = null;
	public static String sipCustomerId = null;
	public static String sipUsername = null;
	public static String sipEphoneNum = null;
	public static String sipEMail = null;
	/**
	 * Text shown by message 5 when confirming the chosen number fails.
	 */
	public static String errorMessage = null;
	private ProgressDialog progress;
	/**
	 * Positions picked in the selection dialogs; -1 means nothing is chosen yet, and for the
	 * country 0 is Canada and 1 is USA.
	 */
	private int countrySelectIndex = -1;
	private int provinceSelectIndex = -1;
	private int citySelectIndex = -1;
	/**
	 * Ids sent to RegisterUtils, set just before each background lookup that needs them.
	 */
	private String countryId = null;
	private String provinceId = null;
	private String cityId = null;

	/**
	 * Runs on the main thread. Messages 0 to 2 open the country, province and city pickers, 3
	 * shows the offered number, 4 goes to Login after success, and 5 reports a failed
	 * confirmation. Each case catches and ignores every exception, so a failure leaves the screen
	 * as it was.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					// The country list is fixed; only the first two entries map to a country key,
					// so picking "Other" shows a notice and clears every selection instead of
					// storing an index.
					List<String> data = new ArrayList<String>();
					data.add("Canada");
					data.add("USA");
					data.add("Other");
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterPageTwo.this);
					builder.setCancelable(true);
					SpinnerAdapter adapter = new SpinnerAdapter(RegisterPageTwo.this, data);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (which == 2) {
								final String message = "You can use ePhone from anywhere in the world for FREE, however we only assign US & Canadian phone numbers.";
								final String operator = "Continue";
								ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this, null, message,
										operator);
								countrySpTxt.setText("");
								provinceSpTxt.setText("");
								citySpTxt.setText("");
							} else {
								// A new country invalidates the province and city below it, so
								// both texts are cleared and both indexes reset to -1.
								countrySpTxt.setText(data.get(which));
								countrySelectIndex = which;
								provinceSpTxt.setText("");
								citySpTxt.setText("");
								provinceSelectIndex = -1;
								citySelectIndex = -1;
							}
						}
					});
					builder.create().show();
				} catch (Exception e) {
				}
				break;
			case 1:
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterPageTwo.this);
					builder.setCancelable(true);
					// Reads provinceValues as filled by the lookup that ran before this message
					// was posted.
					SpinnerAdapter adapter = new SpinnerAdapter(RegisterPageTwo.this, provinceValues);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Choosing a province clears the city, since city lists depend on the
							// province.
							provinceSpTxt.setText(provinceValues.get(which));
							provinceSelectIndex = which;
							citySpTxt.setText("");
							citySelectIndex = -1;
						}
					});
					builder.create().show();
				} catch (Exception e) {
				}
				break;
			case 2:
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterPageTwo.this);
					builder.setCancelable(true);
					SpinnerAdapter adapter = new SpinnerAdapter(RegisterPageTwo.this, cityValues);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Entry 0 of the city list is not accepted as a city: picking it
							// warns, clears the text and stores index 0, which the Next check
							// rejects.
							if (which == 0) {
								ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this,
										getString(R.string.attention), "Please select a city!", "OK");
								citySpTxt.setText("");
								citySelectIndex = which;
							} else {
								citySpTxt.setText(cityValues.get(which));
								citySelectIndex = which;
							}
						}
					});
					builder.create().show();
				} catch (Exception e) {
				}
				break;
			case 3:
				try {
					// An empty pstnValue means the lookup found no number, so the number views
					// stay hidden and the form stays editable.
					if ((pstnValue == null) || "".equals(pstnValue)) {
						sipNumberTips.setVisibility(View.GONE);
						sipNumber.setVisibility(View.GONE);
						ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this,
								getString(R.string.attention),
								"no numbers are currently available in this rate centre.", "OK");
					} else {
						sipNumberTips.setVisibility(View.VISIBLE);
						sipNumber.setVisibility(View.VISIBLE);
						StringBuilder sb = new StringBuilder(pstnValue);
						// Numbers of 10 or more digits get parentheses and a dash; for example
						// "1234567890" becomes "(1234567890", then "(123)4567890", then
						// "(123)456-7890". Each insert index counts the characters already added.
						if (sb.length() >= 10) sb.insert(0, '(').insert(4, ')').insert(8, '-');
						sipNumber.setText(sb.toString());
						// Locks the form and switches the button to "Start" so the next click
						// confirms this number.
						disableControlers();
					}
				} catch (Exception e) {
				}
				break;
			case 4:
				try {
					// Shared registration state is cleared before leaving, so a later visit starts
					// empty.
					releaseSource();
					Intent intent = new Intent(RegisterPageTwo.this, Login.class);
					intent.putExtra("loginflag", true);
					intent.putExtra("loadflag", false);
					startActivity(intent);
					RegisterPageTwo.this.finish();
				} catch (Exception e) {
				}
				break;
			case 5:
				try {
					ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this, getString(R.string.attention),
							errorMessage, "Close");
					// After a failure the whole form is unlocked and reset, so the user must
					// choose the location again.
					ableControlers();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_page_two);
		// for soft key
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.sipNumber = (TextView) findViewById(R.id.sipnumber_tv);
		this.sipNumberTips = (TextView) findViewById(R.id.sipnumber_tips_tv);
		this.agreeCb = (CheckBox) findViewById(R.id.reg_agree_cb);
		this.nextBtn = (Button) findViewById(R.id.select_next_btn);
		this.countrySp = (ObdefenSpinner) findViewById(R.id.select_country_sp);
		this.provinceSp = (ObdefenSpinner) findViewById(R.id.select_province_sp);
		this.citySp = (ObdefenSpinner) findViewById(R.id.select_city_sp);
		// Each custom spinner holds its own spinner_tv child, which displays the current choice
		// and is checked as the selection state.
		this.countrySpTxt = (TextView) countrySp.findViewById(R.id.spinner_tv);
		this.provinceSpTxt = (TextView) provinceSp.findViewById(R.id.spinner_tv);
		this.citySpTxt = (TextView) citySp.findViewById(R.id.spinner_tv);
		this.nextBtn.setOnClickListener(this);
		this.countrySp.setOnClickListener(this);
		this.provinceSp.setOnClickListener(this);
		this.citySp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every click first checks for a network, since all later steps either open a picker or
		// reach the server.
		if (!ObdefenUtils.getInstance().isNetworkAvailable(RegisterPageTwo.this)) {
			ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this, getString(R.string.attention),
					getString(R.string.warning), "Close");
		} else {
			int id = v.getId();
			switch (id) {
			case R.id.select_country_sp:
				this.uiHandler.sendEmptyMessage(0);
				break;
			case R.id.select_province_sp:
				// The province lookup needs a country, and an empty country text means none is
				// chosen.
				String countryValue = countrySpTxt.getText().toString();
				if ((countryValue != null) && !"".equals(countryValue)) {
					try {
						progress = ProgressDialog.show(RegisterPageTwo.this, null, "wait...");
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Index 0 selects the Canada key; any other index, including -1,
								// falls back to the USA key.
								if (countrySelectIndex == 0)
									RegisterUtils.newInstance().getProvinceForCountry(StartService.canadaKey);
								else
									RegisterUtils.newInstance().getProvinceForCountry(StartService.usaKey);
								// The picker message is posted only after the lookup returns, so
								// handler case 1 sees the filled lists.
								RegisterPageTwo.this.uiHandler.sendEmptyMessage(1);
								if (progress != null) progress.dismiss();
							}
						}).start();

					} catch (Exception e) {
					}
				} else {
					ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this, getString(R.string.attention),
							getString(R.string.select_country_tip), "Close");
				}
				break;
			case R.id.select_city_sp:
				String provinceValue = provinceSpTxt.getText().toString();
				if ((provinceValue != null) && !"".equals(provinceValue)) {
					try {
						progress = ProgressDialog.show(RegisterPageTwo.this, null, "wait...");
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (countrySelectIndex == 0) {
									countryId = StartService.canadaKey;
								} else {
									countryId = StartService.usaKey;
								}
								// provinceSelectIndex is assumed valid here, since the province
								// text is only set together with an index.
								provinceId = RegisterPageTwo.provinceKeys.get(provinceSelectIndex);
								RegisterUtils.newInstance().getCityForProvince(countryId, provinceId);
								RegisterPageTwo.this.uiHandler.sendEmptyMessage(2);
								if (progress != null) progress.dismiss();
							}
						}).start();

					} catch (Exception e) {
					}
				} else {
					ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this, getString(R.string.attention),
							getString(R.string.select_province_tip), "Close");
				}
				break;
			case R.id.select_next_btn:
				try {
					// The button text is the state: "Next" validates and fetches a number, "Start"
					// confirms the one offered.
					if ("Next".equals(nextBtn.getText().toString())) {
						ObdefenLog.v("tbp", "--next button clicked--");
						if (isNullOrEmpty(countrySpTxt) || isNullOrEmpty(provinceSpTxt) || isNullOrEmpty(citySpTxt)
								|| (citySelectIndex == 0)) {
							final String message = "Country, State/Province and City can not be null.";
							final String operator = "Continue";
							ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this,
									getString(R.string.attention), message, operator);
						} else if (!agreeCb.isChecked()) {
							final String message = "You didn't select the Obdefen term of service.";
							final String operator = "Continue";
							ObdefenUtils.getInstance().showWindowDialog(RegisterPageTwo.this,
									getString(R.string.attention), message, operator);
						} else {
							if (countrySelectIndex == 0) {
								countryId = StartService.canadaKey;
							} else {
								countryId = StartService.usaKey;
							}
							provinceId = RegisterPageTwo.provinceKeys.get(provinceSelectIndex);
							// Keys are looked up by the same positions picked in the value
							// dialogs.
							cityId = RegisterPageTwo.cityKeys.get(citySelectIndex);
							progress = ProgressDialog.show(RegisterPageTwo.this, null, "wait...");
							new Thread(new Runnable() {
								@Override
								public void run() {
									RegisterUtils.newInstance().getPstnForCity(countryId, provinceId, cityId);
									RegisterPageTwo.this.uiHandler.sendEmptyMessage(3);
									if (progress != null) progress.dismiss();
								}
							}).start();
						}
					}
					// Checked after the "Next" branch; since the button text only changes on the
					// main thread after the lookup, one click runs at most one branch.
					if ("Start".equals(nextBtn.getText().toString())) {
						ObdefenLog.v("tbp", "--start button clicked--");
						if (countrySelectIndex == 0) {
							countryId = StartService.canadaKey;
						} else {
							countryId = StartService.usaKey;
						}
						provinceId = RegisterPageTwo.provinceKeys.get(provinceSelectIndex);
						cityId = RegisterPageTwo.cityKeys.get(citySelectIndex);
						progress = ProgressDialog.show(RegisterPageTwo.this, null, "wait...");
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The result picks the handler message: true goes to Login through
								// 4, false shows errorMessage through 5.
								boolean flag = RegisterUtils.newInstance().doChoosefreeNumber(countryId, provinceId,
										cityId, pstnKey);
								if (flag)
									RegisterPageTwo.this.uiHandler.sendEmptyMessage(4);
								else
									RegisterPageTwo.this.uiHandler.sendEmptyMessage(5);
								if (progress != null) progress.dismiss();
							}
						}).start();
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Locks every selector and the agreement box while a number is offered, so the ids sent at
	 * confirmation match the shown number.
	 */
	private void disableControlers() {
		countrySp.setEnabled(false);
		provinceSp.setEnabled(false);
		citySp.setEnabled(false);
		agreeCb.setClickable(false);
		nextBtn.setText("Start");
	}

	private void ableControlers() {
		countrySp.setEnabled(true);
		provinceSp.setEnabled(true);
		citySp.setEnabled(true);
		agreeCb.setClickable(true);
		countrySpTxt.setText("");
		provinceSpTxt.setText("");
		citySpTxt.setText("");
		nextBtn.setText("Next");
	}

	/**
	 * Returns true only when the view's text is empty.
	 */
	private boolean isNullOrEmpty(TextView tv) {
		boolean result = false;
		String value = tv.getText().toString();
		if (("".equals(value)) || (value == null)) {
			result = true;
		}
		return result;
	}

	/**
	 * Clears each list before dropping the reference, so any other holder of the same list also
	 * sees it empty.
	 */
	private void releaseSource() {
		RegisterPageTwo.pstnKey = null;
		RegisterPageTwo.pstnValue = null;
		RegisterPageTwo.sipCustomerId = null;
		RegisterPageTwo.sipUsername = null;
		RegisterPageTwo.sipEphoneNum = null;
		RegisterPageTwo.sipEMail = null;
		RegisterPageTwo.errorMessage = null;
		if (RegisterPageTwo.provinceKeys != null) {
			RegisterPageTwo.provinceKeys.clear();
			RegisterPageTwo.provinceKeys = null;
		}
		if (RegisterPageTwo.provinceValues != null) {
			RegisterPageTwo.provinceValues.clear();
			RegisterPageTwo.provinceValues = null;
		}
		if (RegisterPageTwo.cityKeys != null) {
			RegisterPageTwo.cityKeys.clear();
			RegisterPageTwo.cityKeys = null;
		}
		if (RegisterPageTwo.cityValues != null) {
			RegisterPageTwo.cityValues.clear();
			RegisterPageTwo.cityValues = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without key repeat resets shared state and returns to the first registration page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			releaseSource();
			Intent intent = new Intent(RegisterPageTwo.this, RegisterPageOne.class);
			startActivity(intent);
			RegisterPageTwo.this.finish();
			return true;
		}
		// Every other key is also reported as handled, so none reaches the default behaviour.
		return true;
	}
@Override
protected void onResume() {
	// If a service connection is still bound, it clears the flag, cancels that notification and
	// unbinds through the application context before the screen resumes.
	if(StartService.mIsBound){
	StartService.mIsBound = false;
	AsipService.mNM.cancel(331079241);
	getApplicationContext().unbindService(StartService.mConnection);	}
	super.onResume();
}
}
