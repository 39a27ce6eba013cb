/*
 * Bundles the app's helper routines on one cloneable class with no instance fields. Provisioning
 * takes a server payload through getConfigureFileContent (Base64 decode, then 3DES decrypt with a
 * key from build3DesKey). analyConfigure then stores the XML fields in the "AccountConfigure"
 * preferences, and registerToObdefenServer reads them back into the single account kept in
 * StartService.Accounts and the AccountProvider table. Contact verification runs
 * collectVerifyData, buildVerifyXml, verify or sendVerifyXml, and finally updateDBByVerifyXML,
 * which writes each contact's flag into the local contacts database. The rest are stateless
 * helpers for HTTPS requests, contact lookups, bitmaps, network checks and the connection
 * indicator that several screens expose through static fields.
 */
package com.obdefen.ephone.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.obdefen.bean.EntityBean;
import com.obdefen.db.CallHistoryDBManager;
import com.obdefen.db.ContactsDBManager;
import com.obdefen.ephone.Account;
import com.obdefen.ephone.AccountProvider;
import com.obdefen.ephone.AllActivity;
import com.obdefen.ephone.HistoryActivity;
import com.obdefen.ephone.Login;
import com.obdefen.ephone.R;
import com.obdefen.ephone.StartService;
import com.obdefen.ephone.controller.ObdefenDialog;
import com.obdefen.ephone.incall;
import com.obdefen.ephone.menu;
import com.obdefen.ephone.outcall;
import com.obdefen.ephone.sipsetting;
import com.obdefen.ephone.voicemail;
import com.rallanex.asip.general.general;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * ObdefenUtils class
 * It provides some utility Encrypt/Decrypt/URL/Configure etc..
 * Instances are obtained through getInstance(), which clones a shared prototype.
 */
public class ObdefenUtils implements Cloneable{
/**
 * Log tag shared by every method here; ObdefenLog calls in the password-reset code also use it,
 * except one call that logs under "Main".
 */
private static final String TAG = "ObdefenUtils";
	
	//Pre-Share Key
	public static final String PSK = "YOUR_PSK_HERE";
	
	//Config-Server-URL
	public static final String CONFIG_SERVER_URL = "https://appcfg.vendor.example/dms/"+"ePhoneMobileConfig";
	
	//Activate-Server-URL
	public static final String ACTIVATION_SERVER_URL = "https://appcfg.vendor.example/dms/"+"ePhoneMobileActivate";
	
	//Verify-Contacts-URL
	public static final String VERIFY_SELF_URL = "https://aphonebk.vendor.example/v2/Contacts";
	
	public static final String DIALOG_TITLE = "title";
	public static final String DIALOG_MESSAGE = "message";
	public static final String DIALOG_OPERATOR = "operator";
	
	/**
	 * Shared prototype that getInstance() clones
	 */
	private static ObdefenUtils obdefenUtils = null;
	
	static{
		// Runs once when the class loads, so the prototype exists before getInstance can clone it.
		if(obdefenUtils == null){
			obdefenUtils = new ObdefenUtils();
		}
	}
	
	/**
	 * Each call hands back a new shallow copy of the prototype rather than the prototype itself.
	 * Because updateDBByVerifyXML synchronizes on the instance, two objects from separate
	 * getInstance calls do not block each other.
	 */
	public static ObdefenUtils getInstance(){
		ObdefenUtils util = null;
		try{
			// The class implements Cloneable and clone only delegates to Object.clone, so the
			// catch branch below is a fallback that builds a plain new object.
			util = (ObdefenUtils) obdefenUtils.clone();
		}catch(CloneNotSupportedException e){
			Log.v(TAG, "ObdefenUtils class don't support clone, Here will build a new obj. cause:"+e.toString());
			util = new ObdefenUtils();
		}
		return util;
	}
	
	/**
	 * Overridden so getInstance can call clone; the method stays protected, so outside code must
	 * go through getInstance.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Step-1: Base64_Dec, Step-2: 3DES_Dec
	 * @param encodeContent The encoded routing result
	 * @param key pre-share key
	 * @return The configure infomation, an XML document with a result root element
	 */
	public String getConfigureFileContent(String encodeContent, byte[] key){
		// Starts as an empty string so that a failed decryption gives callers "" and never null;
		// analyConfigure ignores "".
		String result = "";
		//Step1 Base64_Dec
		byte[] base64_dec = Base64.decodeFast(encodeContent);
		// The decoded bytes are still ciphertext here, so this log line prints unreadable data.
		Log.v(TAG, " : Base64 decode successed. result="+ new String(base64_dec));
		//Step2 3DES_Dec
		byte[] des3_dec = decryptMode(key, base64_dec);
		// decryptMode returns null on any cipher failure, such as a wrong key, a length that is
		// not a multiple of 8 or bad padding, and that case leaves result as "".
		if(des3_dec != null){
			Log.v(TAG, " : 3DES decrypt successed.");
			// The plaintext bytes are turned into text with the platform default charset.
			result = new String(des3_dec);
		}
		return result;
	}
	
	/**
	 * Analytic XML infomation by XMLPullParser, and store in AccountConfigure ShredPreferences
	 * @param ctx
	 * @param resultStr Configure Infomation XML
	 */
	public void analyConfigure(Context ctx, String resultStr){
		// Null or empty input leaves the stored configuration untouched. The equals call comes
		// first but cannot throw on null, because it is called on the literal.
		if(!"".equals(resultStr)&&resultStr!=null){
			// The same preference file is read by registerToObdefenServer and
			// updateSignTowerStatus, so the keys written below must match the keys read there.
			SharedPreferences share = ctx.getSharedPreferences("AccountConfigure", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = share.edit();
			StringReader reader = new StringReader(resultStr);
			XmlPullParser parse = Xml.newPullParser();
			try{
				parse.setInput(reader);
				String tagName = "";
				String content = "";
				// Walks the document one event at a time; only start tags are inspected, so text,
				// end tags and unknown elements pass through untouched.
				int eventType = parse.getEventType();
				while(eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						Log.v(TAG, " : Begin to analytic configure infomation.");
						break;
					case XmlPullParser.START_TAG:
						tagName = parse.getName();
						if("domain".equals(tagName)){
							// nextText reads the element's text and leaves the parser on the
							// matching end tag, so the parse.next at the bottom of the loop moves
							// on correctly.
							content = parse.nextText();
							// Each value is committed on its own, so a parse error partway through
							// keeps the fields already stored. A tag that appears twice leaves its
							// last value.
							editor.putString("domain", content).commit();
						}
						if("username".equals(tagName)){
							content = parse.nextText();
							editor.putString("username", content).commit();
						}
						if("authusername".equals(tagName)){
							content = parse.nextText();
							editor.putString("authusername", content).commit();
						}
						if("password".equals(tagName)){
							content = parse.nextText();
							editor.putString("password", content).commit();
						}
						if("proxy".equals(tagName)){
							content = parse.nextText();
							editor.putString("proxy", content).commit();
						}
						if("phonenumber".equals(tagName)){
							content = parse.nextText();
							editor.putString("phonenumber", content).commit();
						}
						if("configfile".equals(tagName)){
							content = parse.nextText();
							// The configfile element is stored under the key "configname", not
							// under its tag name.
							editor.putString("configname", content).commit();
						}
						break;
					}
					eventType = parse.next();
				}
				Log.v(TAG, " : Analytic configure infomation successed.");
			}catch(XmlPullParserException e){
				Log.e(TAG, " : analyConfigure() method Exception. Detail: "+e.toString());
			}catch(IOException e){
				Log.e(TAG, " : analyConfigure() method IOException. Detail: "+e.toString());
			}
		}
	}
	
	/**
	 * Register Obdefen's Server
	 * @param ctx
	 */
	public int registerToObdefenServer(Context ctx){
		/**
		 * 1:Store configure infomatin Database
		 * 2:regid != -1 ? needreg=1 : needreg=0;
		 */
		SharedPreferences share = ctx.getSharedPreferences("AccountConfigure", Context.MODE_PRIVATE);
		// Everything below is built from the preferences written by analyConfigure; a missing key
		// becomes an empty string after trim.
		AccountProvider pro = new AccountProvider(ctx);
		Account acc = new Account();
		// The display name is filled from the same phonenumber preference as acc.phonenumber.
		acc.displayname = share.getString("phonenumber", "").trim();
		acc.domain = share.getString("domain", "").trim();
		acc.username = share.getString("username", "").trim();
		acc.password = share.getString("password", "").trim();
		acc.authuser = share.getString("authusername", "").trim();
		acc.proxyserver = share.getString("proxy", "").trim();
		acc.timeout = 0;
		// "*98" is also the number that getContactNameFromNumber maps to "Voice Mail".
		acc.voicemail = "*98";
		acc.phonenumber = share.getString("phonenumber", "").trim();
		acc.prefixtext = "";
		acc.nat = 0;
		
		acc.prefix = 0;
		acc.ringtone = 0;
		
		// The id and priority come from the static StartService helpers, so this method depends on
		// StartService having been loaded.
		acc.id = StartService.getAvailAccID();
		acc.priority = StartService.getLastPriority();
		// The account starts out unregistered (regid -1, needreg 0). If registration fails, the
		// row saved below still describes an account that does not need registering.
		acc.regid = -1;
		
		acc.needreg = 0;
		acc.resultstr = "";
		acc.registered = 0;
		
		// Clearing first makes this the only in-memory account, which is the Accounts.get(0) entry
		// that unRegisterToObdefenServer later acts on.
		StartService.Accounts.clear();
		StartService.addAccount(acc);
		
		// The provider table is treated as holding at most one account: insert when it is empty,
		// otherwise update with this account.
		Cursor ret = pro.query(null, null, null, null);
		if(ret.getCount()== 0)	pro.insert(acc);
		else	pro.update(acc);
		ret.close();
		
		// The returned id is written onto the same Account object held in StartService.Accounts,
		// so the in-memory list sees it without a reload.
		acc.regid = general.getInstance().CallRegisterSync(acc.domain, acc.username, acc.displayname, acc.authuser, acc.password, "*", acc.proxyserver, acc.timeout, acc.nat);
		
		// Only an id other than -1 sets needreg to 1 and is saved again; on -1 the saved row keeps
		// needreg 0.
		if(acc.regid != -1){
			acc.needreg = 1;
			pro.update(acc);
		}
		
		pro.close();
		// Callers get the raw id and can compare it with -1 to detect failure.
		return acc.regid;
	}
	
	/**
	 * Counts rows of the system contacts table while fetching only the _ID column.
	 */
	public int getContactCount(ContentResolver resolver){
		int count = 0;
		Cursor cursor = null;
		try{
			cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, null, null, null);
			// A null cursor or any exception gives 0, so callers cannot tell an empty address book
			// from a failed query.
			if(cursor == null){
				return count;
			}
			count = cursor.getCount();
			return count;
		}catch(Exception e){
			return count;
		}finally{
			// The finally block closes the cursor even on the early returns above.
			if(cursor != null) cursor.close();
		}
	}
	
	/**
	 * UnRegister
	 * @param ctx
	 */
	public void unRegisterToObdefenServer(Context ctx){
		// Acts only on the first in-memory account and does nothing when the list is null or
		// empty.
		if(StartService.Accounts != null && StartService.Accounts.size() > 0){
			Account acc = StartService.Accounts.get(0);
			if(acc != null){
				// The unregister call uses the stored regid, so it must run before regid is reset
				// to -1 below.
				general.getInstance().CallUnregister(acc.regid);
				acc.needreg = 0;
				acc.registered = 0;
				acc.resultstr = "";
				acc.regid = -1;
				// The reset fields are saved so the stored account agrees with memory: not
				// registered and not needing registration.
				AccountProvider provider = new AccountProvider(ctx);
				provider.update(acc);
				provider.close();
			}
		}
	}
	
	/*********************************** Encrypt/Decrypt Data *********************************************/
	
	public byte[] encryptMode(byte[] keybyte, byte[] src){
		// Returns null on any failure, for example a key of the wrong length for DESede.
		byte[] result = null;
		try{
			SecretKey deskey = new SecretKeySpec(keybyte, "DESede");
			// ECB with PKCS5 padding always adds 1 to 8 bytes, so a 13-byte input gives 16 bytes
			// and a 16-byte input gives 24.
			Cipher c1 = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c1.init(Cipher.ENCRYPT_MODE, deskey);
			result = c1.doFinal(src);
		}catch(Exception e){
			Log.e(TAG, " : encryptMode() method Exception. Detail: "+e.toString());
		}
		return result;
	}
	
	/**
	 * @param keybyte 24Bytes Array
	 * @param src Encrypted Data Ciphertext Data Array
	 * @return Decrypted Data : Plaintext Data Array
	 */
	public byte[] decryptMode(byte[] keybyte, byte[] src){
		// Returns null on any failure; getConfigureFileContent relies on that null to fall back to
		// an empty string.
		byte[] result = null;
		try{
			SecretKey deskey = new SecretKeySpec(keybyte, "DESede");
			// Must use the same transformation and key as encryptMode, and the input length must
			// be a multiple of 8 or doFinal throws.
			Cipher c1 = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c1.init(Cipher.DECRYPT_MODE, deskey);
			result = c1.doFinal(src);
		}catch(Exception e){
			Log.e(TAG, " : decryptMode() method Exception. Detail: "+e.toString());
		}
		return result;
	}
	
	/**
	 * PreShare Key(String) MD5=>byte[16] Cope 8 // DES key 24Byte 
	 * @param psKey 
	 * @return 3DES Key Byte[24]
	 */
	public byte[] build3DesKey(String psKey){
		// Sized 24 from the start, so callers always receive a 24-byte array; only a successful
		// digest fills it.
		byte[] md5_byte = new byte[24];
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.v(TAG, " : Build 3DES Key NoSuchAlgorithmException Cause :"+e.toString());
			return md5_byte;
		}
		byte[] bufferByte = null;
		try {
			// The key text is encoded as UTF-8 before hashing, so the same text always gives the
			// same 16-byte digest.
			bufferByte = md5.digest(psKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, " : Build 3DES Key UnsupportedEncodingException Cause :"+e.toString());
			return md5_byte;
		}
		// Digest bytes 0 to 15 fill the first 16 slots; the loop then copies bytes 0 to 7 into
		// slots 16 to 23, so the key reads K1, K2, K1 in 8-byte blocks.
		System.arraycopy(bufferByte, 0, md5_byte, 0, 16);
		int next = 16;
		for(int i=0;i<8;i++){
			md5_byte[next++] = md5_byte[i];
		}
		Log.v(TAG, " : Build 3DES Key Successed!");
		return md5_byte;
	}
	
	/**
	 * HTTPS GET REQUEST
	 * @param BaseURL DMS server base URL (https)
	 * @param userAgent The userAgent data
	 * @param username 
	 * @param password
	 * @param params query parameters, URL-encoded with the given encoding
	 * @param encode
	 * @return GET Request Response
	 */
	public String sendAndroidHttpsGet(String BaseURL, String userAgent, String username, String password, Map<String, String> params, String encode){
		// Returns the response body only for HTTP 200; any other status or any exception gives
		// null.
		String result = null;
		DefaultHttpClient httpClient = null;
		try{
			String url = null;
			if(params != null){
				StringBuilder sb = new StringBuilder(BaseURL);
				// Each entry is added as key=value&, with only the value URL-encoded. For example
				// {a: "x y"} with "UTF-8" gives "?a=x+y&", and the trailing character is removed
				// below.
				sb.append('?');
				Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, String> entry = it.next();
					sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encode)).append('&');
				}
				// With an empty but non-null map this removes the "?" itself, so the URL is just
				// BaseURL.
				sb.deleteCharAt(sb.length() - 1);
				url = sb.toString();
			}else{
				url = BaseURL;
			}
			
			// Parsed only to get the host and port for the credential scope; a malformed URL
			// throws here and ends in the null result.
			URL serverUrl = new URL(url);
			
			HttpParams httppa=new BasicHttpParams();
			// 50 seconds to connect and 20 seconds of silence on the socket before a read fails.
			HttpConnectionParams.setConnectionTimeout(httppa, 50000);  
			HttpConnectionParams.setSoTimeout(httppa, 20000);
			HttpClientParams.setRedirecting(httppa, true);
			HttpProtocolParams.setUserAgent(httppa, userAgent);
			
			Credentials user_psd_cred=new UsernamePasswordCredentials(username, password);
			// URL.getPort gives -1 when the URL has no explicit port, and -1 in an AuthScope
			// matches any port; the null realm matches any realm.
			AuthScope authscope=new AuthScope(serverUrl.getHost(),serverUrl.getPort(),null);
			CredentialsProvider cred_provider=new BasicCredentialsProvider();
			cred_provider.setCredentials(authscope, user_psd_cred);
			
			httpClient = createHttpClient(httppa); 
			// The credentials are set on the client itself, unlike sendAndroidHttpsPost, which
			// passes them in a per-request context.
			httpClient.setCredentialsProvider(cred_provider);
			
			HttpGet httpget = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpget);
			int repCode = httpResponse.getStatusLine().getStatusCode();
			Log.v(TAG, "[ ANDROID-HTTPS-GET ] - Status Code = "+ repCode);
			if(repCode == 200){
				result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			}else{
				// Aborting releases the connection without reading the body of a failed response.
				httpget.abort();
			}
		}catch(Exception e){
			Log.v(TAG, "[ ANDROID-HTTPS-GET ] - Exception error.Cause = "+ e.toString());
		}finally{
			// Every call builds its own client, so shutting its connection manager down here frees
			// all its connections.
			if(httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		Log.v(TAG, "[ ANDROID-HTTPS-GET ] - Response = "+ result);
		return result;
	}
	
	/**
	 * Android SOAP-XML POST REQUEST
	 * @param BaseURL. base url
	 * @param username
	 * @param password
	 * @param params query parameters
	 * @param info xml string
	 * @param encode
	 * @return Request Info infomation
	 */
	public String sendAndroidHttpsPost(String BaseURL, String userAgent, String username, String password, Map<String, String> params, String info, String encode){
		// Same contract as sendAndroidHttpsGet: the body only for HTTP 200, otherwise null.
		String result = null;
		DefaultHttpClient httpClient = null;
		try{
			String url = null;
			// Builds the query string the same way as the GET method, including removing the "?"
			// when the map is empty.
			if(params != null){
				StringBuilder sb = new StringBuilder(BaseURL);
				sb.append('?');
				Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, String> entry = it.next();
					sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encode)).append('&');
				}
				sb.deleteCharAt(sb.length() - 1);
				url = sb.toString();
			}else{
				url = BaseURL;
			}
			
			URL serverUrl = new URL(url);
			
			HttpParams httppa=new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httppa, 50000);  
			HttpConnectionParams.setSoTimeout(httppa, 20000);
			HttpClientParams.setRedirecting(httppa, true);
			HttpProtocolParams.setUserAgent(httppa, userAgent);
			
			// The target host is given explicitly to execute; a port of -1 (none in the URL)
			// leaves the scheme's default port to be used.
			HttpHost targetHost = new HttpHost(serverUrl.getHost(), serverUrl.getPort(), serverUrl.getProtocol());
			AuthScope authScope = new AuthScope(serverUrl.getHost(), serverUrl.getPort());
			UsernamePasswordCredentials upc = new UsernamePasswordCredentials(username, password);
			CredentialsProvider cp = new BasicCredentialsProvider();
			cp.setCredentials(authScope, upc);
			
			// Credentials travel in this per-request context instead of on the client, so the
			// client built below has no provider of its own.
			HttpContext localcontext = new BasicHttpContext();
			localcontext.setAttribute(ClientContext.CREDS_PROVIDER,cp);
			
			HttpPost httpPost = new HttpPost(url);
			// With a null info the POST goes out with no body. Otherwise the XML is sent as UTF-8,
			// with the request's Content-Type header set to SOAP+XML.
			if(info != null){
				StringEntity requestEntity=new StringEntity(info,"UTF-8");
				requestEntity.setContentType("text/xml");
				httpPost.setHeader("Content-Type","application/soap+xml;charset=UTF-8");
				httpPost.setEntity(requestEntity);
			}
			httpClient = createHttpClient(httppa); 
			HttpResponse httpResponse = httpClient.execute(targetHost, httpPost, localcontext);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			String reason=statusLine.getReasonPhrase();
			Log.v(TAG, "[ ANDROID-HTTPS-POST ] - StatusCode=" + statusCode+" "+ reason);
			if(statusCode == 200){
				result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			}else{
				httpPost.abort();
			}
		}catch(Exception e){
			Log.v(TAG, "[ ANDROID-HTTPS-POST ] - Exception error.Cause = "+ e.toString());
		}finally{
			if(httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Starts true, but ends true only when the server answers 200 and the parsed response reports
	 * success; every other path sets false.
	 */
	public boolean findPasswordPostReq(String usernameOrPhoneNumber){
		boolean flag = true;
		HttpClient httpClient = null;
		try{
			HttpParams httppa=new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httppa, 50000);  
			HttpConnectionParams.setSoTimeout(httppa, 20000);
			HttpClientParams.setRedirecting(httppa, true);
			// Uses a plain default client without createHttpClient or a user agent, and sends one
			// form field, UTF-8 encoded.
			httpClient = new DefaultHttpClient(httppa);
			HttpPost post = new HttpPost("https://secure.vendor.example/sign-up/mobile/getPassword");
			List<NameValuePair> valueParams = new ArrayList<NameValuePair>();
			valueParams.add(new BasicNameValuePair("usernameOrPhoneNumber",usernameOrPhoneNumber));
			HttpEntity entity = new UrlEncodedFormEntity(valueParams, "UTF-8");
			post.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(post);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				String result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				ObdefenLog.v("Main", "findPassword result=" + result);
				flag = initFindPasswordErrorMessage(result);
			}else{
				post.abort();
				flag = false;
			}
		}catch(Exception e){
			ObdefenLog.v(TAG, "findPasswordPostReq() Exception.Cause:"+e.toString());
			flag = false;
		}finally{
			if(httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		return flag;
	}
	
	/**
	 * Null or empty input counts as failure. After that the flag follows the last relevant tag: an
	 * error tag sets false, and a sendEmail of "success" sets true even after an error. A parse
	 * exception returns the flag as it stood, which starts as true.
	 */
	private boolean initFindPasswordErrorMessage(String resultStr){
		boolean flag = true;
		if(resultStr == null || "".equals(resultStr)) return false;
		StringBuilder sb = new StringBuilder("");
		StringReader reader = new StringReader(resultStr);
		XmlPullParser parse = Xml.newPullParser();
		try{
			parse.setInput(reader);
			String tagName = "";
			String content = "";
			int eventType = parse.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					ObdefenLog.v(TAG, " : Begin to analytic find password error infomation.");
					break;
				case XmlPullParser.START_TAG:
					tagName = parse.getName();
					if("error".equals(tagName)){
						flag = false;
						content = parse.nextText();
						// Every error text and non-success sendEmail text is collected, one per
						// line, for display.
						sb.append(content).append("\n");
					}
					if("sendEmail".equals(tagName)){
						content = parse.nextText();
						if(!"success".equals(content)){
							flag = false;
							sb.append(content).append("\n");
						}else{
							flag = true;
						}
					}
					break;
				}
				eventType = parse.next();
			}
			// Removes only the last newline, so "a\nb\n" becomes "a\nb".
			if(sb.length() > 0)	sb.deleteCharAt(sb.length() - 1);
			if(!flag){
				// The message is published through the static Login.errorMessage only on failure;
				// on success the old value is left alone.
				Login.errorMessage = null;
				Login.errorMessage = sb.toString();
			}
			ObdefenLog.v(TAG, " : Analytic find password error infomation successed.");
		}catch(XmlPullParserException e){
			ObdefenLog.e(TAG, " : initFindPasswordErrorMessage() method Exception. Detail: "+e.toString());
		}catch(IOException e){
			ObdefenLog.e(TAG, " : initFindPasswordErrorMessage() method IOException. Detail: "+e.toString());
		}
		return flag;
	}
	
	public List<EntityBean> collectVerifyData(Context cxt){
		//#0 collect data
		ContactsEntity contactsEntity = ContactsEntity.newInstance(cxt.getContentResolver());
		// Returns the list built by ContactsEntity from the content resolver, unchanged.
		List<EntityBean> list = contactsEntity.getEntityList();
		return list;
	}
	
	/**
	 * #1 List<EntityBean> to SOAP.XML
	 * XML's size has limit-value 100, if List<EntityBean> is more than 100, will be sub-list, and each sub-list build one XML.
	 * @param list
	 * @return List<XML>
	 */
	public List<String> buildVerifyXml(List<EntityBean> list){
		// Null or empty input gives an empty list, and callers that loop over the result then send
		// nothing.
		List<String> result = new ArrayList<String>();
		if(list == null || list.size() == 0) return result;
		//need to devide XML
		int count = list.size();
		Iterator<EntityBean> it = list.iterator();
		int max;
		// Number of documents = count / 100 rounded up: 250 entities give 3 (100, 100, 50) and 200
		// give 2.
		if(count % 100 == 0){
			max = count / 100;
		}else{
			max = count / 100 + 1;
		}
		
		//make xml
		for(int j=0; j<max; j++){
			// A fresh serializer and buffer per document, so each chunk is a complete standalone
			// XML document.
			XmlSerializer serializer = Xml.newSerializer();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try{
				//set output-stream and encode
				serializer.setOutput(out, "UTF-8");
				//true is declaration yourself
				serializer.startDocument("UTF-8", true);
				
				/**
				 * Only the root tag is written with a namespace; the child tags carry
				 * the "ns1:" prefix in their names directly.
				 */
				String nameSpace = "http://activephonebook.vendor.example/XMLSchema";
				// Only the root is written with a namespace, which makes the serializer declare
				// and use a prefix of its own choosing.
				serializer.startTag(nameSpace, "ActivePhoneBook");
				for(int i=0; i<100 && it.hasNext(); i++){
					EntityBean entity = it.next();
					String id = entity.getContactId();
					List<String> plist = entity.getPlist();
					List<String> elist = entity.getElist();
					
					serializer.startTag(null, "ns1:Contacts");
					// The contact id is written as an attribute of each Contacts element;
					// updateDBByVerifyXML reads the response's id back as the first attribute.
					serializer.attribute(null,"ns1:id",id);
					//email
					for (String number : elist) {
						// Null or empty addresses are skipped so no empty elements are written.
						if(number == null || "".equals(number)) continue;
						serializer.startTag(null, "ns1:emailAddress");
						serializer.text(number);
						serializer.endTag(null, "ns1:emailAddress");
						
					}
					
					//phone
					for (String phone : plist) {
						if(phone == null || "".equals(phone)) continue;
						serializer.startTag(null, "ns1:phoneNumber");
						// Phone numbers go out with punctuation and spaces removed, while email
						// addresses are written as given.
						phone = matchPhoneNumber(phone);
						serializer.text(phone);
						serializer.endTag(null, "ns1:phoneNumber");
					}
					
					serializer.endTag(null, "ns1:Contacts");
				}
				
				serializer.endTag(nameSpace, "ActivePhoneBook");
				serializer.endDocument();
				
				// The buffer holds UTF-8 bytes and is turned into text with the platform default
				// charset.
				String string = new String( out.toByteArray());
				/**
				 * The serializer generates its own "n0" prefix for the namespace,
				 * so the Xml String is rewritten to use the "ns1" prefix the
				 * server expects.
				 */
				String xmlResult = string.replace("n0:", "ns1:").replace(":n0", ":ns1");
				
				result.add(xmlResult);
				out.flush();
				out.close();
			}catch(Exception e){
				Log.v(TAG, "Build Verify XML Exception :"+ e.toString());
			}
		}
		
		return result;
	}
	
	/**
	 * Posts one XML chunk and returns the raw response, or null for empty input or a failed
	 * request. Unlike verify it leaves the database alone; pair it with createUpdateDbThread.
	 */
	public String sendVerifyXml(String xmlStr, String username, String password){
		String result = null;
		if(xmlStr == null || "".equals(xmlStr)) return result;
		Log.v(TAG, "Verify Contact XML = " + xmlStr);
		String BaseURL = VERIFY_SELF_URL;
		String userAgent = StartService.USER_AGENT;
		Map<String, String> params = new HashMap<String, String>();
		// The device id goes in the query string, not in the XML body.
		params.put("deviceId", StartService.UDID);
		try{
			result = sendAndroidHttpsPost(BaseURL,userAgent, username, password, params, xmlStr,"UTF-8");
			Log.v(TAG,"verifyResult="+result);
		}catch(Exception e){//deal Exception.
			Log.e(TAG, " :Request verify contacts info with XML error:"+e.toString());
		}
		return result;
	}
	/**
	 * Runnable for UpdateDBByVerifyXML() by Thread Pool
	 * @param context
	 * @param verifyResult
	 * @return Runnable
	 */
	public Runnable createUpdateDbThread(final Context context, final String verifyResult){
		// The Runnable holds the context and response and calls updateDBByVerifyXML on this
		// instance, so runnables made from the same instance run one at a time.
		Runnable runnable = new Runnable() {
            public void run() {
            	ObdefenUtils.this.updateDBByVerifyXML(verifyResult, context);
            }
        };
		return runnable;
	}
	
	/**
	 * Make phone-number to Digits number
	 * @param phoneNo
	 * @return "(",")", "-", " " are removed.
	 */
	private String matchPhoneNumber(String phoneNo){
		// Removes only hyphens, parentheses and spaces: "(555) 123-4567" becomes "5551234567",
		// while "+" or "." stay in place.
		Log.i(TAG, "matchPhoneNumber() number="+ phoneNo);
		
		String newNumber = phoneNo.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
		return newNumber.trim();
	}
	
	
	/**
	 * SOAP-POST
	 * 1:#0 POST the XML with deviceId = StartService.UDID;
	 * 2:#1 Analytic return XML.
	 * @param xmlStr IF list-pairs too many, more than 100, need to devide small packets
	 */
	@SuppressWarnings("deprecation")
	public void verify(Context context, String username, String password, String xmlStr){
		// Does the same request as sendVerifyXml but updates the database on the calling thread
		// when the response is non-empty, so it blocks until both are done.
		if(xmlStr == null || "".equals(xmlStr)) return;
		Log.v(TAG,"Verify Contact XML = "+ xmlStr);
		String BaseURL = VERIFY_SELF_URL;
		String userAgent = StartService.USER_AGENT;
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceId", StartService.UDID);
		try{
			String result = sendAndroidHttpsPost(BaseURL,userAgent, username, password, params, xmlStr,"UTF-8");
			Log.v(TAG,"verifyResult="+result);
			if(result != null && !"".equals(result)){
				//#1 Update the status 
				updateDBByVerifyXML(result, context);
			}
		}catch(Exception e){//deal Exception.
			Log.e(TAG, " :Request verify contacts info with XML error:"+e.toString());
		}
	}
	
	/**
	 * UPDATE Local contacts.db
	 * @param resultStr Verify Contacts Response XML
	 * @param cont
	 */
	public synchronized void updateDBByVerifyXML(String resultStr, Context cont){
		// Empty or null input returns before the database is opened. The method is synchronized on
		// this instance, so runs through the same instance never interleave their database writes.
		if("".equals(resultStr) || resultStr==null) return;
		String contactId= "";
		int ephone = 0;//default is not epone user
		String phoneNumber = "";
		StringReader reader = new StringReader(resultStr);
		XmlPullParser parse= Xml.newPullParser();
		// The database opened here is closed in the finally block, even when parsing fails.
		ContactsDBManager dbManager = new ContactsDBManager(cont);
		dbManager.open();
		try{
			parse.setInput(reader);
			String name = "";
			String content = "";
			int eventType = parse.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					Log.v(TAG, " : Begin to analytic verify contacts response infomation.");
					break;
				case XmlPullParser.START_TAG:
					name = parse.getName();
					if("Contacts".equals(name)){
						// The id is taken from the element's first attribute, whatever its name,
						// so the response must list the id first; a missing value becomes "".
						contactId = parse.getAttributeValue(0);
						if(contactId == null){
							contactId = "";
						}
					}
					if("ePhone".equals(name)){
						content = parse.nextText();
						// Only the exact text "true" marks the contact as an ePhone user; any
						// other text, including "TRUE", counts as not.
						if("true".equals(content)){
							ephone = 1;
						}else{
							ephone = 0;
						}
					}
					if("phoneNumber".equals(name)){
						// If a contact has several phoneNumber elements, only the last one is
						// written.
						phoneNumber = parse.nextText();
						if(phoneNumber == null){
							phoneNumber = "";
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parse.getName();
					// Each contact is saved when its closing tag is reached, then the values are
					// reset so they do not carry over into the next contact.
					if("Contacts".equals(name)){
						dbManager.updateContactDB(contactId, phoneNumber, ephone);
						contactId = "";
						ephone = 0;
						phoneNumber = "";
					}
					break;
				}
				eventType = parse.next();
			}
			Log.v(TAG, " : Analytic Verify Contact XML infomation successed.");
		}catch(XmlPullParserException e){
			Log.e(TAG, " : analyVerifyContactXML() method Exception. Detail: "+e.toString());
		}catch(IOException e){
			Log.e(TAG, " : analyVerifyContactXML() method IOException. Detail: "+e.toString());
		}finally{
			dbManager.close();
		}
	}
	
	public void prepareContactDBData(Context cont){
		//#1 Load Contacts-DB, and store to local DB 
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[]{ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.PHOTO_ID};
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
		// Reads id, display name and photo id for every system contact, sorted by display name.
		Cursor contactsCursor = cont.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		ContactsDBManager dbManager = new ContactsDBManager(cont);
		dbManager.open();
		// The local table is emptied before the copy, so it ends up mirroring the system contacts
		// and nothing more; the cursor is passed to insertAllToContactDB.
		dbManager.deleteAll();
		dbManager.insertAllToContactDB(contactsCursor);
		dbManager.close();
	}
	
	public void changedMissedStatus(Context ctx, long rowid){
		// Opens the call-history database for a single update of the row with this rowid.
		CallHistoryDBManager dbManager = new CallHistoryDBManager(ctx);
		dbManager.open();
		dbManager.updateMissedStatus(rowid);
		dbManager.close();
	}
	
	/**
	 *    Signal tower to show which has register to obdefen server
	 */
	public void updateSignTowerStatus(Context context){
		/**
		 * 1:Get Phone Number
		 * 2:Is netWork Available?
		 * 3:Is account register success or not?
		 * 4:Which Context is not null,Update status
		 */
		SharedPreferences share = context.getSharedPreferences("AccountConfigure", Context.MODE_PRIVATE);
		// An empty string is treated the same as a missing phone number: no formatting is done.
		String phoneNum = share.getString("phonenumber", "");
		
		if(phoneNum!=null && !"".equals(phoneNum)){
			//Phase phoneNum. XXX-XXX-XXXX
			if(phoneNum.length() >= 6){
				StringBuilder sb = new StringBuilder(phoneNum);
				sb.insert(3, '-');
				sb.insert(7, '-');
				phoneNum = sb.toString();
			}
		}
		
		// Shows "connected" only when a network is up and StartService reports a registered
		// account; the phone number is shown only in that case.
		boolean flag = true;
		if(!isNetworkAvailable(context)) flag = false;
		else{
			Account acc = StartService.getFirstRegisteredAccount();
			if(acc == null) flag = false;
		}
		if(flag) showConnectTower(phoneNum);
		else showNotConnectTower();
	}
	
	/**
	 * Each screen class exposes its context and indicator views as static fields; a non-null
	 * context is taken to mean the views exist. These calls change views, so they must run on the
	 * UI thread.
	 */
	private void showConnectTower(String phoneNum){
		if(menu.context != null){
			menu.tower.setBackgroundResource(R.drawable.tower);
			menu.signer.setTextColor(Color.WHITE);
			menu.signer.setText("Connected");
			menu.sipnum.setVisibility(View.VISIBLE);
			menu.sipnum.setText(phoneNum);
		}
		if(outcall.context != null){
			outcall.tower.setBackgroundResource(R.drawable.tower);
			outcall.signer.setTextColor(Color.WHITE);
			outcall.signer.setText("Connected");
			outcall.sipnum.setVisibility(View.VISIBLE);
			outcall.sipnum.setText(phoneNum);
		}
		if(incall.context != null){
			incall.tower.setBackgroundResource(R.drawable.tower);
			incall.signer.setTextColor(Color.WHITE);
			incall.signer.setText("Connected");
			incall.sipnum.setVisibility(View.VISIBLE);
			incall.sipnum.setText(phoneNum);
		}
		if(AllActivity.context != null){
			AllActivity.tower.setBackgroundResource(R.drawable.tower);
			AllActivity.signer.setTextColor(Color.WHITE);
			AllActivity.signer.setText("Connected");
			AllActivity.sipnum.setVisibility(View.VISIBLE);
			AllActivity.sipnum.setText(phoneNum);
		}
		
		if(HistoryActivity.context != null){
			HistoryActivity.tower.setBackgroundResource(R.drawable.tower);
			HistoryActivity.signer.setTextColor(Color.WHITE);
			HistoryActivity.signer.setText("Connected");
			HistoryActivity.sipnum.setVisibility(View.VISIBLE);
			HistoryActivity.sipnum.setText(phoneNum);
		}
		
		if(voicemail.context != null){
			voicemail.tower.setBackgroundResource(R.drawable.tower);
			voicemail.signer.setTextColor(Color.WHITE);
			voicemail.signer.setText("Connected");
			voicemail.sipnum.setVisibility(View.VISIBLE);
			voicemail.sipnum.setText(phoneNum);
		}
		
		if(sipsetting.context != null){
			sipsetting.tower.setBackgroundResource(R.drawable.tower);
			sipsetting.signer.setTextColor(Color.WHITE);
			sipsetting.signer.setText("Connected");
			sipsetting.sipnum.setVisibility(View.VISIBLE);
			sipsetting.sipnum.setText(phoneNum);
		}
	}
	
	/**
	 * Mirrors showConnectTower for the same screens, using the crossed-out icon, red text and a
	 * hidden number (GONE, so it takes no space).
	 */
	private void showNotConnectTower(){
		if(menu.context != null){
			menu.tower.setBackgroundResource(R.drawable.xtower);
			menu.signer.setTextColor(Color.RED);
			menu.signer.setText("Not Connected");
			menu.sipnum.setVisibility(View.GONE);
		}
		if(outcall.context != null){
			outcall.tower.setBackgroundResource(R.drawable.xtower);
			outcall.signer.setTextColor(Color.RED);
			outcall.signer.setText("Not Connected");
			outcall.sipnum.setVisibility(View.GONE);
		}
		if(incall.context != null){
			incall.tower.setBackgroundResource(R.drawable.xtower);
			incall.signer.setTextColor(Color.RED);
			incall.signer.setText("Not Connected");
			incall.sipnum.setVisibility(View.GONE);
		}
		if(AllActivity.context != null){
			AllActivity.tower.setBackgroundResource(R.drawable.xtower);
			AllActivity.signer.setTextColor(Color.RED);
			AllActivity.signer.setText("Not Connected");
			AllActivity.sipnum.setVisibility(View.GONE);
		}
		
		if(HistoryActivity.context != null){
			HistoryActivity.tower.setBackgroundResource(R.drawable.xtower);
			HistoryActivity.signer.setTextColor(Color.RED);
			HistoryActivity.signer.setText("Not Connected");
			HistoryActivity.sipnum.setVisibility(View.GONE);
		}
		if(voicemail.context != null){
			voicemail.tower.setBackgroundResource(R.drawable.xtower);
			voicemail.signer.setTextColor(Color.RED);
			voicemail.signer.setText("Not Connected");
			voicemail.sipnum.setVisibility(View.GONE);
		}
		if(sipsetting.context != null){
			sipsetting.tower.setBackgroundResource(R.drawable.xtower);
			sipsetting.signer.setTextColor(Color.RED);
			sipsetting.signer.setText("Not Connected");
			sipsetting.sipnum.setVisibility(View.GONE);
		}
	}
	
	public Toast buildToast(Context ctx, String info){
		// Inflates the custom toast layout; the caller chooses the duration and calls show.
		View view = LayoutInflater.from(ctx).inflate(R.layout.toast_obdefen, null);
		TextView msg_tv = (TextView) view.findViewById(R.id.toast_tv);
		msg_tv.setText(info);
		Toast toast = new Toast(ctx);
		toast.setView(view);
		return toast;
	}
	
	public AlertDialog.Builder buildDialog(Context ctx, String title, String message){
		// Returns the builder, not a dialog, so the caller can still add buttons before creating
		// it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_obdefen, null);
		ImageView icon = (ImageView)view.findViewById(R.id.dialog);
		TextView dialog_tv = (TextView)view.findViewById(R.id.dialog_tv);
		dialog_tv.setText(title);
		icon.setImageResource(R.drawable.ephone_logo);
		// The message line and its divider become visible only for a non-empty message; otherwise
		// the layout keeps its default visibility for them.
		if(!"".equals(message) && message != null){
			TextView dialog_message = (TextView)view.findViewById(R.id.dialog_message);
			View divider = (View)view.findViewById(R.id.divider);
			divider.setVisibility(View.VISIBLE);
			dialog_message.setText(message);
			dialog_message.setVisibility(View.VISIBLE);
		}
		dialog.setView(view);
		return dialog;
	}
	
	public void showWindowDialog(Context context, String title, String message, String operator){
		// The dialog is shown if at least one of title, message or operator is non-empty; when all
		// are empty or null nothing happens.
		if((title!=null && !"".equals(title)) || (message != null && !"".equals(message)) || (operator != null && !"".equals(operator))){
			ObdefenDialog dialog = new ObdefenDialog(context,title,message,operator);
			dialog.show();
		}
	}
	
	/*********************************authenticate*********************************************************/
	/**
	 * AUTHENTIC by username and password.  "Basic " + base64( usr:pwd );
	 * @param usr
	 * @param password
	 * @return
	 */
	public String getBase64Auth(String usr, String password){
		// Joins user and password with ":", so a password that contains ":" is still sent whole.
		String comp = usr + ":" + password;
		String retRet = null;
		try{
			// NO_WRAP keeps a line break out of the header value; for example user "a" and
			// password "b" give "Basic YTpi". Bytes come from the platform default charset.
			retRet = "Basic "+ android.util.Base64.encodeToString(comp.getBytes(), android.util.Base64.NO_WRAP);
		}catch(Exception e){
			Log.e(TAG, "getBase64Auth() username="+usr);
		}
		return retRet;
	}
	
	/*********************************End authenticate*********************************************************/
	
	/*********************************Contacts.db**************************************************/
	/**
	 * Get the contacts-photo 
	 * @param contactId
	 * @param cont
	 * @return
	 */
	public byte[] getPhotobyContactID(String contactId, Context cont){
		// Makes two lookups: first the contact's PHOTO_ID, then the photo blob in the Data table
		// under that id.
		byte[] photo = null;
		String photo_id = null;
		//get photo_id
		Uri baseUri1 = ContactsContract.Contacts.CONTENT_URI;
		String[] projection1 = new String[]{ContactsContract.Contacts.PHOTO_ID};
		String selection1 = "_id=?";
		String[] selectionArgs1 = new String[]{contactId};
		Cursor cur1 = cont.getContentResolver().query(baseUri1, projection1, selection1, selectionArgs1, null);
		if(cur1 != null && cur1.moveToFirst()){
			photo_id = cur1.getString(0);
		}
		if(cur1 != null) cur1.close();
		
		//get photo data
		Uri baseUri = ContactsContract.Data.CONTENT_URI;
		String[] projection = {ContactsContract.CommonDataKinds.Photo.PHOTO};
		String ContentId = ContactsContract.Data._ID;
		// If no photo id was found, the selection compares _id with null, matches no row, and the
		// method returns null.
		String selection = ContentId +" = "+photo_id;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cur = cont.getContentResolver().query(baseUri, projection, selection, selectionArgs, sortOrder);
		if(cur != null && cur.moveToFirst()){
			photo = cur.getBlob(0);
		}
		if(cur != null) cur.close();
		return photo;
	}

	/**
	 * Get the contacts-photo by photo_id
	 * @param photoId
	 * @param cont
	 * @return
	 */
	public byte[] getPhotobyPhotoID(long photoId, Context cont){
		byte[] photo = null;
		//get photo data
		String[] projection = {ContactsContract.CommonDataKinds.Photo.PHOTO};
		String ContentId = ContactsContract.Data._ID;
		// The numeric id is placed directly in the selection, so the query matches exactly one
		// Data row or none.
		String selection = ContentId +" = "+photoId;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cur = cont.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		if(cur != null && cur.moveToFirst()){
			byte[] contactIcon = cur.getBlob(0);
			if(contactIcon != null) photo = contactIcon;
		}
		if(cur != null) cur.close();
		return photo;
	
	}
	
	
	/**
	 * Get "phoneType" string by "Type" number
	 * @param type
	 * @return "phoneType" string . eg HOME, MOBILE...
	 */
	public String getPhoneType(int type){
		// Any type not listed below, including custom types, returns "Unknow" exactly as spelled.
		String type_str = "Unknow";
		switch (type) {
		case Phone.TYPE_HOME:
			type_str = "HOME";
			break;
		case Phone.TYPE_MOBILE:
			type_str = "MOBILE";
			break;
		case Phone.TYPE_WORK:
			type_str = "WORK";
			break;
		case Phone.TYPE_FAX_WORK:
			type_str = "FAX_WORK";
			break;
		case Phone.TYPE_FAX_HOME:
			type_str = "FAX_HOME";
			break;
		case Phone.TYPE_PAGER:
			type_str = "PAGER";
			break;
		case Phone.TYPE_OTHER:
			type_str = "OTHER";
			break;
		case Phone.TYPE_CALLBACK:
			type_str = "CALLBACK";
			break;
		case Phone.TYPE_CAR:
			type_str = "CAR";
			break;
		case Phone.TYPE_COMPANY_MAIN:
			type_str = "COMPANY_MAIN";
			break;
		case Phone.TYPE_ISDN:
			type_str = "ISDN";
			break;
		case Phone.TYPE_MAIN:
			type_str = "MAIN";
			break;
		case Phone.TYPE_OTHER_FAX:
			type_str = "OTHER_FAX";
			break;
		case Phone.TYPE_RADIO:
			type_str = "RADIO";
			break;
		case Phone.TYPE_TELEX:
			type_str = "TELEX";
			break;
		case Phone.TYPE_TTY_TDD:
			type_str = "TTY_TDD";
			break;
		case Phone.TYPE_WORK_MOBILE:
			type_str = "WORK_MOBILE";
			break;
		case Phone.TYPE_WORK_PAGER:
			type_str = "WORK_PAGER";
			break;
		case Phone.TYPE_ASSISTANT:
			type_str = "ASSISTANT";
			break;
		case Phone.TYPE_MMS:
			type_str = "MMS";
			break;
		}
		return type_str;
	}
	
	/**
	 * Get "emailType" string by "Type" number
	 * @param type
	 * @return "emailType" string . eg HOME, WORK...
	 */

	public String getEmailType(int type){
		// Email types not listed below return the literal "Unkonw", spelled as here.
		String type_str = "Unkonw";
		switch (type) {
		case Email.TYPE_HOME:
			type_str= "HOME";
			break;
		case Email.TYPE_WORK:
			type_str = "WORK";
			break;
		case Email.TYPE_OTHER:
			type_str = "OTHER";
			break;
		case Email.TYPE_MOBILE:
			type_str = "MOBILE";
			break;
		}
		return type_str;
	}
	/**
	 * Bitmap by byte[]
	 * @param photo_byte
	 * @return
	 */
	public Bitmap getBitmapbyByte(byte[] photo_byte){
		Bitmap photo = null;
		// Null input returns null; bytes that do not decode as an image also give null from
		// decodeStream.
		if(photo_byte == null) return photo;
		ByteArrayInputStream bis = new ByteArrayInputStream(photo_byte);
		photo = BitmapFactory.decodeStream(bis);
		return photo;
	}

	/**
	 * Set Bitmap's RoundedCorner image
	 * @param bitmap
	 * @return
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap){
		Bitmap one = null;
		if(bitmap == null) return one;
		// Draws onto a new ARGB_8888 bitmap of the same size so the cut-off corners can be
		// transparent.
		one = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(one);
		Paint paint = new Paint();
		Rect rectA = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rectA);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// Paints an opaque rounded rectangle with an 8-pixel corner radius as a mask.
		canvas.drawRoundRect(rectF, 8.0f, 8.0f, paint);
		// SRC_IN keeps the source bitmap only where the mask was painted, so the corners outside
		// the rounded rectangle stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rectA, rectA, paint);
		return one;
	}
	
	/**
	 * Build SectionIndex method  
	 * @param name
	 * @return
	 */
	public String getSortKey(String name){
     // Each token of type 2 adds its target followed by the character of name at the token's
     // index; other tokens add their source. The upper-case form is only logged, and the key is
     // returned as built.
     ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);
		StringBuilder sb = new StringBuilder();
		if (tokens != null && tokens.size() > 0) {
			for(int i=0;i<tokens.size();i++){
				final HanziToPinyin.Token token = tokens.get(i);
				// type 2: pinyin token
				if(2 == token.type){
					sb.append(token.target).append(name.charAt(i));
				}else{
					sb.append(token.source);
				}
			}
		}
		Log.v(TAG,"token="+sb.toString().toUpperCase());
		return sb.toString();
	}
	
	/**
	 * Uses the first non-blank character: an ASCII letter returns upper-case, so " apple" gives
	 * "A"; a digit returns "#", so "9x" gives "#"; any other character returns as it is. Null or
	 * blank input also gives "#".
	 */
	public String getAlpha(String str) {
        if (str == null || str.trim().length()==0) {
            return "#";
        }
        String c = str.trim().substring(0, 1);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c).matches()) {
            return c.toUpperCase();
        } else if (Pattern.compile("^[0-9]+$").matcher(c).matches()) {
            return "#";
        }
        return c;
    }
	
	public boolean isNetworkAvailable(Context context) {  
	     ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	     NetworkInfo info = connectivity.getActiveNetworkInfo();  
	     // Only the active network is checked; with no active network the result is false.
	     return info != null && info.isAvailable();  
	}  

	/**
	 * Returns 0 for Wi-Fi, 1 for mobile data, and -1 for any other network type or when no network
	 * is available.
	 */
	public int getNetWorkType(Context context) {  
	     ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	     NetworkInfo info = connectivity.getActiveNetworkInfo();  
	     if (info != null && info.isAvailable()) {
	    	 int type = info.getType();
	    	 if(type == ConnectivityManager.TYPE_WIFI) return 0;
	    	 else if(type == ConnectivityManager.TYPE_MOBILE) return 1;
	     }  
	     return -1;  
	}  
	
	public boolean checkDeviceHasContactsApplication(Context context){
		boolean contactApp = false;
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for(int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // Counts only a package with this exact name that is also flagged as a system app; a
            // user-installed copy does not count.
            if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && packageInfo.packageName.equals("com.android.contacts")) {
            	contactApp = true;
            	break;
            }
        }
		return contactApp;
	}
	
	public void settab(TabWidget tabWidget) {
		// Turns off the strip drawn under the tab row.
		tabWidget.setStripEnabled(false);
	}
	
	/**********************************Contact ID ->> lookup key******************************/
	/** 
	 * get contact lookup uri by name 
	 * @param name contact name 
	 * @return lookup uri built from the contact id and lookup key, or null with no match 
	 */  
	public Uri getContactraw(Context context, String name) { 
	    long lid = -1; 
	    String lookupKey = null;
	    //lid stores the primary key of Contact table. 
	    //we first get lid, then ask Contact for a query uri. 
	    Uri lkup = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, name); 
	    // The filter URI matches the name loosely, and only the first row returned is used.
	    Cursor idCursor = context.getContentResolver().query(lkup, 
	            null, null, null, null); 
	    if(idCursor != null && idCursor.moveToFirst()) { 
	        int idIdx = idCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID); 
	        lid = idCursor.getLong(idIdx); 
	        lookupKey = idCursor.getString(idCursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
	    } 
	    if(idCursor != null) {
	        idCursor.close();
	    }
	    
	    Log.v("===ContactManager===", ""+lid);
	    Log.v("===ContactManager===", ""+name);
	    
	    // When nothing matched, lid stays -1 and lookupKey stays null.
	    return ContactsContract.Contacts.getLookupUri(lid, lookupKey); 
	} 
	/*****************************************************************************/

	/********************************** Call with Contact application ************************************/
	/**
	 * get contact name from call-in phoneNo
	 * @param context
	 * @param phoneNo["+(XXX)XXX-XXX-XXXX", "(XXX)XXX-XXX-XXXX", "1XXX-XXX-XXX"]
	 * @return if no contact return "Unknown"
	 */
	public String getContactNameFromNumber(Context context,String phoneNo){
		// Returns "Unknown" when neither the system contacts nor the local database finds the
		// number, and also when any exception occurs before a result is set.
		String result = "Unknown";
		try{
			String[] selectCause = dealPrefixPhone(phoneNo);
			// Nested SQL REPLACE calls strip parentheses, hyphens and spaces from the stored
			// number, so a stored "(555) 123-4567" is compared as "5551234567".
			String column_temp1 = "REPLACE ("+ContactsContract.CommonDataKinds.Phone.NUMBER+",'(','')";
			String column_temp2 = "REPLACE ("+column_temp1+",')','')";
			String column_temp3 = "REPLACE ("+column_temp2+",'-','')";
			String column = "REPLACE ("+column_temp3+",' ','')";
			// The three ? slots are filled by the three variants from dealPrefixPhone.
			String selection = column+" IN (?,?,?)";
			// "*98" is answered without a query, matching the voicemail number that
			// registerToObdefenServer sets on the account.
			if("*98".equals(phoneNo)){
				result = "Voice Mail";
			}else{
				Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, selectCause, null);
				if(c != null && c.moveToFirst()){
					result = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				}
				if(c != null) c.close();
				// If the system query found no match, result still holds the initial literal, so
				// the local contacts database is asked next and its answer replaces result.
				if(result == "Unknown"){
					//Query DB
					ContactsDBManager dbManager = new ContactsDBManager(context);
					dbManager.open();
					result = dbManager.getDisplaynameByNumber(phoneNo);
					dbManager.close();
				}
			}
			
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Format number
	 * @param phoneNo
	 * @return {"+(XXX)XXX-XXX-XXXX", "(XXX)XXX-XXX-XXXX", "1XXX-XXX-XXX"]
	 */
	public String[] dealPrefixPhone(String phoneNo){
		// Returns three empty strings for null or empty input. "+15551234567" gives the input
		// itself, "15551234567" and "5551234567". "15551234567" gives the input, "5551234567" and
		// "+15551234567". "5551234567" gives the input, "15551234567" and "+15551234567".
		String[] s = new String[]{"","",""};
		if(!"".equals(phoneNo) && phoneNo != null){
			if(phoneNo.startsWith("+1")){
				//for example: DB (+1)XXX-XXX-XXXX
				s[0] = phoneNo;
				s[1] = phoneNo.replace("+", "");//(1)XXX-XXX-XXXX
				s[2] = phoneNo.replace("+1", "");//(XXX)XXX-XXXX
			}
			// This branch covers every non-empty input that does not start with "+1", so exactly
			// one of the two blocks runs.
			if(!phoneNo.startsWith("+1")){
				//for example: call in 1XXX-XXX-XXXX
				//			   call in XXX-XXX-XXXX
				s[0] = phoneNo;
				if(phoneNo.charAt(0) == '1'){//1XXX-XXX-XXXX
					s[1] = phoneNo.substring(1);//XXX-XXX-XXXX
					s[2] = "+"+phoneNo;//+1XXX-XXX-XXXX
				}else{// XXX-XXX-XXXX
					s[1] = "1"+phoneNo;//1XXX-XXX-XXXX
					s[2] = "+1"+phoneNo;//+1 XXX-XXX-XXXX
				}
			}
		}
		return s;
	}
	
	public Bitmap getContactPhotoFromName(ContentResolver content, String name){
		Bitmap photo = null;
		String photo_id = null;
		if(name != null){
			try{
				// Doubling single quotes keeps a name such as O'Brien from ending the quoted
				// string in the selection below.
				name = StringEscapeUtils.escapeSql(name);
				// Needs an exact display-name match and uses only the first contact found.
				Cursor c = content.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name='"+name+"'", null, null);
				if(c!=null && c.moveToFirst()){
					String people_id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					// Looks up the contact's photo id, then reads the photo blob from the Data
					// table under that id.
					Cursor cur1 = content.query(ContactsContract.Contacts.CONTENT_URI,new String[]{ContactsContract.Contacts.PHOTO_ID}, ContactsContract.Contacts._ID+" = '"+people_id+"'" , null, null);
					if(cur1 != null && cur1.moveToFirst()){
						photo_id = cur1.getString(0);
					}
					if(cur1 != null) cur1.close();
					String[] projection = {ContactsContract.CommonDataKinds.Photo.PHOTO};
					String ContentId = ContactsContract.Data._ID;
					String selection = ContentId +" = '"+photo_id+"'";
					Cursor cur = content.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
				
					if(cur != null && cur.moveToFirst()){
						byte[] contactIcon = cur.getBlob(0);
						// A missing blob, or bytes that do not decode as an image, leave the photo
						// null.
						photo = (contactIcon!= null? BitmapFactory.decodeByteArray(contactIcon, 0, contactIcon.length) : null);
					}
					if(cur != null) cur.close();
				}
				if(c != null) c.close();
			}catch(Exception e){
				// Exceptions are only printed; the method then returns whatever photo, possibly
				// null, it had at that point.
				e.printStackTrace();
			}
		}
		return photo;
	}
	
	/**************************************************************/
	/**
	 * Builds an HTTP client that supports both http and https
	 * @param httppa
	 * @return
	 */
	private DefaultHttpClient createHttpClient(HttpParams httppa){
		DefaultHttpClient client = null;
		try{
			// Uses the library's default SSL socket factory for https.
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			
			// Forces HTTP/1.1 and UTF-8 onto the caller's parameters so both request methods share
			// these settings.
			if(httppa != null){
				HttpProtocolParams.setVersion(httppa, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httppa, HTTP.UTF_8);
			}else{
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			}

			// Registers http on port 80 and https on port 443; these are the ports used when a URL
			// gives none.
			SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme(HttpHost.DEFAULT_SCHEME_NAME, PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
		
            // A thread-safe connection manager lets the client be shared across threads; the
            // request methods shut it down after a single use.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httppa, registry);
            client = new DefaultHttpClient(ccm, httppa);
		}catch(Exception e){
			// Any setup failure falls back to a default client, which has none of the timeouts or
			// user agent set by the caller.
			client = new DefaultHttpClient();
		}
		return client;
	}
	
	public String getVersion(Context context){
		// Returns "Unknown" for a null context or when the package's own info cannot be found.
		String versionName = "Unknown";
		if(context != null){
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}
}
