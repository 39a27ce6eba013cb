/*
 * Announces voicemail through a status bar notification. onCreate caches the notification and
 * activity managers in static fields. showNotification copies regid, uri, num and username from
 * the starting intent into fields, then posts an ongoing notification that opens the voicemail
 * activity with the regid and startId. Binding yields no interface.
 */
package com.obdefen.ephone;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class VoicemailService extends Service {
		
		private int num = 0;
		public static NotificationManager mVoiceMail;
		private int noticeid;
		private int regid = -1;
        /**
         * Static and overwritten by each notification request, so other components can read the
         * uri and username of the voicemail announced last.
         */
        public static String uri;
        public static String username;
        public static  ActivityManager mActivityManager;
	    public static List <ActivityManager.RecentTaskInfo> tasks;
	    
		@Override
		public void onStart(Intent intent, int startId) {
	
			Log.v("VoicemailService","onStart" + startId );
		}
		@Override
		public IBinder onBind(Intent intent) {
			// Clients that bind receive no binder, so VoicemailBinder is never handed out through
			// this path.
			return null;
		}
		@Override
		public void onCreate() {
			// Both static managers stay null until an instance of this service has been created at
			// least once.
			mVoiceMail = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
			mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			
		}
		
	    private void showNotification(Intent intent,int startId){ 
	    	Notification notification = new Notification(
					R.drawable.mail, 
					getText(R.string.notice3), 
					System.currentTimeMillis()); 

	    	// The ongoing flag keeps the user's clear-all action from removing the notification.
	    	notification.flags |= Notification.FLAG_ONGOING_EVENT;

	    	regid = intent.getIntExtra("regid", -1);
	    	uri = intent.getStringExtra("uri");
	    	num = intent.getIntExtra("num", 0);
	    	username = intent.getStringExtra("username");
	    	
	        Log.v("VoicemailService","creat notice "+regid+" : "+uri+" :  : "+num+" : "+username);
	    
	    	Intent mIntent = new Intent();
	    	mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	mIntent.setClass(VoicemailService.this, voicemail.class);
	    	mIntent.putExtra("regid", regid);
	    	mIntent.putExtra("startId", startId);
	    	//设置一个独一无二的intent
	    	//但是前提是intent的ACTION,DATA,CATEGORY,CLASS，MIME type中的一项或多项必须存在不同的取值。
	    	mIntent.setAction(String.valueOf(System.currentTimeMillis()));	    
			notification.contentIntent = PendingIntent.getActivity(VoicemailService.this,0, mIntent,0);

	        // startId doubles as the notification id, so each start request gets its own entry and
	        // reusing an id replaces the earlier entry.
	        mVoiceMail.notify(startId, notification);
	        
	    } 
		 
		public class VoicemailBinder extends Binder {
	    	VoicemailService getService() { 
				return VoicemailService.this; 
			}
	    }

}
