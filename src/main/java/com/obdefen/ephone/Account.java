/*
 * Plain data holder for one SIP account, moved between the account editor, the account table and
 * the registration calls. The *_KEY constants name the table columns, and DEFAULT_SORT_ORDER sorts
 * rows by priority. A new instance starts with id and regid at -1, every flag at 0 and every text
 * field empty.
 */
package com.obdefen.ephone;

public class Account {
	//格式：account的表字段名；屬性名；注釋
	//account fields name in table account;attribute name;comment 
	public static final String ID_KEY = "id";//id;id;ID
	public static final String DISPLAYNAME_KEY = "displayname";//displayname;displayname;顯示名
	public static final String DOMAIN_KEY = "domain";//domain;domain;域
	public static final String USERNAME_KEY = "username";//username;username;用戶名
	public static final String PASSWORD_KEY = "password";//password;password;密碼
	public static final String AUTHUSERNAME_KEY = "authusername";//authusername;authuser;已認證用戶名
	public static final String PROXYSERVER_KEY = "proxyserver";//proxyserver;proxyserver;proxy服務器
	public static final String TIMEOUT_KEY = "timeout";//timeout;timeout;timeout
	public static final String VOLCEMAIL_KEY = "volcemail";//volcemail;voicemail;voicemail
	public static final String PHONENUMBER_KEY = "phonenumber";//phonenumber;phonenumber;phonenumber
	public static final String ENABLENATDETECT_KEY = "enablenatdetect";//enablenatdetect;nat;enablenatdetect
	public static final String PREFIXTEXT_KEY = "prefixtext";//prefixtext;prefixtext;prefixtext
	public static final String PREFIX_KEY = "prefix";//prefix;prefix;prefix
	public static final String RINGTONE_KEY = "ringtone";//ringtone;ringtone;ringtone
	public static final String PRIORITY_KEY = "priority";//priority;priority;priority
	public static final String NEEDREG_KEY = "needreg";//needreg;needreg;是否需要注冊
	
	/** The default sort order for this table 默認的顯示,也做爲這個表的默認排序這個東西*/
	public static final String DEFAULT_SORT_ORDER = "  " + PRIORITY_KEY + " ASC";//採用優先級排序的順序

	/**
	 * Stays -1 until the editor assigns StartService.getAvailAccID() just before the first insert.
	 */
	public int id = -1;
	/**
	 * Holds the value returned by CallRegisterSync and is passed to CallUnregister before an
	 * edited account re-registers.
	 */
	public int regid = -1;
	/**
	 * The editor re-registers an edited account only when this is exactly 1.
	 */
	public int needreg = 0;
	public int timeout = 0;
	public int registered = 0;
	public String displayname = "";
	public String domain = "";
	public String username = "";
	public String password = "";
	public String authuser = "";
	public String proxyserver = "";
	public String voicemail = "";
	public String phonenumber = "";
	public String prefixtext = "";
	/**
	 * 1 when the NAT detection box is checked, else 0; a provider pick parses it from the
	 * provider's text.
	 */
	public int nat;
	/**
	 * Spinner position into AccountEditor.prefix_spinner, so 0 is "Null".
	 */
	public int prefix;
	/**
	 * Spinner position into AccountEditor.ringtone_spinner, so 0 is "Classic".
	 */
	public int ringtone;
	public int priority;
	public String resultstr = "";
	
}
