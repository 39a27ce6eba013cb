/*
 * Adds or edits one SIP account, held in acc, through the pages of an ObdefenViewFlipper. onCreate
 * picks the account from the intent action, loads the provider list from the raw domain resource
 * and wires up the list, buttons and spinners. onStart and onResume copy acc into the form, and
 * onStop copies the manual form back while page 1 shows. Saving happens only from the back key in
 * onKeyDown, which calls sipProviderSubmit1 or sipProviderSubmit2 to store acc through
 * AccountProvider, add it to StartService's accounts on insert, and re-register an edited account
 * whose needreg is 1. onPause stores the shown page in StartService.accountedit so that onResume
 * can reopen it, unless finish ran first.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdefen.ephone.controller.ObdefenViewFlipper;
import com.obdefen.ephone.controller.SipProviderAdapter;
import com.obdefen.ephone.util.ObdefenUtils;
import com.obdefen.ephone.util.Domain;
import com.obdefen.ephone.util.FileUtil;
import com.rallanex.asip.general.general;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Creates an Account (ACTION_INSERT) or edits the one whose "acc_id" extra is given (ACTION_EDIT).
 * Flipper pages by index: 0 provider list, 1 manual form saved by sipProviderSubmit1, 2 opened
 * from advancesipaccount and left back to 1, 3 credentials for a listed provider saved by sipProviderSubmit2.
 */
public class AccountEditor extends Activity{
	
	
	private static final String TAG = "Account";
	private static final String ORIGINAL_CONTENT = "origContent";

	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;

	/**
	 * Only the selected position is stored in Account.ringtone, so reordering these labels changes
	 * what stored values mean.
	 */
	public static final String[] ringtone_spinner=new String[]{"Classic"," Wolf Howling ","Light"," Trick Or Treat "," Happy "," Open PC "};
	/**
	 * Only the position is stored in Account.prefix; position 0 is what isChanged treats as
	 * untouched.
	 */
	public static final  String[] prefix_spinner=new String[]{"Null"," + "," 0 "," 00 "," 1 "," 011 "};
		
	private final boolean mNoteOnly=false;
	/**
	 * Set by finish so that onPause can tell a closing editor from one that is only paused.
	 */
	private  boolean flag=false;
	/**
	 * The activity itself, used by the dialog and toast code inside the anonymous listeners.
	 */
	private final Context context=this;
	private ArrayAdapter<String>adapter1;
	private ArrayAdapter<String>adapter2;
	private TextView advancesipaccount;
	
	private EditText displayname_edittext;
	private EditText domain_edittext;
	private EditText username_edittext;
	private EditText password_edittext;
	private EditText authusername_edittext;
	private EditText proxyserver_edittext;
	private EditText registrationtimeout_edittext;
	private EditText voicemail_edittext;
	private EditText phonenumber_edittext;
	private EditText prefix_edittext2;
	private Spinner prefix_spinner2;
	private Spinner ringtone_spinner2;
	private EditText username_edittext2;
	private EditText password_edittext2;
	private CheckBox enablenatdetect_checkbox;
	private Button buttont_sip;

	
	private  ObdefenViewFlipper mViewFlipper;

	private Button button1;
	private Button button2;
	private SipProviderAdapter adapter;
	/**
	 * Filled in onCreate; the list's click position indexes it directly, so it must stay in the
	 * same order as the adapter's data.
	 */
	private ArrayList<Domain> Sip_Provider;
	
	/**
	 * Chosen once in onCreate; it decides the title, the starting page, and whether a submit
	 * inserts a new account or updates and re-registers an existing one.
	 */
	private int mState;
	private AccountProvider db;
	private String mOriginalContent;
	/**
	 * The one account object that every page reads from and writes into; a provider pick fills its
	 * server settings before page 3 adds the credentials.
	 */
	Account acc;
	private Uri mUri;
	/**
	 * cancelNote and deleteNote act only while this is non-null.
	 */
	private  Cursor mCursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();		
		// Both submit methods close this provider when they finish.
		db=new AccountProvider(this);
		// Do some setup based on the action being performed.
		final String action = intent.getAction();		
		if (Intent.ACTION_EDIT.equals(action)) {			
			// Requested to edit: set that state, and the data being edited.
			int acc_id = intent.getIntExtra("acc_id", -1);			
			acc = StartService.findAccountById(acc_id);
			// Returning here skips setContentView, so no views are bound for an account that was
			// not found.
			if(acc==null) {
				Log.e(TAG, "cannot find the edited account");
				finish();
				return ;				
			}
			Log.e(TAG, " edit account" + acc.displayname);
			mState = STATE_EDIT;

		} else if (Intent.ACTION_INSERT.equals(action)) {
			Log.v("AccountEditor", "insert");
			// Requested to insert: set that state, and create a new entry.
			mState = STATE_INSERT;
			// A fresh Account makes the form start blank, except the timeout field, which shows
			// "0".
			acc = new Account();

		} else {
			// Whoops, unknown action!
			Log.e(TAG, "Unknown action, exiting");
			finish();
			return;
		}
		//===== read the SIP provider list
		FileUtil read=new FileUtil();
        InputStream is=getResources().openRawResource(R.raw.domain);
        Sip_Provider=read.getDomain(is);
		
		setContentView(R.layout.addsipaccount);
		//   add sip provider account
		 displayname_edittext=(EditText)findViewById(R.id.displayname_edittext);
		 domain_edittext=(EditText)findViewById(R.id.domain_edittext);
		 username_edittext=(EditText)findViewById(R.id.username_edittext);
		 password_edittext=(EditText)findViewById(R.id.password_edittext);
		 advancesipaccount=(TextView)findViewById(R.id.advancesipaccount);
	 	 authusername_edittext=(EditText)findViewById(R.id.authusername_edittext);
		 proxyserver_edittext=(EditText)findViewById(R.id.proxyserver_edittext);
		 registrationtimeout_edittext=(EditText)findViewById(R.id.registrationtimeout_edittext);
		 voicemail_edittext=(EditText)findViewById(R.id.volcemail_edittext);
		 phonenumber_edittext=(EditText)findViewById(R.id.phonenumber_edittext);		 
		 enablenatdetect_checkbox = (CheckBox)findViewById(R.id.enablenatdetect_checkbox);
		 prefix_edittext2=(EditText)findViewById(R.id.prefix_edittext2);
		 prefix_spinner2 = (Spinner)findViewById(R.id.prefix_spinner2);
		 ringtone_spinner2 = (Spinner)findViewById(R.id.ringtone_spinner2);
		 username_edittext2=(EditText)findViewById(R.id.username_edittext2);
		 password_edittext2=(EditText)findViewById(R.id.password_edittext2);		 
		 buttont_sip=(Button)findViewById(R.id.OtherSipProvider);
		 mViewFlipper = (ObdefenViewFlipper) findViewById(R.id.sipaccountadd);	
        ListView sip_provider=(ListView)findViewById(R.id.listview);
        adapter=new SipProviderAdapter(this,R.layout.row,Sip_Provider);
        sip_provider.setAdapter(adapter);
        sip_provider.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> arg0, View arg1,
        			int arg2, long arg3) {
        		// Picking a provider copies its domain, NAT flag, proxy and timeout into acc and
        		// jumps to page 3, where only the username and password are asked;
        		// Integer.parseInt throws NumberFormatException if the provider's NAT or timeout
        		// text is not an integer.
        		Domain sip=Sip_Provider.get(arg2);
        		acc.domain=sip.getkSipDomain();
        		acc.nat=Integer.parseInt(sip.getkSipDetectNat());
        		acc.proxyserver=sip.getkSipProxySrv();
        		acc.timeout=Integer.parseInt(sip.getkSipRegTimeout());
        		mViewFlipper.setDisplayedChild(3);       		
        	}
        });
       
 	    advancesipaccount.setOnClickListener(new View.OnClickListener(){
          	
			public void onClick(View v) {
				mViewFlipper.setDisplayedChild(2);				
			}
		  });
  
       buttont_sip.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mViewFlipper.setDisplayedChild(1);				
			}
	   });
         
         
       // Both spinners use their string arrays directly, so getSelectedItemPosition returns the
       // index that is stored.
       adapter1=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,prefix_spinner);
       adapter1.setDropDownViewResource(R.layout.dropdown);
       prefix_spinner2.setAdapter(adapter1);  
       prefix_spinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
               public void onItemSelected(AdapterView<?> arg0, View arg1,
                               int arg2, long arg3) {
               	// The listener only forces the spinner visible; the chosen position is read later,
               	// when the form is copied into acc.
               	arg0.setVisibility(View.VISIBLE);
                      }
               public void onNothingSelected(AdapterView<?> arg0) {
               }        
			});
       adapter2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ringtone_spinner);
       adapter2.setDropDownViewResource(R.layout.dropdown);
       ringtone_spinner2.setAdapter(adapter2);  
       ringtone_spinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
          
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                        int arg2, long arg3) {
        	arg0.setVisibility(View.VISIBLE);
               }
        public void onNothingSelected(AdapterView<?> arg0) {
               }        
			});

		// If an instance of this activity had previously stopped, we can
		// get the original text it started with.
		if (savedInstanceState != null) {
			// onStart keeps this restored value because it only fills mOriginalContent when it is
			// null.
			mOriginalContent = savedInstanceState.getString(ORIGINAL_CONTENT);
		}
	}
	
	/**
	 * Copies the manual form into acc and saves it. An empty timeout field saves 0. An empty
	 * display name or auth user falls back to the username. A new account is stored only when
	 * the username is non-empty. The database is closed on every path.
	 */
	private void sipProviderSubmit1(){
		acc.displayname=displayname_edittext.getText().toString();
		acc.domain=domain_edittext.getText().toString();		 
		acc.username=username_edittext.getText().toString();
		acc.password=password_edittext.getText().toString();
		acc.authuser=authusername_edittext.getText().toString();
		acc.proxyserver = proxyserver_edittext.getText().toString();
		// Non-empty text goes through Integer.parseInt, so "30" gives 30 and non-numeric text
		// throws NumberFormatException.
		acc.timeout=registrationtimeout_edittext.length()==0 ? 0 : Integer.parseInt(registrationtimeout_edittext.getText().toString());
		acc.voicemail=voicemail_edittext.getText().toString();
		acc.phonenumber=phonenumber_edittext.getText().toString();
		acc.prefixtext=prefix_edittext2.getText().toString();
		acc.nat=getCheckBoxValue(enablenatdetect_checkbox);
		acc.prefix=prefix_spinner2.getSelectedItemPosition();
		acc.ringtone=ringtone_spinner2.getSelectedItemPosition();
		if(displayname_edittext.length()==0)
			acc.displayname=acc.username;
		if(authusername_edittext.length()==0)
			acc.authuser=acc.username;
		if(mState==STATE_INSERT){	
			// The id and priority come from StartService before the insert, so the stored row and
			// the in-memory account share the same id.
			if(username_edittext.length()!=0){
			Log.v("accounteditor","username not null");
			acc.id=StartService.getAvailAccID();
			acc.priority=StartService.getLastPriority();
			db.insert(acc);
			StartService.addAccount(acc);
			}
		}else
		{
			// The old registration is dropped by its regid, and the new regid from
			// CallRegisterSync is put into acc before db.update runs.
			if(acc.needreg == 1){
			general.getInstance().CallUnregister(acc.regid);
			acc.regid=general.getInstance().CallRegisterSync(acc.domain, acc.username, acc.displayname, acc.authuser, acc.password,"*", acc.proxyserver,  acc.timeout, acc.nat);
			}
			db.update(acc);			
		}
		db.close();
	}
	/**
	 * Saves page 3. The username doubles as display name and auth user, and the manual-only fields
	 * are reset to empty or 0, while domain, NAT, proxy and timeout keep what the provider pick
	 * put into acc. On insert the account is added to StartService.Accounts and stored only when
	 * the username is non-empty. On edit it is re-registered when needreg is 1 and then updated.
	 * The database is closed on every path.
	 */
	private void sipProviderSubmit2(){
		acc.username=username_edittext2.getText().toString();
		acc.password=password_edittext2.getText().toString();
		acc.displayname=username_edittext2.getText().toString();
		acc.authuser=username_edittext2.getText().toString();		 
		acc.voicemail="";
		acc.phonenumber="";
		acc.prefixtext="";
		acc.prefix=0;
		acc.ringtone=0;
	    if(mState==STATE_INSERT){			
			if(username_edittext2.length()!=0){
			Log.v("accounteditor",acc.displayname+"displayname not null");
			acc.id=StartService.getAvailAccID();
			acc.priority=StartService.getLastPriority();
			Log.v("AccounEditor", acc.domain+acc.authuser+acc.id);
			StartService.Accounts.add(acc);
			db.insert(acc);
			}	
		}else
		{
			if(acc.needreg == 1){
				general.getInstance().CallUnregister(acc.regid);
				acc.regid=general.getInstance().CallRegisterSync(acc.domain, acc.username, acc.displayname, acc.authuser, acc.password,"*", acc.proxyserver, acc.timeout, acc.nat);
		    }
			db.update(acc);			
		  }
		db.close();
	}
	/**
	 * Reports whether page 1 differs from a blank new account: all text fields empty, timeout
	 * exactly "0" after trimming, NAT unchecked and both spinners at position 0. For example, an
	 * empty timeout field counts as changed, because only "0" matches.
	 */
	private boolean isChanged(){
		boolean changed;
		if(displayname_edittext.length()==0&&domain_edittext.length()==0&&username_edittext.length()==0&&password_edittext.length()==0&&
				authusername_edittext.length()==0&&proxyserver_edittext.length()==0&&"0".equals(registrationtimeout_edittext.getText().toString().trim())&&
				voicemail_edittext.length()==0&&phonenumber_edittext.length()==0&&prefix_edittext2.length()==0&&!enablenatdetect_checkbox.isChecked()&&
				prefix_spinner2.getSelectedItemPosition()==0&&ringtone_spinner2.getSelectedItemPosition()==0){			
			changed=false;
		}else{
			changed=true;
		}
		return changed;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Edit mode opens straight onto the manual form (page 1); insert mode stays on the
		// provider list (page 0).
		if(mState == STATE_EDIT) {		
		setTitle(getText(R.string.title_edit));
		 mViewFlipper.setDisplayedChild(1);
		} else if(mState == STATE_INSERT) {
			setTitle(getText(R.string.title_create));
		}
		Log.e(TAG, " on start");
		displayname_edittext.setTextKeepState(acc.displayname);
		domain_edittext.setTextKeepState(acc.domain);
		username_edittext.setTextKeepState(acc.username);
		password_edittext.setTextKeepState(acc.password);
		authusername_edittext.setTextKeepState(acc.authuser);
		proxyserver_edittext.setTextKeepState(acc.proxyserver);
		// The timeout is shown as decimal text, so a stored 0 appears as "0", which is the value
		// isChanged expects.
		registrationtimeout_edittext.setTextKeepState("" + acc.timeout);
		voicemail_edittext.setTextKeepState(acc.voicemail);
		phonenumber_edittext.setTextKeepState(acc.phonenumber);		
		prefix_edittext2.setTextKeepState(acc.prefixtext);		
		// Only a stored value of 1 checks the box.
		enablenatdetect_checkbox.setChecked(get(acc.nat));
		// The stored positions are used as indexes into the spinner arrays, so they must lie
		// within those arrays.
		prefix_spinner2.setSelection(acc.prefix);
		ringtone_spinner2.setSelection(acc.ringtone);
	
		
		
		// Remember the original display name if none was restored.
		if(mOriginalContent == null) {
			// Captures the display name as it was the first time the editor started.
			mOriginalContent = acc.displayname;
		
		}

	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Form values are copied back into acc only while page 1 is shown. onResume refills the
		// fields from acc, so edits made on any other page are lost. A blank timeout field gives 0.
		if (mViewFlipper.getDisplayedChild() == 1)
		{// keep the values entered on the manual setup page in the account
		acc.displayname=displayname_edittext.getText().toString();
		acc.domain=domain_edittext.getText().toString();		 
		acc.username=username_edittext.getText().toString();
		acc.password=password_edittext.getText().toString();
		acc.authuser=authusername_edittext.getText().toString();
		acc.proxyserver = proxyserver_edittext.getText().toString();
		// Uses the same parse as sipProviderSubmit1, so non-numeric timeout text throws
		// NumberFormatException here as well.
		acc.timeout=registrationtimeout_edittext.length()==0 ? 0 : Integer.parseInt(registrationtimeout_edittext.getText().toString());
		acc.voicemail=voicemail_edittext.getText().toString();
		acc.phonenumber=phonenumber_edittext.getText().toString();
		acc.prefixtext=prefix_edittext2.getText().toString();
		acc.nat=getCheckBoxValue(enablenatdetect_checkbox);
		acc.prefix=prefix_spinner2.getSelectedItemPosition();
		acc.ringtone=ringtone_spinner2.getSelectedItemPosition();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the starting display name is saved; the form itself is refilled from acc.
		outState.putString(ORIGINAL_CONTENT, mOriginalContent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// -1 means no page is remembered. Otherwise the page saved by onPause is reopened, and the
		// fields are then refilled from acc, which replaces any value that onStop did not copy
		// back.
		if(StartService.accountedit!=-1){
			Log.v("AccountEditor",StartService.accountedit+"");
			mViewFlipper.setDisplayedChild(StartService.accountedit);
		}
		displayname_edittext.setTextKeepState(acc.displayname);
		domain_edittext.setTextKeepState(acc.domain);
		username_edittext.setTextKeepState(acc.username);
		password_edittext.setTextKeepState(acc.password);
		authusername_edittext.setTextKeepState(acc.authuser);
		proxyserver_edittext.setTextKeepState(acc.proxyserver);
		registrationtimeout_edittext.setTextKeepState("" + acc.timeout);
		voicemail_edittext.setTextKeepState(acc.voicemail);
		phonenumber_edittext.setTextKeepState(acc.phonenumber);		
		prefix_edittext2.setTextKeepState(acc.prefixtext);		
		 enablenatdetect_checkbox.setChecked(get(acc.nat));
		prefix_spinner2.setSelection(acc.prefix);
		ringtone_spinner2.setSelection(acc.ringtone);
	}
	@Override
	public void finish(){
		// Set before super.finish so that the onPause that follows clears
		// StartService.accountedit.
		flag=true;
		Log.v("accounteditor","finish ");
		super.finish();
	}
	
			
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("accounteditor","on pause"+mViewFlipper.getDisplayedChild());		
		// The remembered page lives in StartService, so the next editor to resume reopens it; a
		// finishing editor resets it to -1.
		if(flag){
			StartService.accountedit=-1;
		}
		else{
			StartService.accountedit=mViewFlipper.getDisplayedChild();
		}		
	}


	/**
	 * Take care of canceling work on a note.  When editing, closes the
	 * cursor and the database, then finishes with a canceled result.
	 */
	private final void cancelNote() {
		// The cursor and database are closed only in edit mode with an open cursor; the canceled
		// result and finish happen in every case.
		if (mCursor != null && mState == STATE_EDIT) {
			mCursor.close();
			mCursor = null;
			ContentValues values = new ContentValues();
			values.put(Account.DISPLAYNAME_KEY, mOriginalContent);
			db.close();
		}
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Take care of deleting a note.  Simply deletes the entry.
	 */
	private final void deleteNote(Account acc) {
		// The delete runs only while a cursor is open.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
			db.delete(acc);
			db.close();
		}
	}
	


	/**
	 * Converts a stored flag to a boolean.
	 *
	 * @param i The stored flag.
	 *
	 * @return true if the flag is 1.
	 */
	private final boolean get(int i) {
		if(i==1)
			return true;
		return false;
	}
	
	
	/**
	 * Get the value of a check box
	 * @param cb the check box
	 * @return 1 if checked, otherwise 0
	 */
	public int getCheckBoxValue(CheckBox cb)
	{
		return cb.isChecked()?1:0;
	}

	/**
	 * Handle the back button
	 */
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		// A first back press is handled by the shown page and always returns true; other keys and
		// repeated back presses go to the default handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK ) && (event.getRepeatCount() == 0) ) {
			switch (mViewFlipper.getDisplayedChild()) {
			case 0:
				this.finish();
				super.onKeyDown(keyCode, event);
				break;
			case 1:
				// In insert mode with a changed form, a dialog offers to save: OK saves and
				// finishes only if the username is non-blank, and No returns to the provider list.
				// An unchanged form goes straight back to page 0.
				if(mState == STATE_INSERT){
					if(isChanged()){
					String message = getString(R.string.register_tip);
					AlertDialog.Builder builder=ObdefenUtils.getInstance().buildDialog(context,message,null);
					
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							if(username_edittext.getText().toString().trim().length()==0){
								String message = getString(R.string.editreg_tip);
								ObdefenUtils.getInstance().buildToast(context, message).show();
							}else{
								sipProviderSubmit1();
								String message = getString(R.string.savesucc);
								ObdefenUtils.getInstance().buildToast(context, message).show();
								finish();
							}
						}
						
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							mViewFlipper.setDisplayedChild(0);
						}
					});
					builder.show();
					}else{
						mViewFlipper.setDisplayedChild(0);
					}
				}else{
					// In edit mode, back saves without asking when the username is non-blank;
					// otherwise a toast is shown and the page stays.
					if(username_edittext.getText().toString().trim().length()>0){
						sipProviderSubmit1();
						String message = getString(R.string.savesucc);
						ObdefenUtils.getInstance().buildToast(context, message).show();
						finish();
					}else{
						String message = getString(R.string.editreg_tip);
						ObdefenUtils.getInstance().buildToast(context, message).show();
					}
				}
				break;
			case 2:
				mViewFlipper.setDisplayedChild(1);
				break;
			case 3:
				// With both credential fields empty, back returns to the provider list. Otherwise
				// a dialog offers to save through sipProviderSubmit2, which runs only when the
				// trimmed username is non-empty.
				if(username_edittext2.length()==0&&password_edittext2.length()==0){
					mViewFlipper.setDisplayedChild(0);
				}else{
					String message = getString(R.string.register_tip);					
					AlertDialog.Builder builder=ObdefenUtils.getInstance().buildDialog(context,message,null);
					
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
						
						public void onClick(DialogInterface arg0, int arg1) {
							if(username_edittext2.getText().toString().trim().length()>0){
								
								sipProviderSubmit2();
								String message = getString(R.string.savesucc);
								ObdefenUtils.getInstance().buildToast(context, message).show();
								finish();
								}else{
									String message = getString(R.string.editreg_tip);
									ObdefenUtils.getInstance().buildToast(context, message).show();
								}
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {							
						public void onClick(DialogInterface dialog, int which) {
							mViewFlipper.setDisplayedChild(0);
						}
					});
					builder.show();
				}
				break;
			}
		} else {			
			// 處理其它的event 
			returnValue = super.onKeyDown(keyCode, event);
			
		} return returnValue;
	}

}
