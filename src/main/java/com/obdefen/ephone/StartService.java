package com.obdefen.ephone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings.Secure;
import android.util.Log;
import android.util.Xml;

import com.obdefen.db.ContactsDBManager;
import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlSerializer;

public class StartService extends Service {
	private final static String NETCONN_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private final static String TAG = "StartService";

	public static int SDK;

	private Uri mUri;
	public static Context context;
	public static boolean mIsBound = false;
	public static AsipService mBoundService;
	public static VoicemailService mVoicemailService;
	public static ObdefenVMService obdefenVMService;
	public static int[] Position = new int[8];
	public static String displayname = "";
	public static ArrayList<Account> Accounts = new ArrayList<Account>();
	public static ArrayList<Account> Accounts2 = new ArrayList<Account>();
	public static String UDID = "";
	public static String USER_AGENT = "";
	public static int accountedit = -1;
	public static boolean flag = false;
	public static SoundPool snd;
	public static int hitOkSfx;
	public static int hitOkSfx0;
	public static int hitOkSfx1;
	public static int hitOkSfx2;
	public static int hitOkSfx3;
	public static int hitOkSfx4;
	public static int hitOkSfx5;
	public static int hitOkSfx6;
	public static int hitOkSfx7;
	public static int hitOkSfx8;
	public static int hitOkSfx9;
	public static int hitOkSfx10;
	public static int hitOkSfx11;
	public static int hitOkSfx12;

	private static int status = 0;
	static AccountProvider db, db0;
	public static final String[] prefix_spinner ={"", "+","0","00","1","011"};
	public String id;
	public int id2;
	public String username;
	public String password;
	public int regstation;
	String value = "unReg";

	private static Handler RegReceiver = new Handler();
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes, used as the delay in start().
	 */
	private static long shortTimeInterval = 1000 * 60 * 30; 
	public static boolean menuContext = false;
	static int bluetooth=0;
	private AudioManager audioManager;
	public static boolean stackinit = false;
	public static boolean ConnectionChange = false;
	private static NetworkReceiver netReceiver = null;
	public static int actionType = -1;
	public static int regFlag = 0;
	public static boolean runInBackground = false;
	public static boolean resetFlag = false;
	public static String jsessionId = "";
	public static String canadaKey = "";
	public static String usaKey = "";

	public static class SipSetting {

		int sip_stun;
		String sip_stun_server,rtp_port;
		public String prefix;
		public String remove_prefix;
		public int enablelog;
		public int bluetooth;
		int echo_suppress;
		public int prefix2;
		public String codec;

		public SipSetting(String sip_stun_server,  int sip_stun,	     
				int echo_suppress, String rtp_port, String prefix, int prefix2, String remove_prefix,int bluetooth,int enablelog,String codec) {

			this.sip_stun_server = sip_stun_server;

			this.sip_stun = sip_stun;
			this.echo_suppress=echo_suppress;
			this.rtp_port=rtp_port;
			this.prefix=prefix;
			this.remove_prefix=remove_prefix;
			this.prefix2=prefix2;
			this.bluetooth=bluetooth;
			this.enablelog=enablelog;
			this.codec = codec;
		}

	}

	/** sipsetting preferences */  
	private static SharedPreferences sharedPreferences;

	public class StartBinder extends Binder {
		StartService getService() {
			return StartService.this;
		}
	}

	/**
	 * Returning null means this service cannot be bound. Other classes reach its state through the
	 * static fields.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resolver = getContentResolver();
		context = getBaseContext();
        Log.v("tbp", "StartService onCreate()");
		// The map must exist and context must be set before the observer is built, because its
		// constructor fills the map from the current raw contacts.
		map = new HashMap<String, Integer>();
		executorService = Executors.newFixedThreadPool(5);

        if (cObserver == null) {
            cObserver = new ContactsObserver(new Handler());
        }
        resolver.registerContentObserver(RawContacts.CONTENT_URI,true,cObserver);
		// Build.VERSION.SDK is a string, so it is parsed into an int here.
		SDK = Integer.parseInt(Build.VERSION.SDK);
		UDID=getUDID();
		Log.d(TAG, "UDID="+UDID);
		USER_AGENT = "Obdefen ePhone v" + ObdefenUtils.getInstance().getVersion(context) + " Android " + android.os.Build.VERSION.RELEASE;
		Log.d(TAG, "User-Agent="+USER_AGENT);
		db=new AccountProvider(StartService.this);
		Log.v("start service", "========>creat");
		// Loaded before loadingThread starts, because that thread initializes the general call
		// stack.
		loadNativeLibrary();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Muting and then unmuting leaves the microphone unmuted when the service starts.
		audioManager.setMicrophoneMute(true);
		Log.v("start service", "mic mute" + audioManager.isMicrophoneMute());
		audioManager.setMicrophoneMute(false);
		Log.v("start service", "mic mute" + audioManager.isMicrophoneMute());

		loadingThread = new Thread() {
			public void run() {
				StartService.sharedPreferences = getSharedPreferences("sipsetting", 0);
				general.callid = -1;
				status = 0;
				String logfile = getFilesDir()+"/obdefen_log.txt";
				String wav = "ring.wav";
				String stun="";
				String proxy="";
				String outproxy="";
				String local ="";

				bluetooth=0;
				SipSetting sip = Get();
				String rtp = sip.rtp_port;
				int ec = sip.echo_suppress;

				bluetooth=sip.bluetooth;
				general.getInstance().SetLog(sip.enablelog);
				// A nonzero status is treated as a successful stack start. Sounds, the stackinit
				// flags and the network receiver are only set up in that case.
				status = general.callsysteminit(logfile,wav,stun,proxy,outproxy,local,rtp,ec);
				Log.v("start    ", ""+status);

				if(status!=0){
					snd = new SoundPool(15, 0, 0);
					hitOkSfx0 = snd.load(getBaseContext(), R.raw.click0, 0);
					hitOkSfx1 = snd.load(getBaseContext(), R.raw.click1, 0);
					hitOkSfx2 = snd.load(getBaseContext(), R.raw.click2, 0);
					hitOkSfx3 = snd.load(getBaseContext(), R.raw.click3, 0);
					hitOkSfx4 = snd.load(getBaseContext(), R.raw.click4, 0);
					hitOkSfx5 = snd.load(getBaseContext(), R.raw.click5, 0);
					hitOkSfx6 = snd.load(getBaseContext(), R.raw.click6, 0);
					hitOkSfx7 = snd.load(getBaseContext(), R.raw.click7, 0);
					hitOkSfx8 = snd.load(getBaseContext(), R.raw.click8, 0);
					hitOkSfx9 = snd.load(getBaseContext(), R.raw.click9, 0);
					hitOkSfx10 = snd.load(getBaseContext(), R.raw.clickstar, 0);
					hitOkSfx11 = snd.load(getBaseContext(), R.raw.clickpound, 0);
					Log.v("start service", "send");
					stackinit=true;
					WizardActivity.stackinit=true;
					
					// The receiver is registered only after the stack has started, so network
					// changes are not forwarded before that.
					if (netReceiver == null) {
						netReceiver = new NetworkReceiver();
					}
					IntentFilter filter = new IntentFilter(NETCONN_ACTION);
					context.registerReceiver(netReceiver, filter);
					general.getInstance().handleAction();
				}
			}
		};
		loadingThread.start();
		Log.v("start service", "" + shortTimeInterval);
		// The boot flag is cleared so that this bind happens once per boot. mIsBound is set right
		// away, before onServiceConnected has delivered mBoundService.
		if (BootReceiver.boot) {
			Log.v(TAG, "ePhone app boot");
			BootReceiver.boot = false;
			getApplicationContext().bindService(new Intent(this,AsipService.class), mConnection,Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
	}

	private String getLocalMacAddress() {
		String result = "";
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		if (mac != null) {
			if (mac.indexOf(".") != -1) {
				result = mac.replaceAll("\\.", "");
			}
			// Strips colon separators, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A null MAC
			// gives "".
			if (mac.indexOf(":") != -1) {
				result = mac.replaceAll(":", "");
			}
		} else {
			result = "";
		}
		return result;
	}

	private String getUDID() {
		String temp = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		if (null == temp)
			temp = "";

		temp += getLocalMacAddress();
		StringBuilder sb = new StringBuilder(temp);

		// Pads with zeros up to 40 characters: a 16 character ANDROID_ID plus a 12 digit MAC gives
		// 28, so 12 zeros are appended. An input already 40 or longer is neither padded nor cut.
		for (int i = 0; i < 40 - temp.length(); i++)
			sb.append("0");

		return sb.toString();
	}

	/**
	 * Unregisters the receiver only if it was ever created, and cancels any pending delayed task
	 * from start().
	 */
	public static void Destroy() {
		Log.d("start service", "============> onDestroy");
		if(netReceiver != null){
			context.unregisterReceiver(netReceiver);
		}
		RegReceiver.removeCallbacks(mTask);
	}

	@Override
	public void onDestroy() {
		resolver.unregisterContentObserver(cObserver);
		executorService.shutdown();
		super.onDestroy();
	}

	public static void start() {

		RegReceiver.postDelayed(mTask, shortTimeInterval);
	}

	private static Runnable mTask = new Runnable() {
		public void run() {
		}
	};

	public static void setRegisterResult(int regid, int regresult,String result) {
		Iterator<Account> i = Accounts.iterator();
		while (i.hasNext()) {
			Account acc = i.next();
			// Only the first account with this regid is updated. A result of 0 resets regid to -1,
			// so later results for that old regid match nothing. The menu is told to refresh even
			// when no account matched.
			if (acc.regid == regid) {
				acc.registered = regresult;
				if (0 == regresult)
					acc.regid = -1;
				acc.resultstr = result;
				break;
			}
		}
		if (menu.handler != null)
			menu.handler.sendEmptyMessage(0);
	}

	/**
	 * Every account is reset to unregistered first. Only accounts with needreg set to 1 get a new
	 * regid, and the rest keep -1.
	 */
	public static void reRegisterAllAccount() {
		for (int i = 0; i < Accounts.size(); i++) {
			Account acc = Accounts.get(i);

			acc.registered = 0;
			acc.regid = -1;
			acc.resultstr = "";
			if (1 == acc.needreg) 
				acc.regid = general.getInstance().CallRegisterSync(
						acc.domain, acc.username, acc.displayname, acc.authuser, acc.password, "*", acc.proxyserver,acc.timeout, acc.nat);
		}
	}

	/**
	 * Returns null when no account has registered equal to 1, because acc is cleared after each
	 * mismatch.
	 */
	public static Account getFirstRegisteredAccount() {
		Account acc = null;
		Iterator<Account> i = Accounts.iterator();
		while (i.hasNext()) {
			acc = i.next();
			Log.v("start list", "" + acc.registered);
			if (1 == acc.registered){
				Log.v("start list", "" + acc.displayname);
				break;
			}
			acc = null;
		}
		return acc;
	}

	public static Account getAccount(int id) {
		Account acc = null;
		Iterator<Account> i = Accounts.iterator();
		while (i.hasNext()) {
			acc = i.next();
			if (acc.id == id)
				break;
			acc = null;
		}
		return acc;
	}

	public static Account getAccountFromRegid(int regid) {
		Account acc = null;
		Iterator<Account> i = Accounts.iterator();
		while (i.hasNext()) {
			acc = i.next();
			if (acc.regid == regid)
				break;
			acc = null;
		}
		return acc;
	}

	/**
	 * Returns the smallest positive id not in use, for example 3 when the ids are {1, 2, 4}.
	 */
	public static int getAvailAccID() {
		int id = 1;
		boolean found = false;
		while (true) {
			found = false;
			for (int i = 0; i < Accounts.size(); i ++) {
				if (Accounts.get(i).id == id) {
					found = true;
					break;
				}
			}
			if (found == false)
				return id;
			else
				id ++;
		}
	}

	/**
	 * This relies on the list being ordered by priority. If the last priority is 3 the result is
	 * 4, and an empty list gives 0.
	 */
	public static int getLastPriority() {
		int size = Accounts.size();
		if (0 == size)
			return 0;
		else
			return Accounts.get(size-1).priority + 1;
	}

	public static void addAccount(Account acc) {
		Accounts.add(acc);
	}

	public static Account findAccountById(int accid) {
		Account acc = null;
		Iterator<Account> i = Accounts.iterator();
		while (i.hasNext()) {
			acc = i.next();
			if (acc.id == accid)
				break;
			acc = null;
		}
		return acc;
	}

	/**
	 * sharedPreferences is only assigned inside loadingThread, so this must not run before that
	 * thread has started its work. Many values are read here, but only the ones passed to
	 * SipSetting are kept.
	 */
	public static SipSetting Get() {
		String outbound_proxy = sharedPreferences.getString("outbound_proxy", "");
		String local_port = sharedPreferences.getString("local_port", "");
		String rtp_port = sharedPreferences.getString("rtp_port", "4000");
		int sip_stun = sharedPreferences.getInt("sip_stun",0);  
		String sip_stun_server = sharedPreferences.getString("sip_stun_server", "");
		String codec= sharedPreferences.getString("codec", "1,0,0");
		Log.v("=========",codec+"");
		int vad = sharedPreferences.getInt("vad",1);
		int rfc3605_support = sharedPreferences.getInt("rfc3605_support",1);
		int echo_suppress = sharedPreferences.getInt("echo_suppress",0);
		int disable_sleep = sharedPreferences.getInt("disable_sleep",0);
		String prefix = sharedPreferences.getString("prefix", "");
		int prefix2 = sharedPreferences.getInt("prefix2",0);
		String remove_prefix = sharedPreferences.getString("remove_prefix", "");
		int default_ringtone = sharedPreferences.getInt("default_ringtone",0);

		int ringing_mode = sharedPreferences.getInt("ringing_mode",1);
		int mic_volume = sharedPreferences.getInt("mic_volume",5);

		int bluetooth=sharedPreferences.getInt("bluetooth",1);

		int background_photo = sharedPreferences.getInt("background_photo",2);
		int enable_log = sharedPreferences.getInt("enable_log",0);
		int enable_transfer = sharedPreferences.getInt("enable_transfer",1);
		int ring_volumn = sharedPreferences.getInt("ring_volumn", 8);
		int callin_volumn = sharedPreferences.getInt("callin_volumn", 8);
		SipSetting sipsetting = new SipSetting(sip_stun_server,  sip_stun, echo_suppress,rtp_port, prefix, prefix2, remove_prefix,bluetooth,enable_log,codec);
		return sipsetting;
	}
	public static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((AsipService.AsipBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	public static ServiceConnection mVoiceMailConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mVoicemailService= ((VoicemailService.VoicemailBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mVoicemailService=null;
		}
	};

	public static ServiceConnection obdefenVMConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			obdefenVMService= ((ObdefenVMService.VoicemailBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			obdefenVMService=null;
		}
	};


	static void loadNativeLibrary() {
		Log.e("asip", "loadNativeLibrary.... ");
		try
		{
			System.loadLibrary("asip");
		}
		catch (Exception ex)
		{
			Log.e("asip", "failed to copy native library: " + ex);
		}
	}

	public static void disablestun() {
		SharedPreferences.Editor SipSettingEditor = sharedPreferences.edit();
		SipSettingEditor.putInt("sip_stun",0);
		SipSettingEditor.commit();
	}
	private HashMap<String, Integer> map = null;
	private ExecutorService executorService = null;
	private ContentResolver resolver = null;
	
	private void updateContactsData(String id){
		Cursor cursor = queryChangedItem(id);
		if(cursor != null){
			int count = cursor.getCount();
			cursor.close();
			// No row in Contacts for this id means the contact is gone, so only the local copy is
			// removed. Otherwise the local copy is replaced by deleting and then reinserting it
			// before the emails are sent.
			if(count == 0){
				deleteChangedItem(id);
				if(AllActivity.reloadCallback != null){
					AllActivity.reloadCallback.sendEmptyMessage(0);
				}
				return;
			}
			deleteChangedItem(id);
			insertContactsData(id);
			if(AllActivity.reloadCallback != null){
				AllActivity.reloadCallback.sendEmptyMessage(0);
			}
			updateChangedItem(id);
		}
	}
	
	private void insertContactsData(String id){
		Cursor cursor = queryChangedItem(id);
		if(cursor != null){
    		ContactsDBManager dbManager = new ContactsDBManager(context);
    		dbManager.open();
    		dbManager.insertAllToContactDB(cursor);
    		dbManager.close();
		}
	}
	
	private void deleteChangedItem(String id){
		ContactsDBManager dbManager = new ContactsDBManager(this);
		dbManager.open();
		dbManager.deleteByContactId(id);
		dbManager.close();
	}
	
	private Cursor queryChangedItem(String id){
		Uri uri = Contacts.CONTENT_URI;
		String[] projection = {Contacts._ID,Contacts.DISPLAY_NAME, Contacts.PHOTO_ID};
		String selection = Contacts._ID + "=?";
		Cursor cursor = getContentResolver().query(uri, projection, selection, new String[] {id}, null);
		return cursor;
	}
	
	private void updateChangedItem(String id){
		Cursor eCur = context.getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", new String[] {id}, null);
		// Nothing is built or sent when the contact has no email rows.
		if(eCur != null && eCur.getCount() > 0){
			XmlSerializer serializer = Xml.newSerializer();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			try{
				serializer.setOutput(outStream, "UTF-8");
				serializer.startDocument("UTF-8", true);
				String nameSpace = "http://activephonebook.obdefen.net/XMLSchema";
				serializer.startTag(nameSpace, "ActivePhoneBook");
				while (eCur.moveToNext()) {
					String email = eCur.getString(eCur.getColumnIndex(Email.DATA));
					serializer.startTag(null, "Contacts");
					serializer.attribute(null, "id", id);
					serializer.startTag(null, "emailAddress");
					serializer.text(email);
					serializer.endTag(null, "emailAddress");
					serializer.endTag(null, "Contacts");
				}
				serializer.endTag(nameSpace, "ActivePhoneBook");
				serializer.endDocument();
				// The serializer invents the prefix n0 for the namespace on the root tag, so
				// stripping "n0:" and ":n0" turns <n0:ActivePhoneBook xmlns:n0="..."> into
				// <ActivePhoneBook xmlns="...">, a default namespace, while the unprefixed child
				// tags stay unchanged.
				String xmlResult = new String(outStream.toByteArray()).replace( "n0:", "" ).replace( ":n0", "" ) ;
				// Credentials come from the first launch preferences and are empty strings when
				// they were never saved.
				SharedPreferences cfgPreference = getSharedPreferences("CfgCreateInFirstLuncher",0);
				String username = cfgPreference.getString("username", "");
				String password = cfgPreference.getString("password", "");
				ObdefenUtils.getInstance().verify(context, username, password, xmlResult);
				outStream.flush();
				outStream.close();
			} catch (Exception e){
				Log.v(TAG,"Update Contacts DB Item error :" + e.toString());
			}
			if(AllActivity.reloadCallback != null){
				AllActivity.reloadCallback.sendEmptyMessage(0);
			}
		}
		if(eCur != null){
			eCur.close();
		}
	}
    private ContactsObserver cObserver = null;
    public static Thread loadingThread; 
    /**
     * Keeps a snapshot of raw contact id to VERSION so a change notification can be narrowed down
     * to the rows that actually changed or are new.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler) {
            super(handler);
            Log.v("tbp", "contacts observer handler");
            if(map != null){
    			map.clear();
    		}
            Uri uri = RawContacts.CONTENT_URI;
    		String[] projection = {RawContacts._ID, RawContacts.VERSION};
    		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
    		if (cursor != null && cursor.getCount() > 0) {
    			while(cursor.moveToNext()){
    				String id = cursor.getString(cursor.getColumnIndex(RawContacts._ID));
    				int version = cursor.getInt(cursor.getColumnIndex(RawContacts.VERSION));
    				map.put(id, version);
    			}
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
        }

        @Override
        public void onChange(boolean selfChange) {
		// Every notification during the initial contacts load is dropped, so edits made in that
		// window are only picked up by a later notification.
		if(asip.isLoading) {
			// Ignore the changes while the initial loading of contacts is in progress.
			return;
		}
        	Uri uri = RawContacts.CONTENT_URI;
 		String[] projection = {RawContacts._ID, RawContacts.VERSION, RawContacts.CONTACT_ID};
 		Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
 		if (cur != null){
			while(cur.moveToNext()){
				final String id = cur.getString(cur.getColumnIndex(RawContacts._ID));
				final String contactId = cur.getString(cur.getColumnIndex(RawContacts.CONTACT_ID));
				int version = cur.getInt(cur.getColumnIndex(RawContacts.VERSION));
				// A known id with a different version is refreshed and a new id is inserted. Work
				// runs on the pool of 5 threads, so tasks for different contacts may overlap.
				if (map.containsKey(id)) {
					int old_version = map.get(id);
					if(version != old_version){
						map.put(id, version);
						executorService.submit(new Runnable() {
							@Override
							public void run() {
								updateContactsData(contactId);
							}
						});
					}
				} else {
					map.put(id, version);
					executorService.submit(new Runnable() {
						@Override
						public void run() {
							insertContactsData(contactId);
							if(AllActivity.reloadCallback != null){
								AllActivity.reloadCallback.sendEmptyMessage(0);
							}
							updateChangedItem(contactId);
						}
					});
				}
			}
			cur.close();
 		}
        }
    }
    public class NetworkReceiver extends BroadcastReceiver{
		private Context mContext;
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "Current Network Type changed.");
			mContext = context;
			int type = -1;
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if(netInfo!=null && netInfo.isAvailable()) {
				int netType = netInfo.getType();
				// type stays -1 when the stack has not started or the network is neither Wi-Fi nor
				// mobile, and that -1 is still sent to the handler.
				if (netType == ConnectivityManager.TYPE_WIFI && stackinit) {
					Log.v(TAG,"Current network type is WIFI.");
					type = 0;
				} else if (netType == ConnectivityManager.TYPE_MOBILE && stackinit ) {
					Log.v(TAG,"Current network type is 3G or 4G.");
					type = 1;
				}
				if (sipsetting.netHandler != null) {
					Message msg = new Message();
					msg.what = type;
					sipsetting.netHandler.sendMessage(msg);
				}
			}else{
				Log.v(TAG,"Network is not available");
			}
			ObdefenUtils.getInstance().updateSignTowerStatus(context);
	    }
	}
}
