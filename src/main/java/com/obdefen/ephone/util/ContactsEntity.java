/*
 * Reads the device contacts through a ContentResolver and turns them into bean lists.
 * getEntityList walks every contact id, and createEntity scans each contact's Data rows, keeping
 * digit-only phone numbers and raw email addresses. getInviteEntityList builds one InviteEntity
 * per contact for either a phone list or an email list. For each contact it takes the first phone
 * or email from the per-id helpers, and a one-letter index key from getAlpha. Every query uses the
 * resolver held by the shared instance.
 */
package com.obdefen.ephone.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.obdefen.bean.EntityBean;
import com.obdefen.bean.InviteEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 联系人实体类，对应联系人所有信息
 *
 */
public class ContactsEntity {
	private static final String TAG = "ContactsEntity";
	/**
	 * Shared instance returned by newInstance. It keeps the resolver passed on the first call.
	 */
	private static ContactsEntity entity = null;
	private ContentResolver cr = null;
	
	/**
     * 私有构造子
     */
    private ContactsEntity(ContentResolver cr){
    	this.cr = cr;
    } 
	
    /**
     * 静态工厂方法
     * @param cr
     * @return
     */
	public static ContactsEntity newInstance(ContentResolver cr){
		// Only the first call creates the instance. Later calls return it unchanged, and the
		// resolver they pass is not stored.
		if(entity == null){
			entity = new ContactsEntity(cr);
		}
		return entity;
	}
	
	/**
	 * 获取所有联系人信息
	 * @return
	 */
	public List<EntityBean> getEntityList(){
		Cursor cursor = null;
		List<EntityBean> entityList = new ArrayList<EntityBean>();
		try{
			//获取联系人ID
			cursor = cr.query(
					ContactsContract.Contacts.CONTENT_URI, 
					new String[]{ContactsContract.Contacts._ID}, null, null, null);
			if(cursor!=null){
				ObdefenLog.v(TAG, "there are "+cursor.getCount()+" contacts.");
			}
			// Each row carries only the _ID column. Contacts for which createEntity returns null
			// are left out of the list.
			while(cursor.moveToNext()){
				//获取联系人ID
				String contactId = cursor.getString(
						cursor.getColumnIndex(ContactsContract.Contacts._ID));
				//创建联系人Entity
				EntityBean entity = createEntity(contactId);
				if(entity!=null){
					entityList.add(entity);
				}
			}
		}catch(Exception e){
			// The failure is logged and the method goes on, so the caller gets whatever entities
			// were added before it, possibly an empty list.
			ObdefenLog.e(TAG, "getEntityList() Method Exception:"+e.toString());
		}finally{
			// Closed in finally so the cursor is released on both the normal and the failing path.
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return entityList;
	}
	
	/**
	 * 根据联系人ID获取联系人信息实体
	 * @param contactId
	 * @return
	 */
	private EntityBean createEntity(String contactId){
		EntityBean entity = null;
		Cursor cursor = null;
		try{
			// Reads every Data row of this contact with all columns. Rows whose MIME type is
			// neither phone nor email are read but ignored.
			cursor = cr.query(
					ContactsContract.Data.CONTENT_URI, 
					null, 
					"contact_id=?", 
					new String[]{contactId}, null);
			List<String> plist = new ArrayList<String>();
			List<String> elist = new ArrayList<String>();
			while(cursor.moveToNext()){
				String mimeType = cursor.getString(
						cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
				if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)){
					String phoneNum = cursor.getString(
							cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Phone numbers are stripped to digits before storing, e.g. "(010) 555-1234"
					// becomes "0105551234".
					phoneNum = filterUnNumber(phoneNum);
					plist.add(phoneNum);
				}else if(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)){
					String emailAddr = cursor.getString(
							cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
					// Email addresses are stored exactly as the provider returns them, with no
					// filtering.
					elist.add(emailAddr);
				}
			}
			
			// A bean is built only when at least one phone or email was found. Otherwise null is
			// returned, which getEntityList skips.
			if(plist.size()>0 || elist.size()>0){
				entity = new EntityBean();
				entity.setContactId(contactId);
				entity.setPlist(plist);
				entity.setElist(elist);
			}
		}catch(Exception e){
			// The bean is assigned only after the scan, so any failure in the query or the row
			// loop makes this method return null.
			ObdefenLog.e(TAG, "createEntity() Method Exception:"+e.toString());
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return entity;
	}
	
	/**
	 * 过滤电话号码中的特殊字符
	 * @param str
	 * @return
	 */
	public String filterUnNumber(String str){
		// Removes every character outside 0-9, e.g. "+1 555-010-2000" becomes "15550102000". A
		// null input makes matcher throw.
		Pattern p = Pattern.compile("[^0-9]");
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}
	
	/**
     * 根据类型获取联系人对象列表
     * @param type
     * @return
     */
    public List<InviteEntity> getInviteEntityList(int type){
    	List<InviteEntity> entityList = new ArrayList<InviteEntity>();
    	Cursor cursor = null;
    	// Type 0 lists contacts that have a phone number, and type 1 lists contacts that have an
    	// email. Any other value returns an empty list.
    	switch(type){
    		//手机联系人列表
    		case 0:
    			try{
    				String[] projection = null;
    				String selection = null;
    				String sortOrder = null;
    				// Build.VERSION.SDK is parsed as an int. Below level 8 the sort key column is
    				// neither projected nor used for ordering.
    				if(Integer.parseInt(Build.VERSION.SDK)<8){
    					projection = new String[]{
    							ContactsContract.Contacts._ID,
    		        			ContactsContract.Contacts.DISPLAY_NAME,//显示名
    		        	};
    				}else {
    					projection = new String[]{
    							ContactsContract.Contacts._ID,
    		        			ContactsContract.Contacts.DISPLAY_NAME,//显示名
    		        			ContactsContract.Contacts.SORT_KEY_PRIMARY,//排序
    		        	};
    					sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;
    				}
    				// The provider returns only contacts flagged as having a phone number.
    				selection = ContactsContract.Contacts.HAS_PHONE_NUMBER+"=1";
    				cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, 
    						projection, selection, null, sortOrder);
    				while(cursor.moveToNext()){
    					InviteEntity entity = new InviteEntity();
    					String contactId = cursor.getString(
    							cursor.getColumnIndex(ContactsContract.Contacts._ID));
    					String displayname = cursor.getString(
    							cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    					// Index 0 holds the first number and index 1 its type label. Both stay
    					// null if the lookup finds no row or fails.
    					String[] phoneNumber = getPhoneNumberFromContactId(contactId);
    					
    					String sort_key_alpha = "";
    					// The same SDK test as the projection. Without a sort key column, every
    					// contact is indexed under "#".
    					if(Integer.parseInt(Build.VERSION.SDK)<8){
    						sort_key_alpha = "#";
    					}else {
    						String sort_key = cursor.getString(
        							cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
    						sort_key_alpha = getAlpha(sort_key);
    					}
    					
    					//拼装联系人对象
    					entity.setContactId(contactId);
    					entity.setDisplayname(displayname);
    					entity.setSortKey(sort_key_alpha);
    					entity.setPhoneOrEmail(phoneNumber);
    					entityList.add(entity);
    				}
    			}catch(Exception e){
    				// A failure ends the loop, and the contacts added so far are still returned.
    				ObdefenLog.e(TAG, "getInviteEntityList() Method Exception:"+e.toString());
    			}finally{
    				if(cursor!=null){
    					cursor.close();
    				}
    			}
    			
    			break;
    		//电子邮箱联系人列表
    		case 1:
    			try{
    				String[] projection = null;
    				String selection = null;
    				// No selection is set, so every contact is read. Those without an email are
    				// dropped below.
    				String sortOrder = null;
    				if(Integer.parseInt(Build.VERSION.SDK)<8){
    					projection = new String[]{
    							ContactsContract.Contacts._ID,
    		        			ContactsContract.Contacts.DISPLAY_NAME,//显示名
    		        	};
    				}else {
    					projection = new String[]{
    							ContactsContract.Contacts._ID,
    		        			ContactsContract.Contacts.DISPLAY_NAME,//显示名
    		        			ContactsContract.Contacts.SORT_KEY_PRIMARY,//排序
    		        	};
    					sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;
    				}
    				cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, 
    						projection, selection, null, sortOrder);
    				while(cursor.moveToNext()){
    					InviteEntity entity = new InviteEntity();
    					String contactId = cursor.getString(
    							cursor.getColumnIndex(ContactsContract.Contacts._ID));
    					String[] emailAddress = getEmailAddressFromContactId(contactId);
    					// Contacts whose first email is null or empty are skipped, so this list
    					// only holds contacts with an address.
    					if(emailAddress[0]!=null && !"".equals(emailAddress[0])){
    						String displayname = cursor.getString(
        							cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    						
    						String sort_key_alpha = "";
        					if(Integer.parseInt(Build.VERSION.SDK)<8){
        						sort_key_alpha = "#";
        					}else {
        						String sort_key = cursor.getString(
            							cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
        						sort_key_alpha = getAlpha(sort_key);
        					}
        					
    						//拼装联系人对象
    						entity.setContactId(contactId);
    						entity.setDisplayname(displayname);
    						entity.setSortKey(sort_key_alpha);
    						entity.setPhoneOrEmail(emailAddress);
    						entityList.add(entity);
    					}
    				}
    			}catch(Exception e){
    				ObdefenLog.e(TAG, "getInviteEntityList() Method Exception:"+e.toString());
    			}finally{
    				if(cursor!=null){
    					cursor.close();
    				}
    			}
    			
    			break;
    		default:
    			break;
    	}
    	
    	return entityList;
    }
    
    /**
     * 根据联系人ID获取第一个电话号码及其类型
     * @param contactId
     * @return
     */
    private String[] getPhoneNumberFromContactId(String contactId){
    	// Index 0 is the number and index 1 the type label from ObdefenUtils.getPhoneType. Both
    	// stay null when no phone row exists.
    	String[] phoneNumber = new String[2];
    	Cursor phoneCursor = null;
    	try{
	    	String[] projection = new String[]{
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE};
	    	String selection = "contact_id="+contactId;
	    	phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			projection, 
			selection, 
			null, null);
	    	// Only the first returned row is used. With no sort order given, which phone comes
	    	// first is up to the provider.
	    	if(phoneCursor!=null && phoneCursor.moveToFirst()){
	    		String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    		String phoneType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	    		
	    		phoneNumber[0] = phone;
	    		// The stored TYPE is parsed to int. If the parse throws, the catch leaves index 1
	    		// null while index 0 is already set.
	    		phoneNumber[1] = ObdefenUtils.getInstance().getPhoneType(Integer.parseInt(phoneType));
	    	}
    	}catch(Exception e){
			ObdefenLog.e(TAG, "getPhoneNumberFromContactId() Method Exception:"+e.toString());
		}finally{
			if(phoneCursor!=null){
				phoneCursor.close();
			}
		}
    	
		return phoneNumber;
    }
    
    /**
     * 根据联系人ID获取电子邮箱地址
     * @param contactId
     * @return
     */
    private String[] getEmailAddressFromContactId(String contactId){
    	// Index 0 is the address and index 1 the type label from ObdefenUtils.getEmailType. Both
    	// stay null when no email row exists.
    	String[] emailAddress = new String[2];
    	Cursor emailCursor = null;
    	try{
    		String[] projection = new String[]{
    				ContactsContract.CommonDataKinds.Email.DATA,
    				ContactsContract.CommonDataKinds.Email.TYPE};
            String selection = "contact_id="+contactId;
            emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
            		projection, 
            		selection, 
            		null, null);
            if(emailCursor!=null&& emailCursor.moveToFirst()){
            	String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            	String emailType = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            	emailAddress[0] = email;
            	// As with phones, a TYPE that fails to parse leaves index 1 null but keeps the
            	// address already stored in index 0.
            	emailAddress[1] = ObdefenUtils.getInstance().getEmailType(Integer.parseInt(emailType));
            }
		}catch(Exception e){
			ObdefenLog.e(TAG, "getEmailAddressFromContactId() Method Exception:"+e.toString());
		}finally{
			if(emailCursor!=null){
				emailCursor.close();
			}
		}
		
		return emailAddress;
    }
    
    /**
     * 获取联系人名称拼音
     * @param name
     * @return
     */
    private String getPinYin(String name){
    	 ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);
    	 StringBuilder sb = new StringBuilder();
    	 if (tokens != null && tokens.size() > 0) {
    		 for(int i=0;i<tokens.size();i++){
    			 // 2: 拼音类型的Token
    			 if(2 == tokens.get(i).type){
    				sb.append(tokens.get(i).target).append(name.charAt(i));
    			 }else{
    	        	sb.append(tokens.get(i).source);
    	         }
    		 }
    	 }
    	 
    	 return sb.toString();
    }
    
    /**
     * 获取标题CHAR
     * @param str
     * @return
     */
    private String getAlpha(String str) {  
		String sortString = null;  
	    // Null or blank sort keys map to "#".
	    if (str == null || str.trim().length() == 0) {  
	         return "#";  
	    }
	    // 首字母 
	    char c = str.trim().substring(0, 1).charAt(0);  
	    // 正则表达式，判断首字母是否是英文字母  
	    Pattern pattern = Pattern.compile("^[A-Za-z]+$");  
	    // Only the first non-space character counts. "zhang san" gives "Z", and a key starting
	    // with a digit or a Chinese character gives "#".
	    if (pattern.matcher(c + "").matches()) {  
	         sortString = (c + "").toUpperCase();  
	     }else {  
	         sortString = "#";  
	     }  
	     return sortString;  
	}
}
