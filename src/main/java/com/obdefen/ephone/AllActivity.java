/*
 * Shows an Android phone app's contacts in three tabs: all contacts, contacts flagged as users of
 * the app's calling service, and an invite picker. List data is read from a local contacts
 * database on background threads and handed to the UI thread through refreshHandler, whose message
 * code is the tab constant. Tapping a contact flips a ViewFlipper to a detail page built from the
 * system contacts provider, where each number starts a call. A long press deletes the contact from
 * the database and deleteHandler trims both cached lists. The invite tab opens a popup to choose
 * SMS or email, loads candidates, collects up to 8 addresses and sends them through an SMS or
 * email intent.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.bean.InviteEntity;
import com.obdefen.db.ContactsDBManager;
import com.obdefen.ephone.controller.ObdefenViewFlipper;
import com.obdefen.ephone.controller.ContactsAdapter;
import com.obdefen.ephone.controller.InviteContactsAdapter;
import com.obdefen.ephone.util.ObdefenUtils;
import com.obdefen.ephone.util.ContactsEntity;
import com.rallanex.asip.general.general;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllActivity extends Activity implements View.OnClickListener {
	
	/**
	 * These three values serve as refreshHandler message codes, as the query type passed to
	 * queryFromContactDB and as values of currentSelected.
	 */
	public static final int SELECT_ALL = 0;
	public static final int SELECT_EPHONE = 1;
	public static final int SELECT_INVITE = 2;
	
	private static final String TAG = "AllActivity";
	
	private FrameLayout contactsLayout = null;
	private RelativeLayout inviteLayout = null;

	/**
	 * Public static view references are assigned in onCreate, so they are null until the first
	 * onCreate and then point at the views of the most recently created instance.
	 */
	public static TextView sipnum = null;
	public static TextView signer = null;
	public static ImageView tower = null;
	
	public static Button all_btn;
	public static Button ephone_btn;
	public static Button invite_btn;
	private Button preview_btn;
	private Button cancel_btn;
	
	public static ListView listview = null;//主页listview
	public static ListView invite_listview = null;//邀请listview
	private ArrayAdapter<ContactDBBean> adapter = null;
	private ArrayAdapter<InviteEntity> inviteAdapter = null;
	
	/**
	 * A null list means the tab must reload from the database. listShowThread and reloadCallback
	 * also drop the other tab's list, so that tab reloads when next shown.
	 */
	public static List<ContactDBBean> allListData = null;//所有联系人列表
	public static List<ContactDBBean> ephoneListData = null;//免费电话联系人列表
	public static List<InviteEntity> inviteListData = null;//邀请联系人列表
	/**
	 * One shared dialog: each loader assigns a new one, and its background thread dismisses it
	 * after posting the refresh message.
	 */
	public static ProgressDialog progress = null;
	public static Handler refreshHandler = null; 
	private static Handler deleteHandler = null;
	
	private ObdefenViewFlipper viewFlipper = null;
	
	private TextView ephone_number_tip;
	private LinearLayout ephoneNumLayout;
	private LinearLayout phoneNumLayout;

	/**
	 * Set by the long-click handler and read by deleteHandler after the database delete;
	 * deleteIndex is a position in whichever list the current tab shows.
	 */
	private String deleteContactId = null;//选中删除的CONTACTID
	private static int deleteIndex = -1;
	public static Context context = null;//防止静态引用,切记慎用该变量!
	private LayoutInflater inflater = null;
	
	private ImageView contact_icon_iv = null;//头像
	private TextView contact_name_tv;//姓名
	
	/**
	 * deleteHandler branches on this value rather than on the message it receives.
	 */
	private int currentSelected;//当前的列表类型
	public static ProgressBar loadProgress = null;
	public static TextView progressNum = null;
	public static Handler reloadCallback = null;
	
	public static AllActivity allActivity = null;
	
	/**
	 * A Thread can be started only once, so threadHasStart guards listShowThread.start();
	 * refreshContacts runs the same body again by wrapping it in a new Thread.
	 */
	private Thread listShowThread = null; 
	private boolean threadHasStart = false;
	
	/**
	 * Filled and emptied by the invite list's item clicks, capped at 8 entries, and cleared each
	 * time the invite list is rebuilt.
	 */
	private final ArrayList<String> sendToList = new ArrayList<String>();
	/**
	 * Stays -1 until a popup button is pressed, and invite() sends nothing while it is -1.
	 */
	private int choice = -1;//0 :sms ,1:email
	
	private PopupWindow popupWindow;
	
	private final int CHOICE_SMS = 0;
	private final int CHOICE_EMAIL = 1;
	
	/**
	 * Created with the activity on the main thread, so startUpdate can post work to the UI from
	 * any thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allactivity);

		//防止静态引用,切记慎用该变量!
		context = this;
		allActivity = this;
		inflater = getLayoutInflater();

		contactsLayout = (FrameLayout) findViewById(R.id.contacts_layout);
		inviteLayout = (RelativeLayout) findViewById(R.id.invite_contacts_layout);
		listview = (ListView) findViewById(R.id.listview);
		invite_listview = (ListView) findViewById(R.id.invite_listview);
		viewFlipper = (ObdefenViewFlipper) findViewById(R.id.viewflipper);

		ephone_number_tip = (TextView) findViewById(R.id.ephone_number_tv);
		ephoneNumLayout = (LinearLayout) findViewById(R.id.ephone_number_layout);
		phoneNumLayout = (LinearLayout) findViewById(R.id.phone_number_layout);
		
		contact_icon_iv = (ImageView) findViewById(R.id.contact_icon_iv);
		contact_name_tv = (TextView) findViewById(R.id.contact_name_tv);
		//获取签名台,
		sipnum = (TextView) findViewById(R.id.tv_sipnum);
		signer = (TextView) findViewById(R.id.tv_sign);
		tower = (ImageView) findViewById(R.id.iv_tower);
		loadProgress = (ProgressBar) findViewById(R.id.pb_loadprogress);
		progressNum = (TextView) findViewById(R.id.tv_progressnum);
		
		
		all_btn = (Button) findViewById(R.id.all_btn);
		all_btn.setOnClickListener(this);
		// Because the All tab starts selected, the selectAllTab call in the first onResume does
		// nothing; the first load comes from listShowThread instead.
		all_btn.setSelected(true);
		ephone_btn = (Button) findViewById(R.id.ephone_btn);
		ephone_btn.setOnClickListener(this);
		invite_btn = (Button) findViewById(R.id.invite_btn);
		invite_btn.setOnClickListener(this);
		preview_btn = (Button) findViewById(R.id.preview_btn);
		preview_btn.setOnClickListener(this);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(this);

		currentSelected = SELECT_ALL;//默认的即显示所有联系人

		//列表显示的handler
		refreshHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case SELECT_ALL:

					adapter = new ContactsAdapter(AllActivity.this,allListData);
					listview.setAdapter(adapter);
					//这里判断hasmap里是否存在所选数据，如果没有或为空则不显示页面，如果存在则显示
					if(allListData!=null&&allListData.size()>0){
						if(contactsLayout!=null){
							contactsLayout.setVisibility(View.VISIBLE);
						}
					}
					break;
				case SELECT_EPHONE:

					adapter = new ContactsAdapter(AllActivity.this,ephoneListData);
					listview.setAdapter(adapter);
					//这里判断hasmap里是否存在所选数据，如果没有或为空则不显示页面，如果存在则显示
					if(ephoneListData!=null&&ephoneListData.size()>0){
						if(contactsLayout!=null){
							contactsLayout.setVisibility(View.VISIBLE);
						}
					}
					break;
				case SELECT_INVITE:
					// Each rebuilt invite list starts with no chosen addresses.
					sendToList.clear();
					inviteAdapter = new InviteContactsAdapter(AllActivity.this, inviteListData);
					invite_listview.setAdapter(inviteAdapter);
					//这里判断hasmap里是否存在所选数据，如果没有或为空则不显示页面，如果存在则显示
					if(inviteListData!=null&&inviteListData.size()>0){
						if(inviteLayout!=null){
							inviteLayout.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		//删除联系人相关操作的handler
		deleteHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(currentSelected){
				case SELECT_ALL:	
					//1.先将删除项从该表中移除
					allListData.remove(deleteIndex);
					adapter.notifyDataSetChanged();
					//2.将免费电话列表中的数据也要删除
					deleteListDataByContactId(ephoneListData);
					break;

				case SELECT_EPHONE:
					/**
					 * 删除动作已经在数据库做了，这里仅仅删除界面列表的相关显示东东
					 */
					//1.先将删除项从该表中移除
					ephoneListData.remove(deleteIndex);
					adapter.notifyDataSetChanged();
					//2.将所有联系人中的数据也要删除
					deleteListDataByContactId(allListData);
					break;
				default:
					/**
					 * 邀请联系人里面的东东不需要删除
					 */
					break;
				}
				super.handleMessage(msg);
			}

		};

		//reload通讯录按钮点击后的相关操作
		reloadCallback = new Handler(){

			@Override
			public void handleMessage(Message msg) {

				ContactsDBManager dbManager = new ContactsDBManager(AllActivity.this);
				dbManager.open();

				if(all_btn.isSelected()){//所有联系人界面

					allListData = dbManager.queryFromContactDB(SELECT_ALL);
					//释放免费Phone列表
					if(ephoneListData!=null){
						ephoneListData.clear();
						ephoneListData = null;
					}
					adapter = new ContactsAdapter(AllActivity.this,allListData);
					listview.setAdapter(adapter);
				}

				if(ephone_btn.isSelected()){//免费电话界面

					ephoneListData = dbManager.queryFromContactDB(SELECT_EPHONE);
					//释放所有联系人列表
					if(allListData!=null){
						allListData.clear();
						allListData = null;
					}
					adapter = new ContactsAdapter(AllActivity.this,ephoneListData);
					listview.setAdapter(adapter);
				}

				dbManager.close();

				super.handleMessage(msg);
			}

		};

		//数据库读取放入线程中操作
		listShowThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ContactsDBManager dbManager = new ContactsDBManager(AllActivity.this);
				dbManager.open();

				allListData = dbManager.queryFromContactDB(SELECT_ALL);

				dbManager.close();

				//释放免费Phone列表
				if(ephoneListData!=null){
					ephoneListData.clear();
					ephoneListData = null;
				}
				refreshHandler.sendEmptyMessage(SELECT_ALL);

				if(progress!=null){
					progress.dismiss();				
				}
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ContactDBBean bean = (ContactDBBean) parent.getItemAtPosition(position);

				// Both layouts are cleared first because showContactDetails only appends rows, so
				// the previous contact's numbers would otherwise remain.
				phoneNumLayout.removeAllViews();
				ephoneNumLayout.removeAllViews();
				// setDisplayedChild inside showContactDetails uses the animations set just before
				// it. The forward flip slides right-to-left, and the back animations are then set
				// ready for the return flip.
				setRightToLeftAnimation();
				showContactDetails(bean);
				setLeftToRightAnimation();
			}
		});

		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Returning true consumes the long press, so no item click follows it while a sync
				// is running.
				if(asip.isLoading){
					ObdefenUtils.getInstance().buildToast(AllActivity.this, "Please do it after synchronous action.").show();
					return true;
				}

				ContactDBBean bean = (ContactDBBean) parent.getItemAtPosition(position);

				deleteContactId = bean.getContactId();
				deleteIndex = position;

				String title = getString(R.string.tdelete);
				String msg = null;

				AlertDialog.Builder builder = ObdefenUtils.getInstance().buildDialog(context,title,msg);

				builder.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The delete runs on the main thread. deleteHandler receives the message
						// only after this click returns, and deleteIndex and deleteContactId must
						// still hold this press's values at that point.
						ContactsDBManager dbManager = new ContactsDBManager(AllActivity.this);
						dbManager.open();

						dbManager.deleteByContactId(deleteContactId);
						dbManager.close();

						deleteHandler.sendEmptyMessage(currentSelected);
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

				return true;
			}
		});
		
		invite_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Toggles the row's checkbox and keeps sendToList in step. For example, with 8
				// addresses already chosen, tapping an unchecked row only shows the toast, and
				// false is recorded for that position. Unchecking removes the first equal address
				// string.
				CheckBox cb_selector = (CheckBox) view.findViewById(R.id.selector_cb);			
				TextView tv_phoneOrEmail = (TextView) view.findViewById(R.id.phone_tv);

				if (!cb_selector.isChecked()) {
					if(sendToList.size()>=8){
						String message = "You can select up to 8 per invitation!";
						ObdefenUtils.getInstance().buildToast(context, message).show();					
					}else{
						sendToList.add(tv_phoneOrEmail.getText().toString().trim());
						cb_selector.setChecked(!cb_selector.isChecked());
					}
				} else {
					sendToList.remove(tv_phoneOrEmail.getText().toString().trim());
					cb_selector.setChecked(!cb_selector.isChecked());
				}
				InviteContactsAdapter.mark.put(position, cb_selector.isChecked());
			}
		});
	}
	
	@Override
	public void onClick(View view) {  	

		// The popup's SMS, email and cancel buttons also land here, because showPopupWindow
		// registers this activity as their listener.
		int id = view.getId();
		switch (id) {
		case R.id.all_btn:				
			selectAllTab();
			break;
		case R.id.ephone_btn:
			// The free-call and invite tabs are blocked during a sync; the All tab is not.
			if(asip.isLoading){
				ObdefenUtils.getInstance().buildToast(this, "Please do it after synchronous action.").show();
				break;
			}
			selectFreeCallTab();
			break;
		case R.id.invite_btn:
			if(asip.isLoading){
				ObdefenUtils.getInstance().buildToast(this, "Please do it after synchronous action.").show();
				break;
			}
			selectInviteTab();
			break;
		case R.id.preview_btn:
			invite();
			break;
		case R.id.cancel_btn:
			selectAllTab();
			break;
		case R.id.btn_sms:
			if(popupWindow!=null){
				popupWindow.dismiss();
				popupWindow = null;
			}
			// The invite layout stays hidden until refreshHandler shows it again with a non-empty
			// list. CHOICE_SMS is also the query type passed to the invite loader.
			inviteLayout.setVisibility(View.GONE);
			String message = context.getString(R.string.Popup_SMS_Tip);
			ObdefenUtils.getInstance().buildToast(context, message).show();
			
			choice = CHOICE_SMS;
			showInviteView(CHOICE_SMS);
			break;
		case R.id.btn_email:
			if(popupWindow!=null){
				popupWindow.dismiss();
				popupWindow = null;
			}
			inviteLayout.setVisibility(View.GONE);
			String message2 = context.getString(R.string.Popup_Email_Tip);
			ObdefenUtils.getInstance().buildToast(context, message2).show();
			
			choice = CHOICE_EMAIL;
			showInviteView(CHOICE_EMAIL);
			break;
		case R.id.btn_cancel:
			if(popupWindow!=null){
				popupWindow.dismiss();
				popupWindow = null;
			}
			selectAllTab();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when the All tab is already selected. It reuses the cached list when one
	 * exists, otherwise it loads the list on a background thread behind a dialog. currentSelected
	 * changes at once, before that load finishes.
	 */
	private void selectAllTab() {		

		if(!all_btn.isSelected()){
			all_btn.setSelected(true);
			ephone_btn.setSelected(false);
			invite_btn.setSelected(false);
			inviteLayout.setVisibility(View.GONE);
			
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			}

			if(allListData==null){
				progress = ProgressDialog.show(this, null, "Loading...");

				new Thread(new Runnable() {

					@Override
					public void run() {
						ContactsDBManager dbManager = new ContactsDBManager(AllActivity.this);
						dbManager.open();

						allListData = dbManager.queryFromContactDB(SELECT_ALL);

						dbManager.close();
						refreshHandler.sendEmptyMessage(SELECT_ALL);
						if(progress!=null){
							progress.dismiss();				
						}
					}
				}).start();
			}else{
				refreshHandler.sendEmptyMessage(SELECT_ALL);
			}		
			currentSelected = SELECT_ALL;
		}
	}

	/**
	 * Same pattern as selectAllTab, for the free-call list.
	 */
	private void selectFreeCallTab() {
		if(!ephone_btn.isSelected()){
			all_btn.setSelected(false);
			ephone_btn.setSelected(true);
			invite_btn.setSelected(false);
			inviteLayout.setVisibility(View.GONE);
			
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			}

			if(ephoneListData==null){
				progress = ProgressDialog.show(this, null, "Loading...");

				new Thread(new Runnable() {

					@Override
					public void run() {
						ContactsDBManager dbManager = new ContactsDBManager(AllActivity.this);
						dbManager.open();

						ephoneListData = dbManager.queryFromContactDB(SELECT_EPHONE);

						dbManager.close();
						refreshHandler.sendEmptyMessage(SELECT_EPHONE);
						if(progress!=null){
							progress.dismiss();				
						}
					}
				}).start();
			}else{
				refreshHandler.sendEmptyMessage(SELECT_EPHONE);
			}

			currentSelected = SELECT_EPHONE;
		}
	}

	/**
	 * Only hides the contact list and shows the popup; the invite list is loaded later, by the
	 * popup's SMS or email button.
	 */
	private void selectInviteTab() {
		if(!invite_btn.isSelected()){
			all_btn.setSelected(false);
			ephone_btn.setSelected(false);
			invite_btn.setSelected(true);
			contactsLayout.setVisibility(View.GONE);
			showPopupWindow();
			currentSelected = SELECT_INVITE;
		}
	}
	
	/**
	 * For example, ["123","456"] builds "smsto:123;456;", and the final ';' is dropped. invite()
	 * calls this only with a non-empty list, so a trailing ';' is always present.
	 */
	private void sendSMS() {

	      StringBuilder sendTo = new StringBuilder("smsto:");

	      for (String phoneOrEmail : sendToList) {
	         sendTo.append(phoneOrEmail).append(";");
	      }

	      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sendTo.substring(0,sendTo.length() -1)));
	      intent.putExtra("sms_body", getText(R.string.invite_message));

	      startActivity(intent);
	}
	
	/**
	 * Joins the addresses with ';' and splits them again into the recipient array; ["a@x","b@y"]
	 * becomes {"a@x","b@y"}. The list must be non-empty, since substring(0,-1) on an empty builder
	 * throws.
	 */
	private void sendEmail() {

		StringBuilder sendTo = new StringBuilder("");
				
	     for (String phoneOrEmail : sendToList) {
	         sendTo.append(phoneOrEmail).append(";");
	     }

		String[] receiver = sendTo.substring(0,sendTo.length() -1).trim().split(";");

		final Intent mEmailIntent      = new Intent(Intent.ACTION_SEND);
		final String emailSubject       =(getText(R.string.invite_subject)).toString();
		final String emailBody = (getText(R.string.invite_message)).toString();

		mEmailIntent.setType("text/plain");
		
		// EXTRA_EMAIL expects a String array of recipients.
		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receiver );
		mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
		mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		startActivity(Intent.createChooser(mEmailIntent,getResources().getString(R.string.str_message)));  
	}
	
	/**
	 * With no chosen addresses it shows a toast; with addresses but choice still -1 it does
	 * nothing.
	 */
	private void invite() {

		if(sendToList.size()>0){
			
			if(choice == CHOICE_SMS){
				sendSMS();
			}
			
			if(choice == CHOICE_EMAIL){			
				sendEmail();
			}
			
		}else{
			String message = context.getString(R.string.Preview_No_Select);
			ObdefenUtils.getInstance().buildToast(context, message).show();
		}
	}

	/**
	 * Drops the old invite list, then asks ContactsEntity for candidates of queryType (CHOICE_SMS
	 * or CHOICE_EMAIL) on a background thread and posts SELECT_INVITE to draw them.
	 */
	private void showInviteView(final int queryType) {

		if(inviteListData!=null){
			inviteListData.clear();
			inviteListData = null;
		}
		progress = ProgressDialog.show(this, null, "Loading...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				ContactsEntity contactsEntity = ContactsEntity.newInstance(getContentResolver());
				inviteListData = contactsEntity.getInviteEntityList(queryType);
				refreshHandler.sendEmptyMessage(SELECT_INVITE);
				if(progress!=null){
					progress.dismiss();				
				}
			}
		}).start();
	}
	
	/**
	 * Each call builds a new popup anchored to the bottom centre of the window, 5 pixels up; the
	 * popupWindow field keeps it so tab switches and the back key can dismiss it.
	 */
	private void showPopupWindow() {
		
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popup_window, null);
		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		
		Button btnSMS = (Button) layout.findViewById(R.id.btn_sms);
		btnSMS.setOnClickListener(this);
		Button btnEmail = (Button) layout.findViewById(R.id.btn_email);
		btnEmail.setOnClickListener(this);
		Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		
		popupWindow.showAtLocation(inviteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,5);
	}

	/**
	 * Fills the detail page: a rounded photo or the default icon, the name, one row per system
	 * phone number (or a placeholder row when there are none), and a calling-service row when
	 * isePhoneUser is 1. It then flips to child 1 and records currentPage.
	 */
	private void showContactDetails(ContactDBBean bean) {

		String contactId = bean.getContactId();
		String displayname = bean.getDisplayname();
		int isePhoneUser = bean.getIsePhoneUser();

		byte[] photo = null;

		// The photo lookup runs only for a non-empty contact id; "".equals(null) is false, so the
		// order of the two checks does not matter.
		if((!"".equals(contactId))&&(contactId!=null)){
			photo = ObdefenUtils.getInstance().getPhotobyContactID(contactId,this);
		}

		if(photo != null){
			Bitmap bitmap = ObdefenUtils.getInstance().getBitmapbyByte(photo);
			Bitmap roundPhoto = ObdefenUtils.getInstance().getRoundedCornerBitmap(bitmap);
			contact_icon_iv.setImageBitmap(roundPhoto);				
		}else{
			contact_icon_iv.setImageResource(R.drawable.head_icon);	      		
		}

		contact_name_tv.setText(displayname);

		/********************************电话号码列表相关********************************/

		List<Map<String, String>> phoneList = getPhoneNumber(contactId);
		int pc = phoneList.size();

		if(pc==0){
			View numView = inflater.inflate(R.layout.number_layout, null);
			
			ImageView number_icon_iv = (ImageView) numView.findViewById(R.id.number_icon_iv);
			TextView number_tv = (TextView) numView.findViewById(R.id.contact_number_tv);

			number_icon_iv.setVisibility(View.GONE);
			number_tv.setText("No available number");
			number_tv.setHeight(60);
			
			phoneNumLayout.addView(numView);
		}

		for(int i=0;i<pc;i++){
			Map<String, String> map = phoneList.get(i);
			final String phone = map.get("phone");

			View numView = inflater.inflate(R.layout.number_layout, null);

			ImageView number_icon_iv = (ImageView) numView.findViewById(R.id.number_icon_iv);
			TextView number_tv = (TextView) numView.findViewById(R.id.contact_number_tv);

			//type应该提取下，然后处理
			number_icon_iv.setImageResource(R.drawable.call);
			number_tv.setText(phone);

			numView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					makeCall(phone);
				}
			});

			// A gap view is inflated on every pass but added only between rows; with 3 numbers the
			// layout gets number, gap, number, gap, number.
			View gapView = inflater.inflate(R.layout.gap_view, null, true);

			if((i+1)!=pc){
				phoneNumLayout.addView(numView);
				phoneNumLayout.addView(gapView);
			}else{
				phoneNumLayout.addView(numView);
			}
		}

		/********************************FreeCall 电话号码列表相关********************************/
		if(isePhoneUser ==1){

			final String phone = bean.getePhoneNumber();

			ephone_number_tip.setVisibility(View.VISIBLE);

			ephoneNumLayout.setVisibility(View.VISIBLE);
			View numView = inflater.inflate(R.layout.number_layout, null);

			ImageView number_icon_iv = (ImageView) numView.findViewById(R.id.number_icon_iv);
			TextView number_tv = (TextView) numView.findViewById(R.id.contact_number_tv);

			number_icon_iv.setImageResource(R.drawable.freecall_logo);
			number_tv.setText(phone);

			numView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					makeCall(phone);
				}
			});
			ephoneNumLayout.addView(numView);
		}else{
			ephone_number_tip.setVisibility(View.GONE);
			ephoneNumLayout.setVisibility(View.GONE);
		}

		viewFlipper.setDisplayedChild(1);
		currentPage = 1;
	}

	/**
	 * 根据contactId从Android系统获取所有号码，包括多个号码
	 * @param contactId 联系人ID
	 */
	private List<Map<String,String>> getPhoneNumber(String contactId){
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String selection = Phone.CONTACT_ID+"=?";

		//通过一个cur 虚拟表对象，
		Cursor cur = context.getContentResolver().query(Phone.CONTENT_URI,null,selection,new String[]{String.valueOf(contactId)},null);

		if(cur!=null){
			while(cur.moveToNext()){
				String number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
				number = number.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
				String type = cur.getString(cur.getColumnIndex(Phone.LABEL));	
				if("".equals(type)||type==null){
					int t = cur.getInt(cur.getColumnIndex(Phone.TYPE));
					type = ObdefenUtils.getInstance().getPhoneType(t);
				}
				Map<String, String> map = new HashMap<String,String>();
				map.put("type", type);
				map.put("phone", number);
				list.add(map);
			}
			cur.close();
		}
		return list;
	}

	/**
	 * 根据contactId从数据库里获取ePhoneNumber，包括多个号码
	 */
	private List<Map<String,String>> getePhoneNumber(String contactId){
		List<Map<String,String>> list = null;

		ContactsDBManager dbManager = new ContactsDBManager(this);
		dbManager.open();
		Cursor cursor = dbManager.queryByContactId(contactId);
		if(cursor!=null&&cursor.moveToFirst()){
			list = new ArrayList<Map<String,String>>();
			String string = cursor.getString(cursor.getColumnIndex("ePhoneNumber"));
			String[] numArr = string.split("&");
			for(String num:numArr){
				Map<String, String> map = new HashMap<String,String>();
				map.put("type", "ePhone");
				map.put("phone", num);
				list.add(map);
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		dbManager.close();
		return list;
	}

	private void setLeftToRightAnimation() {
		viewFlipper.setOutAnimation(this, R.anim.slide_back);
		viewFlipper.setInAnimation(this, R.anim.slide_come);
	}

	private void setRightToLeftAnimation() {
		viewFlipper.setOutAnimation(this, R.anim.slide_right);
		viewFlipper.setInAnimation(this, R.anim.slide_left);
	}

	/**
	 * Removes only the first entry with a matching id, then stops, so the cached size and indexes
	 * are never used after the removal. A null list, meaning a list not yet loaded, is skipped.
	 */
	private void deleteListDataByContactId(List<ContactDBBean> list) {
		if(list!=null){
			int size = list.size();
			for(int i=0;i<size;i++){
				ContactDBBean bean = list.get(i);
				String contactId = bean.getContactId();
				if(contactId.equals(deleteContactId)){
					list.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Needs a network first. It refuses when getNetWorkType returns 1 and the stored
	 * allow3g4gcalls setting (default 1) is 0. Otherwise it needs a registered account: it opens
	 * the outgoing-call screen, then places the call and stores its id in general.callid. With no
	 * account it shows a failure dialog.
	 */
	private void makeCall(String phone) {

		if(ObdefenUtils.getInstance().isNetworkAvailable(context)){

			int allow3g4gcalls = getSharedPreferences("sipsetting", 0).getInt("allow3g4gcalls", 1);

			int netType = ObdefenUtils.getInstance().getNetWorkType(context);

			if((netType == 1)&&(allow3g4gcalls==0)){				
				String message = getString(R.string.use3gor4g);
				ObdefenUtils.getInstance().buildToast(context, message).show();
			}else{

				Intent intent = new Intent();
				intent.setClass(context, outcall.class);

				Account acc = StartService.getFirstRegisteredAccount();

				if(acc!=null){
					startActivity(intent);
					general.callid = general.getInstance().MakeCall(acc.regid, phone);				  
				} else{
					String title = getString(R.string.attention);
					String message = getString(R.string.callfail);

					AlertDialog.Builder builder  = null;
					builder = ObdefenUtils.getInstance().buildDialog(context,title,message);

					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {					 
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show(); 
				}
			}
		}else{
			String message = getString(R.string.networktip);
			ObdefenUtils.getInstance().buildToast(context, message).show();
		}
	}

	/**
	 * Posting through handler lets code on any thread raise this dialog on the UI thread.
	 */
	public void startUpdate() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ObdefenUtils.getInstance().showWindowDialog(AllActivity.this, null, "Data files have been changed, please reload contacts in settings.",getText(R.string.ok).toString());
			}
		});
	}

	/**
	 * Every resume returns to the All tab, which is a no-op on the first resume. If the service is
	 * still bound, it cancels that notification and unbinds.
	 */
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume() called");

		//默认打开所有联系人tab
		selectAllTab();

		//更新信号塔显示color
		ObdefenUtils.getInstance().updateSignTowerStatus(this);
		
		if (StartService.mIsBound) {
			StartService.mIsBound = false;
					
			AsipService.mNM.cancel(331079241);
			getApplicationContext().unbindService(StartService.mConnection);
		}

		if(asip.firstStart){
			if(asip.isLoading){
				loadProgress.setVisibility(View.VISIBLE);
				progressNum.setVisibility(View.VISIBLE);
				// For example, a transfer value of 40 shows "40% Sync in Progress".
				progressNum.setText(new StringBuilder().append(sipsetting.transfer).append("% Sync in Progress").toString());
			}else{
				if(!threadHasStart){
					threadHasStart = true;
					progress = ProgressDialog.show(this, null, "Loading...");
					listShowThread.start();
				}
			}
		}else{
			if(asip.isLoading){
				// While a sync is running, the list cached in sipsetting is shown once and then
				// released. threadHasStart is set so listShowThread is not started on a later
				// resume.
				if(sipsetting.cacheListData!=null){
					allListData = sipsetting.cacheListData;
					adapter = new ContactsAdapter(this,allListData);
					listview.setAdapter(adapter);
					sipsetting.cacheListData = null;					
				}
				threadHasStart = true;
				loadProgress.setVisibility(View.VISIBLE);
				progressNum.setVisibility(View.VISIBLE);
				progressNum.setText(new StringBuilder().append(sipsetting.transfer).append("% Sync in Progress").toString());
			}else{
				if(!threadHasStart){
					threadHasStart = true;
					progress = ProgressDialog.show(this, null, "Loading...");
					listShowThread.start();
				}
			}
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop(){
		Log.v(TAG, "onStop() called");
		super.onStop();
	}

	@Override
	protected void onRestart(){
		Log.v(TAG, "onRestart() called");
		super.onRestart();
	}

	@Override
	protected void onPause(){
		Log.v(TAG, "onPause() called");
		super.onPause();
	}

	/**
	 * Runs listShowThread's body again on a fresh thread, which works whether or not
	 * listShowThread has already been started.
	 */
	public void refreshContacts(){
		new Thread(listShowThread).start();
	}
	
	/**
	 * showContactDetails sets this to 1 and the back key resets it to 0.
	 */
	private int currentPage = 0;//0 is main;1 is details
	
	/**
	 * A first Back press on the list page closes the invite popup if it is showing, otherwise it
	 * switches to the "Keypad" tab. On the details page it flips back to the list. Either way it
	 * returns true, so the activity stays open. Held-down repeats and other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			if(currentPage == 0){
				
				if(currentSelected==SELECT_INVITE&&popupWindow!=null&&popupWindow.isShowing()){
					popupWindow.dismiss();
				}else{
					if(asip.tabHost!=null){
						asip.tabHost.setCurrentTabByTag("Keypad");
					}
				}
				currentPage = 0;
			}	
			// A separate check rather than an else: the block above leaves currentPage at 0, so
			// both blocks never run on the same press.
			if(currentPage == 1){
				setLeftToRightAnimation();
				viewFlipper.setDisplayedChild(0);
				setRightToLeftAnimation();
				currentPage = 0;
			}		
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}  
}
