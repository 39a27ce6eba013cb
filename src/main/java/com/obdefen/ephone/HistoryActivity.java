/*
 * Shows the stored call history in a list with two filters, all calls and missed calls, plus a
 * second flipper page with one call's details. Each time the activity resumes, selectAllTab
 * reloads the full history on a background thread. uiHandler then receives the rows on the UI
 * thread, where it assigns listData and builds a new HistoryCallAdapter; the tab buttons follow
 * the same path with their own filter. Tapping a row asks for confirmation and places a call
 * through general.MakeCall with the first registered account, then opens outcall. Long-pressing
 * deletes one row by its date, and the delete button clears the rows of the current filter.
 * currentPage tracks which flipper child is shown, so the back key can return from the details
 * page to the list.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdefen.bean.HistoryCallBean;
import com.obdefen.db.CallHistoryDBManager;
import com.obdefen.ephone.controller.ObdefenViewFlipper;
import com.obdefen.ephone.controller.HistoryCallAdapter;
import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

import java.util.List;

/**
 * Handles clicks for the two tab buttons and the delete button itself; list taps and long presses
 * use listeners installed in onResume.
 */
public class HistoryActivity extends Activity implements OnClickListener{
	/**
	 * Static handles assigned in onCreate, so they point at the instance created most recently.
	 */
	public static Context context = null;
	private ListView historylist = null;
	public static HistoryActivity history = null; 
	private AudioManager audioManager = null;
	/**
	 * Rows currently shown; null until the first query result reaches uiHandler and again after a
	 * clear-all, and the delete button treats null as empty.
	 */
	private List<HistoryCallBean> listData = null;
	/**
	 * Static so they can be reached without an activity reference; they hold the views of the
	 * instance created last.
	 */
	public static TextView sipnum = null;
	public static TextView signer = null;
	public static ImageView tower = null;
	/**
	 * Rebuilt for every query result; single-row deletions change listData and then call
	 * notifyDataSetChanged on it.
	 */
	private HistoryCallAdapter adapter =null;
	
	private Button allButton;
        private Button missedButton;
        private Button deleteButton;
        
        /**
         * These values are tab codes, the filter argument to queryAllHistory and uiHandler message
         * codes at once, which is why the clear message uses 2.
         */
        public  final int SELECT_ALL = 0;
	public  final int SELECT_MISSED = 1;
	/**
	 * Selected tab; selectDelete uses it to pick which rows to clear, and onClick uses it to pick
	 * the empty-list text.
	 */
	private int currentSelected = 0;
	private ObdefenViewFlipper viewFlipper  = null;
	/**
	 * 0 while the list child of the flipper is shown, 1 while the details child filled by
	 * showCallLog is shown; onKeyDown branches on it.
	 */
	private int currentPage = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);	
		
		context = HistoryActivity.this;
		history = HistoryActivity.this;
		viewFlipper = (ObdefenViewFlipper) findViewById(R.id.viewflipperhistory);
		historylist = (ListView)findViewById(R.id.list_history);
		sipnum = (TextView)findViewById(R.id.tv_sipnum);
		signer = (TextView)findViewById(R.id.tv_sign);
		tower = (ImageView)findViewById(R.id.iv_tower);
		
		allButton = (Button)findViewById(R.id.history_all_btn);
		missedButton = (Button)findViewById(R.id.history_missed_btn);
		deleteButton = (Button)findViewById(R.id.history_delete_btn);
		allButton.setOnClickListener(this);
		missedButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		// The all tab starts selected, but its rows are loaded only in onResume, which runs after
		// onCreate.
		allButton.setSelected(true);
		currentSelected = SELECT_ALL;
		
	        this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
	        // Hardware volume keys adjust the ringer volume while this screen is in front.
	        setVolumeControlStream(AudioManager.STREAM_RING);  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.history_all_btn:
			// Reloads only when switching away from the missed tab; selectMissedTab makes the same
			// check itself.
			if(!allButton.isSelected()){
				selectAllTab();
			}
			break;
		case R.id.history_missed_btn:
			selectMissedTab();
			break;
		case R.id.history_delete_btn:
			// listData is null both before the first load finishes and after a clear-all, so both
			// cases show the toast instead of the dialog.
			if(listData == null || listData.size() < 1){
				String tip = "No recent call history.";
				if(currentSelected == SELECT_MISSED){
					tip = "No missed call history";
				}
				ObdefenUtils.getInstance().buildToast(this, tip).show();
				break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setMessage("Do you want to clear all recent call history?"); 
			builder.setNeutralButton("Yes", new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface dialog, int which) { 
                	// The dialog callback runs on the UI thread, so the database work in
                	// selectDelete runs there too.
                	selectDelete();
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pair used when going back from the details page to the list, see onKeyDown.
	 */
	private void setLeftToRightAnimation() {
		viewFlipper.setOutAnimation(this, R.anim.slide_back);
		viewFlipper.setInAnimation(this, R.anim.slide_come);
	}
	
	/**
	 * Restored after each back flip, so the next forward change to the details page slides the
	 * other way.
	 */
	private void setRightToLeftAnimation() {
		viewFlipper.setOutAnimation(this, R.anim.slide_right);
		viewFlipper.setInAnimation(this, R.anim.slide_left);
	}
	
	void initPageTwo() {
		
	}
	
	/**
	 * Fills the details page for one history row and flips to it. position and id feed the delete
	 * button, number and type feed the call button, and type picks the label placed before date.
	 */
	public void showCallLog(final int position, final long id, String date, final String number, final int type) {
		final ImageView iv_head = (ImageView) findViewById(R.id.iv_calllog_head);
		TextView tv_name = (TextView) findViewById(R.id.tv_calllog_number);
		TextView tv_detail = (TextView) findViewById(R.id.tv_calllog_detail);
		TextView tv_call = (TextView) findViewById(R.id.tv_calllog_call);
		TextView tv_delete = (TextView) findViewById(R.id.tv_calllog_delete);
		// Looks up contacts whose phone number equals number exactly; only the contact id of the
		// first matching row is used.
		Cursor cursor = this.getContentResolver().query(
				Phone.CONTENT_URI,
				new String[]{Phone.CONTACT_ID},
				Phone.NUMBER + "=?", new String[]{number}, null);
		if (cursor.moveToFirst()) {
			byte[] b = null;
			String id_contact = cursor.getString(0);
			// A blank or null contact id skips the photo lookup and falls through to the default
			// head icon.
			if(!"".equals(id_contact) && id_contact != null){
				b = ObdefenUtils.getInstance().getPhotobyContactID(id_contact, HistoryActivity.this);
			}
			if (b != null) {						
				Bitmap bitmap = ObdefenUtils.getInstance().getBitmapbyByte(b);
				Bitmap newBit = ObdefenUtils.getInstance().getRoundedCornerBitmap(bitmap);
				iv_head.setImageBitmap(newBit);
			} else {
				// This branch shows the plain icon, while the no-contact branch below shows a
				// rounded copy of it.
				iv_head.setImageResource(R.drawable.head_icon);
			}
		} else {
			// No contact row matched, so try a name lookup and a photo by that name. Whichever
			// bitmap results is rounded, and the source is recycled once the copy exists; any
			// exception leaves the previous image in place.
			try {
				String name = ObdefenUtils.getInstance().getContactNameFromNumber(getApplicationContext(), number);
				Bitmap bm = ObdefenUtils.getInstance().getContactPhotoFromName(getApplicationContext().getContentResolver(), name);
				Bitmap newBit;
				if (bm == null) {
					Bitmap map = BitmapFactory.decodeResource(getResources(), R.drawable.head_icon);
					newBit = ObdefenUtils.getInstance().getRoundedCornerBitmap(map);
					map.recycle();
				} else {
					newBit = ObdefenUtils.getInstance().getRoundedCornerBitmap(bm);
					bm.recycle();
				}
				iv_head.setImageBitmap(newBit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		// Both listeners are replaced on each call, so they act on the row shown last.
		tv_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				makeCall(number, type, id);
			}
		});
		
		tv_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteHistorById(position, id);
			}
		});
		
		// Types 1, 2 and 3 give the Incoming, Outgoing and Missed labels; for example, type 3 with
		// date d shows "Missed Call: d". Any other type leaves the date unlabeled.
		String tip = "";
		switch (type) {
		case 1:
			tip = "Incoming Call: ";
			break;
		case 2:
			tip = "Outgoing Call: ";
			break;
		case 3:
			tip = "Missed Call: ";
			break;
		default:
			break;
		}
		date = tip + date;
		tv_name.setText(number);
		tv_detail.setText(date);
		// The flip uses whatever animation pair is currently set on the flipper.
		viewFlipper.setDisplayedChild(1);
		currentPage = 1;
	}
	
	/**
	 * Deletes one row by id in the database, returns to the list page and drops the matching bean,
	 * so the list updates without a new query.
	 */
	private void deleteHistorById(int pos, long id) {
		CallHistoryDBManager dbManager = new CallHistoryDBManager(HistoryActivity.this);
		dbManager.open();
		dbManager.deleteHistoryByID(id);
		dbManager.close();
		viewFlipper.setDisplayedChild(0);
		currentPage = 0;
		// listData is reloaded on every resume, so the row is found by its id, not by pos.
		for (HistoryCallBean bean : listData) {
			if (bean.getRowid() == id) {
				listData.remove(bean);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Deletes every row for the all tab (argument 0) or only the missed rows (argument 1). A
	 * nonzero returned count posts message 2, which empties the shown list after this method
	 * returns.
	 */
	private void selectDelete(){
		CallHistoryDBManager dbManager = new CallHistoryDBManager(HistoryActivity.this);
		
		int len = 0;
		dbManager.open();
		switch(currentSelected){
		case SELECT_ALL:
			len = dbManager.deleteCallHistory(0);
			break;
		case SELECT_MISSED:
			len = dbManager.deleteCallHistory(1);
			break;
		default:
			break;
		}
		
		if(len != 0){
			uiHandler.sendEmptyMessage(2);
		}
		
		dbManager.close();
	}
	
	/**
	 * Reloads even when the all tab is already selected; onResume relies on this to refresh the
	 * list.
	 */
	private void selectAllTab(){
		allButton.setSelected(true);
		missedButton.setSelected(false);
		currentSelected = SELECT_ALL;
		// The query runs off the UI thread. listData is assigned and the adapter built only in
		// uiHandler, after the message arrives.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				CallHistoryDBManager dbManager = new CallHistoryDBManager(HistoryActivity.this);
				dbManager.open();
				// Each thread uses its own manager, so open and close stay paired inside this
				// runnable.
				List<HistoryCallBean> rows = dbManager.queryAllHistory(SELECT_ALL);
				dbManager.close();
				// The rows travel as msg.obj, and what tells uiHandler which tab produced them.
				uiHandler.obtainMessage(SELECT_ALL, rows).sendToTarget();
			}
		}).start();
	}
	/**
	 * Does nothing when the missed tab is already selected; otherwise it selects that tab and
	 * loads the filtered rows the same way as selectAllTab.
	 */
	private void selectMissedTab(){
		if(!missedButton.isSelected()){
			missedButton.setSelected(true);
			allButton.setSelected(false);
			currentSelected = SELECT_MISSED;
			new Thread(new Runnable() {
				@Override
				public void run() {
					CallHistoryDBManager dbManager = new CallHistoryDBManager(HistoryActivity.this);
					dbManager.open();
					List<HistoryCallBean> rows = dbManager.queryAllHistory(SELECT_MISSED);
					dbManager.close();
					uiHandler.obtainMessage(SELECT_MISSED, rows).sendToTarget();
				}
			}).start();
		}
	}
	
	/**
	 * Places a call from the details page. It needs a network and honours the allow3g4gcalls
	 * setting, marks a missed row (type 3) as seen, then dials with the first registered account
	 * and opens outcall.
	 */
	private void makeCall(String number, int type, long id) {
		if (ObdefenUtils.getInstance().isNetworkAvailable(this)) {
			SharedPreferences perf = HistoryActivity.this.getSharedPreferences("sipsetting", Context.MODE_PRIVATE);
			// A missing setting defaults to 1, so a call is refused only when the stored value is
			// 0 and getNetWorkType returns 1.
			int is3g4g=perf.getInt("allow3g4gcalls", 1);
			int type1=ObdefenUtils.getInstance().getNetWorkType(this);
			if(type1 == 1 && is3g4g == 0){
				String tip = getString(R.string.use3gor4g);
				ObdefenUtils.getInstance().buildToast(this, tip).show();
				return;
			}
			
			if(3 == type){
				ObdefenUtils.getInstance().changedMissedStatus(HistoryActivity.this, id);
			}
			
			Intent intent = new Intent();
			intent.setClass(HistoryActivity.this, outcall.class);
			Account acc = StartService.getFirstRegisteredAccount();
			if (acc != null) {
				// The call id returned by MakeCall is stored in the shared general.callid before
				// outcall starts.
				general.callid = general.getInstance().MakeCall(acc.regid, number);
				HistoryActivity.this.startActivity(intent);
				Log.d("Historycall", "++" + general.callid);
			} else {
				String message = getString(R.string.callfail);
				String title = getString(R.string.attention);
				AlertDialog.Builder builder = ObdefenUtils.getInstance().buildDialog(HistoryActivity.this, title, message);
				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).show();
			}
		} else {
			String tip = getString(R.string.networktip);
			ObdefenUtils.getInstance().buildToast(this, tip).show();
		}
	}
	
	/**
	 * Runs on the UI thread, so the query threads hand their rows over here instead of touching
	 * listData or the list view themselves.
	 */
	Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SELECT_ALL:{
				// msg.obj holds the list built by the query thread, and each result replaces both
				// listData and the adapter.
				listData = (List<HistoryCallBean>) msg.obj;
				adapter = new HistoryCallAdapter(HistoryActivity.this, listData);
				historylist.setAdapter(adapter);
				break;
			}
			case SELECT_MISSED:{
				listData = (List<HistoryCallBean>) msg.obj;
				adapter = new HistoryCallAdapter(HistoryActivity.this, listData);
				historylist.setAdapter(adapter);
				break;
			}
			// Clear-all: empties the list object the current adapter was built with, then drops
			// the reference so the delete button sees no history.
			case 2:{
				listData.clear();
				listData = null;
				adapter.notifyDataSetChanged();
				break;
			}
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the status views each time the screen comes back to the front.
		ObdefenUtils.getInstance().updateSignTowerStatus(this);

		// If a service binding is still flagged as active, the flag is cleared first, then a
		// notification is cancelled through AsipService.mNM and the service is unbound from the
		// application context.
		if(StartService.mIsBound)
		{
			StartService.mIsBound = false;
			AsipService.mNM.cancel(331079241);
			getApplicationContext().unbindService(StartService.mConnection);
		}
		// Reloads the full history on every resume, which also resets the filter to the all tab.
		selectAllTab();

		// Both list listeners are set anew on every resume, replacing the previous ones.
		historylist.setOnItemClickListener(new OnItemClickListener() {
			// Holds the tapped row's number so the dialog's Yes handler, which runs later, can
			// read it.
			String number = null;
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (!ObdefenUtils.getInstance().isNetworkAvailable(getApplicationContext())) {
					String network = getString(R.string.networktip);
					ObdefenUtils.getInstance().buildToast(HistoryActivity.this, network).show();
				} else {
					HistoryCallBean bean = (HistoryCallBean) arg0.getItemAtPosition(arg2);

					number = bean.getPhoneNumber();
					long rowid = bean.getRowid();
					long missed = bean.getMissed();
					// A missed row is marked as seen as soon as it is tapped, before the user
					// answers the dialog.
					if(1 == missed){
						ObdefenUtils.getInstance().changedMissedStatus(HistoryActivity.this, rowid);
					}
					String title = getString(R.string.Sure_Ring);

					AlertDialog.Builder builder = ObdefenUtils.getInstance().buildDialog(HistoryActivity.this, title, null);
					builder.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The network and the 3G/4G setting are checked again because they may
							// change while the dialog is open; the rest mirrors makeCall.
							if (ObdefenUtils.getInstance().isNetworkAvailable(HistoryActivity.this)) {
								
								SharedPreferences perf = HistoryActivity.this.getSharedPreferences("sipsetting", Context.MODE_PRIVATE);
								int is3g4g=perf.getInt("allow3g4gcalls", 1);
								int type=ObdefenUtils.getInstance().getNetWorkType(HistoryActivity.this);
								if(type == 1 && is3g4g == 0){
									String tip = getString(R.string.use3gor4g);
									ObdefenUtils.getInstance().buildToast(HistoryActivity.this, tip).show();
									return;
								}
								
								Intent intent = new Intent();
								intent.setClass(HistoryActivity.this, outcall.class);
								Account acc = StartService.getFirstRegisteredAccount();
								if (acc != null) {
									general.callid = general.getInstance().MakeCall(acc.regid, number);
									HistoryActivity.this.startActivity(intent);
									Log.d("Historycall", "++" + general.callid);
								} else {
									String message = getString(R.string.callfail);
									String title = getString(R.string.attention);
									AlertDialog.Builder builder = ObdefenUtils.getInstance().buildDialog(HistoryActivity.this, title, message);
									builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
										}
									}).show();
								}
							} else {
								String message = getString(R.string.networktip);
								ObdefenUtils.getInstance().buildToast(HistoryActivity.this, message).show();
							}
						}
					});
					builder.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
			}
		});
		
		historylist.setOnItemLongClickListener(new OnItemLongClickListener() {
			String[] edit = getResources().getStringArray(R.array.items_sipeditlist2);
			// Date of the long-pressed row; the Yes handler passes it to deleteCallHistory(String)
			// to remove history by that date.
			String date = "";

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
					HistoryCallBean bean = (HistoryCallBean) arg0.getItemAtPosition(arg2);
					date = bean.getDate();
					String title = getString(R.string.tdelete);
					AlertDialog.Builder builder = ObdefenUtils.getInstance().buildDialog(HistoryActivity.this, title, null);
					builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CallHistoryDBManager dbManager = new CallHistoryDBManager(HistoryActivity.this);
							dbManager.open();
							dbManager.deleteCallHistory(date);
							dbManager.close();
							// The bean is removed by its list position arg2, then the adapter is
							// told to redraw.
							listData.remove(arg2);
							adapter.notifyDataSetChanged();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here; held-key repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (currentPage == 0) {
				// On the list page, back switches the hosting tab to Keypad when a tab host
				// exists, and the key is consumed either way.
				if (asip.tabHost != null) {
					asip.tabHost.setCurrentTabByTag("Keypad");
				}
				return true;
			} else if (currentPage == 1) {
				// Back from details: the slide_back/slide_come pair animates this flip, then the
				// forward pair is restored for the next showCallLog.
				setLeftToRightAnimation();
				viewFlipper.setDisplayedChild(0);
				setRightToLeftAnimation();
				currentPage = 0;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
