package com.obdefen.ephone.util;

import android.util.Xml;

import com.obdefen.ephone.RegisterPageOne;
import com.obdefen.ephone.RegisterPageTwo;
import com.obdefen.ephone.StartService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Drives the mobile sign-up flow against one server and writes the parsed results into static
 * fields of RegisterPageOne, RegisterPageTwo and StartService, not into return values.
 * initHttpClientAndSessionId must run first: it opens the session, whose cookie the shared client
 * sends with every later request, and sets StartService.jsessionId.
 */
public class RegisterUtils {
	private static final String TAG = "RegisterUtils";
	private static HttpParams httpParams = null;
	private static HttpClient client = null;
	
	/**
	 * Both fields are static, so only the first instance creates them and every later instance
	 * reuses the same client. That shared client keeps the cookies from the first GET, which later
	 * POSTs depend on.
	 */
	private RegisterUtils(){
		if(httpParams == null){
			httpParams = new BasicHttpParams();
		}
		if(client == null){
			client = new DefaultHttpClient(httpParams);
		}
	}
	
	public static RegisterUtils newInstance(){
		return new RegisterUtils();
	}
	
	 /**
	  * Opens the session and loads the country list. No exception leaves this method: each failure
	  * is logged and the country lists keep whatever they held before.
	  */
	 public void initHttpClientAndSessionId(){
		try{
			// The values are in milliseconds: 50000 is a 50 s connect timeout and 20000 is a 20 s
			// read timeout.
			HttpConnectionParams.setConnectionTimeout(httpParams,50000);//设置请求超时时间
			HttpConnectionParams.setSoTimeout(httpParams, 20000);//设置读数据超时时间
			HttpClientParams.setRedirecting(httpParams, true);//设置重定向标志
			
			//这里采用GET方式请求server
			HttpGet getHttp = new HttpGet("https://secure.signup.example/sign-up/mobile/try");
			HttpResponse httpResponse = client.execute(getHttp);
			
			//获取客户端的session id
			Header header = httpResponse.getFirstHeader("Set-Cookie");
			// The cookie is read before the status check, so the session id is stored even when
			// the status is not 200.
			if(header != null){
				String temp = header.getValue();
				// Takes the text between the first '=' and the first ';'. For example,
				// "JSESSIONID=abc; Path=/" gives "abc". A value without ';' makes indexOf return
				// -1, substring throws, and the country list is not loaded.
				StartService.jsessionId = temp.substring(temp.indexOf("=")+1, temp.indexOf(";"));
				ObdefenLog.v(TAG,"JSESSIONID received");
			}
			
			//Check if the response status code is HttpStatus.SC_OK,then to process the result string
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				//analytic Xml data
				initCountries(result);
			}else{
				// Aborting releases the connection of the shared client so that the next request
				// can use it.
				getHttp.abort();
			}
		}catch(Exception e){
			ObdefenLog.v(TAG, "getAllContries() Exception.Cause:"+e.toString());
		}
	 }

	 /*
	  * method to use post method and post a group of data to server
	  */
	 public boolean sendPageOneInfo(String email,String nickName,String countryKey,String cellPhone){
		 // Stays true only for a 200 body without "error".
		 boolean isChoosen = true;
		 try{
			 HttpClientParams.setCookiePolicy(httpParams,CookiePolicy.BEST_MATCH);
			 HttpPost httpPost = new HttpPost("https://secure.signup.example/sign-up/mobile/try");
			 
			 //configure the parameters carried in http post
			 ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			 // A null argument throws here inside the try. The exception is logged, and the method
			 // returns false.
			 params.add(new BasicNameValuePair("email", email.trim()));
			 params.add(new BasicNameValuePair("username", nickName.trim()));
			 params.add(new BasicNameValuePair("country", countryKey.trim()));
			 params.add(new BasicNameValuePair("cellphone", cellPhone.trim()));
			 UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			 
			 //set the HttpEntity which contained the parameters in post body
			 httpPost.setEntity(entityRequest);
			 HttpResponse httpResponse = client.execute(httpPost);
			 
			 //get status line code of the response
			 if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				 String resultStr = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				 ObdefenLog.v(TAG, "Province Message"+resultStr);
				 // This is a plain substring test: the text "error" anywhere in the body counts as
				 // a failure.
				 if(resultStr != null && resultStr.contains("error")){
					 isChoosen = false;
					 this.initPageOneErrorMsg(resultStr);
				 }
			 }else{
				 // if status line code is not OK, we have to release the http connection.
				 httpPost.abort();
				 isChoosen = false;
			 }
		 }catch(Exception e){
			 ObdefenLog.e(TAG, " : submitAccountInfo() method Exception. Detail: "+e.toString());
			 isChoosen = false;
		 }
		 return isChoosen;
	 }
	 
	 /**
	  * countryKey is appended to the query string exactly as given. The result replaces
	  * RegisterPageTwo.provinceKeys and provinceValues.
	  */
	 public void getProvinceForCountry(String countryKey){
		 try{
			 HttpClientParams.setCookiePolicy(httpParams,CookiePolicy.BEST_MATCH);
			 //configure the url with parameter.
			 String url = "https://secure.signup.example/sign-up/mobile/getProvincesForCountry?pstnCountry="+countryKey;
			 HttpPost httpPost = new HttpPost(url);
			 
			 HttpResponse httpResponse = client.execute(httpPost);
			 if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				 String resultStr = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
				 this.initProvinces(resultStr);
			 }else{
				 httpPost.abort();
			 }	 
		 }catch(Exception e){
			 ObdefenLog.v(TAG, "getProvinceForCountry() Exception.Cause:"+e.toString());
		 }
	 }
	 
	 /**
	  * Fills RegisterPageTwo.cityKeys and cityValues for the given country and province, which are
	  * sent in the query string.
	  */
	 public void getCityForProvince(String countryKey,String provinceKey){
		 try{
			 HttpClientParams.setCookiePolicy(httpParams,CookiePolicy.BEST_MATCH);
			 //configure the url with parameter.
			 String url = "https://secure.signup.example/sign-up/mobile/getMunicipalityByProvince?pstnCountry="+countryKey
			 		+"&pstnProvince="+provinceKey;
			 HttpPost httpPost = new HttpPost(url);
			 
			 HttpResponse httpResponse = client.execute(httpPost);
			 if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				 String resultStr = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
				 this.initCities(resultStr);
			 }else{
				 httpPost.abort();
			 }	 
		 }catch(Exception e){
			 ObdefenLog.v(TAG, "getProvinceForCountry() Exception.Cause:"+e.toString());
		 }
	 }
	 
	 /**
	  * Unlike doChoosefreeNumber, this method sends the keys in the form body without trimming
	  * them.
	  */
	 public void getPstnForCity(String countryKey,String provinceKey,String cityKey){
		 try {
			HttpClientParams.setCookiePolicy(httpParams,CookiePolicy.BEST_MATCH);
			 String url = "https://secure.signup.example/sign-up/mobile/getPstnByMunicipality";
			 HttpPost httpPost = new HttpPost(url);
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 params.add(new BasicNameValuePair("pstnCountry", countryKey));
			 params.add(new BasicNameValuePair("pstnProvince", provinceKey));
			 params.add(new BasicNameValuePair("pstnCity", cityKey));
			 UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params,"UTF-8");
			 httpPost.setEntity(postEntity);
			 
			 HttpResponse httpResponse = client.execute(httpPost);
			 int repCode = httpResponse.getStatusLine().getStatusCode();
			 ObdefenLog.v(TAG, "repCode="+repCode);
			 if(repCode == HttpStatus.SC_OK){
				 String resultStr = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
				 ObdefenLog.v(TAG, "pstn="+resultStr);
				 this.initPstn(resultStr);
			 }else{
				 httpPost.abort();
			 }			
		} catch (Exception e) {
			ObdefenLog.v(TAG, "getPstnForCity() Exception.Cause:"+e.toString());
		}
	 }
	 
	 /**
	  * Returns false when the request fails or a 200 body contains "error", in which case the
	  * error text goes to RegisterPageTwo.errorMessage. Any other body is parsed into the sip
	  * fields.
	  */
	 public boolean doChoosefreeNumber(String countryKey,String provinceKey,String cityKey,String pstnKey){
		 boolean isRegistered = true;
		try{
			 HttpClientParams.setCookiePolicy(httpParams,CookiePolicy.BEST_MATCH);
			 HttpPost httpPost = new HttpPost("https://secure.signup.example/sign-up/mobile/choosefreeNumber");
			 
			 //configure the parameters carried in http post
			 ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			 params.add(new BasicNameValuePair("pstnCountry", countryKey.trim()));
			 params.add(new BasicNameValuePair("pstnProvince", provinceKey.trim()));
			 params.add(new BasicNameValuePair("pstnCity", cityKey.trim()));
			 params.add(new BasicNameValuePair("spAvailableNumbersOpt", pstnKey.trim()));
			 
			 UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			 
			 //set the HttpEntity which contained the parameters in post body
			 httpPost.setEntity(entityRequest);
			 HttpResponse httpResponse = client.execute(httpPost);
			 
			 //get status line code of the response
			 if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				 String resultStr = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				 if(resultStr != null && resultStr.contains("error")){
					 isRegistered = false;
					 this.initPageTwoErrorMsg(resultStr);
				 }else{
					 this.initChooseFreeNumber(resultStr);
				 }
			 }else{
				 httpPost.abort();
				 isRegistered = false;
			 }
		}catch(Exception e){
			ObdefenLog.v(TAG, "doChoosefreeNumber() Exception.Cause:"+e.toString());
			isRegistered = false;
		}
		 return isRegistered;
	 }
	 
	 /*
	  * ================================================================
	  * Inner used method
	  * ================================================================
	  */
	 private void initPageOneErrorMsg(String xmlData){
			if(xmlData == null || "".equals(xmlData)){
				return ;
			}
			
			StringBuilder resultStr = new StringBuilder();
			StringReader reader = new StringReader(xmlData);
			XmlPullParser parser = Xml.newPullParser();
			try{
				//set  XmlPullParser used a StringReader object
				parser.setInput(reader);
				//get the xml event type
				int eventType = parser.getEventType();
				//loop to read xml event and analyze them one by one 
				while(eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						ObdefenLog.v(TAG, " : Begin to analytic province error infomation.");
						break;
					case XmlPullParser.START_TAG:
						String nodeName = parser.getName();
						if ("error".equals(nodeName)) {
							// nextText() leaves the parser on the matching END_TAG, so the next()
							// call below moves past this element.
							String errorInfo = parser.nextText();
							resultStr.append(errorInfo).append("\n");
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
				// The trailing separator is removed. For example, errors "a" and "b" give "a\nb".
				if(resultStr.length() > 0) resultStr.deleteCharAt(resultStr.length()-1);//delete the last '\n'
				RegisterPageOne.errorMessage = resultStr.toString();
				ObdefenLog.v(TAG, " : Analytic province error infomation successed.");
			}catch(XmlPullParserException e){
				ObdefenLog.e(TAG, " : initErrorMessage() method Exception. Detail: "+e.toString());
			}catch(IOException e1){
				ObdefenLog.e(TAG, " : initErrorMessage() method IOException. Detail: "+e1.toString());
			}
		}
	 
	 /**
	  * This is the same parsing as initPageOneErrorMsg, except that the result goes to
	  * RegisterPageTwo.errorMessage.
	  */
	 private void initPageTwoErrorMsg(String xmlData){
			if(xmlData == null || "".equals(xmlData)){
				return ;
			}
			
			StringBuilder resultStr = new StringBuilder();
			StringReader reader = new StringReader(xmlData);
			XmlPullParser parser = Xml.newPullParser();
			try{
				//set  XmlPullParser used a StringReader object
				parser.setInput(reader);
				//get the xml event type
				int eventType = parser.getEventType();
				//loop to read xml event and analyze them one by one 
				while(eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						ObdefenLog.v(TAG, " : Begin to analytic province error infomation.");
						break;
					case XmlPullParser.START_TAG:
						String nodeName = parser.getName();
						if ("error".equals(nodeName)) {
							String errorInfo = parser.nextText();
							resultStr.append(errorInfo).append("\n");
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
				if(resultStr.length() > 0) resultStr.deleteCharAt(resultStr.length()-1);//delete the last '\n'
				RegisterPageTwo.errorMessage = resultStr.toString();
				ObdefenLog.v(TAG, " : Analytic province error infomation successed.");
			}catch(XmlPullParserException e){
				ObdefenLog.e(TAG, " : initErrorMessage() method Exception. Detail: "+e.toString());
			}catch(IOException e1){
				ObdefenLog.e(TAG, " : initErrorMessage() method IOException. Detail: "+e1.toString());
			}
		}
	 /**
	  * Fills countryKeys and countryValues in document order, so index i of one list belongs with
	  * index i of the other only if each <key> has a <value>. An empty input returns before the
	  * lists are cleared, so the previous list stays.
	  */
	 private void initCountries(String xmlData){
		 if(xmlData == null || "".equals(xmlData)){
			 return ;
		 }
		 
		 StringReader reader = new StringReader(xmlData);
		 XmlPullParser parser = Xml.newPullParser();
		 try{
			 //set  XmlPullParser used a StringReader object
			 parser.setInput(reader);
			 //get the xml event type
			 int eventType = parser.getEventType();
			 //loop to read xml event and analyze them one by one
			 if(RegisterPageOne.countryKeys == null){
				 RegisterPageOne.countryKeys = new ArrayList<String>();
			 }else{
				 RegisterPageOne.countryKeys.clear();
			 }
			 
			 if(RegisterPageOne.countryValues == null){
				 RegisterPageOne.countryValues = new ArrayList<String>();
			 }else{
				 RegisterPageOne.countryValues.clear();
			 }
			 //keep the last <key> so it can be matched with the <value> that follows it
			 String tempKey = null;
			 String tempValue = null;
			 while(eventType != XmlPullParser.END_DOCUMENT){
				 switch(eventType){
				 case XmlPullParser.START_DOCUMENT:
					 ObdefenLog.v(TAG, " : Begin to analytic countries infomation.");
					 break;
				 case XmlPullParser.START_TAG:
					 String nodeName = parser.getName();
					 if("key".equals(nodeName)){
						 tempKey = parser.nextText();
						 RegisterPageOne.countryKeys.add(tempKey);
					 }
					 if("value".equals(nodeName)){
						 tempValue = parser.nextText();
						 RegisterPageOne.countryValues.add(tempValue);
						 // This check relies on the <key> coming before its <value>, because
						 // tempKey holds the last key seen. If neither name appears, canadaKey and
						 // usaKey keep their earlier values.
						 if("CANADA".equals(tempValue)){
							 StartService.canadaKey = tempKey;
						 }
						 if("UNITED STATES".equals(tempValue)){
							 StartService.usaKey = tempKey;
						 }
					 }
					 break;
				 default:
					 break;
				 }
				 eventType = parser.next();	//move to next event
			 }
			 ObdefenLog.v(TAG, " : Analytic countries infomation successed.");
		 }catch(XmlPullParserException e){
			 ObdefenLog.e(TAG, " : initCountries() method Exception. Detail: "+e.toString());
		 }catch(IOException e1){
			 ObdefenLog.e(TAG, " : initCountries() method IOException. Detail: "+e1.toString());
		 }
	 }
	 
	 /**
	  * Follows the same rules as initCountries for RegisterPageTwo.provinceKeys and
	  * provinceValues.
	  */
	 private void initProvinces(String xmlData){
		 if(xmlData == null || "".equals(xmlData)){
			 return ;
		 }
		 
		 StringReader reader = new StringReader(xmlData);
		 XmlPullParser parser = Xml.newPullParser();
		 try{
			 //set  XmlPullParser used a StringReader object
			 parser.setInput(reader);
			 //get the xml event type
			 int eventType = parser.getEventType();
			 //loop to read xml event and analyze them one by one
			 if(RegisterPageTwo.provinceKeys == null){
				 RegisterPageTwo.provinceKeys = new ArrayList<String>();
			 }else{
				 RegisterPageTwo.provinceKeys.clear();
			 }
			 
			 if(RegisterPageTwo.provinceValues == null){
				 RegisterPageTwo.provinceValues = new ArrayList<String>();
			 }else{
				 RegisterPageTwo.provinceValues.clear();
			 }
			 String tempKey = null;
			 String tempValue = null;
			 while(eventType != XmlPullParser.END_DOCUMENT){
				 switch(eventType){
				 case XmlPullParser.START_DOCUMENT:
					 ObdefenLog.v(TAG, " : Begin to analytic province infomation.");
					 break;
				 case XmlPullParser.START_TAG:
					 String nodeName = parser.getName();
					 if("key".equals(nodeName)){
						 tempKey = parser.nextText();
						 RegisterPageTwo.provinceKeys.add(tempKey);
					 }
					 if("value".equals(nodeName)){
						 tempValue = parser.nextText();
						 RegisterPageTwo.provinceValues.add(tempValue);
					 }
					 break;
				 default:
					 break;
				 }
				 eventType = parser.next();	//move to next event
			 }
			 ObdefenLog.v(TAG, " : Analytic province infomation successed.");
		 }catch(XmlPullParserException e){
			 ObdefenLog.e(TAG, " : initProvinces() method Exception. Detail: "+e.toString());
		 }catch(IOException e1){
			 ObdefenLog.e(TAG, " : initProvinces() method IOException. Detail: "+e1.toString());
		 }
	 }
	 
	 /**
	  * Follows the same rules as initCountries for RegisterPageTwo.cityKeys and cityValues.
	  */
	 private void initCities(String xmlData){
		 if(xmlData == null || "".equals(xmlData)){
			 return ;
		 }
		 
		 StringReader reader = new StringReader(xmlData);
		 XmlPullParser parser = Xml.newPullParser();
		 try{
			 //set  XmlPullParser used a StringReader object
			 parser.setInput(reader);
			 //get the xml event type
			 int eventType = parser.getEventType();
			 //loop to read xml event and analyze them one by one
			 if(RegisterPageTwo.cityKeys == null){
				 RegisterPageTwo.cityKeys = new ArrayList<String>();
			 }else{
				 RegisterPageTwo.cityKeys.clear();
			 }
			 
			 if(RegisterPageTwo.cityValues == null){
				 RegisterPageTwo.cityValues = new ArrayList<String>();
			 }else{
				 RegisterPageTwo.cityValues.clear();
			 }
			 String tempKey = null;
			 String tempValue = null;
			 while(eventType != XmlPullParser.END_DOCUMENT){
				 switch(eventType){
				 case XmlPullParser.START_DOCUMENT:
					 ObdefenLog.v(TAG, " : Begin to analytic city infomation.");
					 break;
				 case XmlPullParser.START_TAG:
					 String nodeName = parser.getName();
					 if("key".equals(nodeName)){
						 tempKey = parser.nextText();
						 RegisterPageTwo.cityKeys.add(tempKey);
					 }
					 if("value".equals(nodeName)){
						 tempValue = parser.nextText();
						 RegisterPageTwo.cityValues.add(tempValue);
					 }
					 break;
				 default:
					 break;
				 }
				 eventType = parser.next();	//move to next event
			 }
			 ObdefenLog.v(TAG, " : Analytic city infomation successed.");
		 }catch(XmlPullParserException e){
			 ObdefenLog.e(TAG, " : initCities() method Exception. Detail: "+e.toString());
		 }catch(IOException e1){
			 ObdefenLog.e(TAG, " : initCities() method IOException. Detail: "+e1.toString());
		 }
	 }
	 
	 /**
	  * Keeps a single key/value pair. If the response holds several, the last <key> and the last
	  * <value> win.
	  */
	 private void initPstn(String xmlData){
		 if(xmlData == null || "".equals(xmlData)){
			 return ;
		 }
		 
		 StringReader reader = new StringReader(xmlData);
		 XmlPullParser parser = Xml.newPullParser();
		 try{
			 //set  XmlPullParser used a StringReader object
			 parser.setInput(reader);
			 //get the xml event type
			 int eventType = parser.getEventType();
			 //loop to read xml event and analyze them one by one
			 RegisterPageTwo.pstnKey = null;
			 RegisterPageTwo.pstnValue = null;
			 while(eventType != XmlPullParser.END_DOCUMENT){
				 switch(eventType){
				 case XmlPullParser.START_DOCUMENT:
					 ObdefenLog.v(TAG, " : Begin to analytic pstn infomation.");
					 break;
				 case XmlPullParser.START_TAG:
					 String nodeName = parser.getName();
					 if("key".equals(nodeName)){
						 String tempKey = parser.nextText();
						 RegisterPageTwo.pstnKey = tempKey;
					 }
					 if("value".equals(nodeName)){
						 String tempValue = parser.nextText();
						 RegisterPageTwo.pstnValue = tempValue;
					 }
					 break;
				 default:
					 break;
				 }
				 eventType = parser.next();	//move to next event
			 }
			 ObdefenLog.v(TAG, " : Analytic pstn infomation successed.");
		 }catch(XmlPullParserException e){
			 ObdefenLog.e(TAG, " : initPstn() method Exception. Detail: "+e.toString());
		 }catch(IOException e1){
			 ObdefenLog.e(TAG, " : initPstn() method IOException. Detail: "+e1.toString());
		 }
	 }
	 
	 /**
	  * Reads customerId, username, ephone and email from the registration result into the
	  * RegisterPageTwo sip fields.
	  */
	 private void initChooseFreeNumber(String xmlData){
		 if(xmlData == null || "".equals(xmlData)){
			 return ;
		 }
		 
		 StringReader reader = new StringReader(xmlData);
		 XmlPullParser parser = Xml.newPullParser();
		 try{
			 //set  XmlPullParser used a StringReader object
			 parser.setInput(reader);
			 //get the xml event type
			 int eventType = parser.getEventType();
			 //loop to read xml event and analyze them one by one
			 RegisterPageTwo.sipCustomerId = null;
			 RegisterPageTwo.sipUsername = null;
			 RegisterPageTwo.sipEphoneNum = null;
			 RegisterPageTwo.sipEMail = null;
			 while(eventType != XmlPullParser.END_DOCUMENT){
				 switch(eventType){
				 case XmlPullParser.START_DOCUMENT:
					 ObdefenLog.v(TAG, " : Begin to analytic chooseFreeNumber infomation.");
					 break;
				 case XmlPullParser.START_TAG:
					 String nodeName = parser.getName();
					 if("customerId".equals(nodeName)){
						 String tempKey = parser.nextText();
						 RegisterPageTwo.sipCustomerId = tempKey;
					 }
					 if("username".equals(nodeName)){
						 String tempValue = parser.nextText();
						 RegisterPageTwo.sipUsername = tempValue;
					 }
					 if("ephone".equals(nodeName)){
						String tempValue = parser.nextText();
						RegisterPageTwo.sipEphoneNum = tempValue;
					 }
					 if("email".equals(nodeName)){
						String tempValue = parser.nextText();
						RegisterPageTwo.sipEMail = tempValue;
					 }
					 break;
				 default:
					 break;
				 }
				 eventType = parser.next();	//move to next event
			 }
			 ObdefenLog.v(TAG, " : Analytic chooseFreeNumber infomation successed.");
		 }catch(XmlPullParserException e){
			 ObdefenLog.e(TAG, " : initChooseFreeNumber() method Exception. Detail: "+e.toString());
		 }catch(IOException e1){
			 ObdefenLog.e(TAG, " : initChooseFreeNumber() method IOException. Detail: "+e1.toString());
		 }
	 }
}
