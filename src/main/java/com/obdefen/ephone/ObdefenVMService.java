/*
 * Receives voicemail notices as start intents, logs their registration id, uri, count and user
 * name, and shows the count on the asip activity's voicemail icon when that activity exists.
 * Binding returns no binder.
 */
package com.obdefen.ephone;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class ObdefenVMService extends Service {
    private final static String TAG = "ObdefenVMService";

    public class VoicemailBinder extends Binder {
        ObdefenVMService getService() { return ObdefenVMService.this; }
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each start carries a voicemail count in "num", which defaults to 0 when absent. A restart
        // by the system brings no intent and changes nothing.
        if (intent == null) {
            return;
        }
        // regid is -1 when the extra is missing; it is only logged.
        int regid = intent.getIntExtra("regid", -1);
        String uri = intent.getStringExtra("uri");
        int num = intent.getIntExtra("num", 0);
        String username = intent.getStringExtra("username");

        Log.v(TAG, "regid=" + regid + ",uri=" + uri + ",num=" + num + ",username=" + username);

        // When no asip activity is recorded, the count is dropped and is not kept for later.
        if (asip.asipActivity != null) {
            ((asip) asip.asipActivity).updateVoicemailIcon(num);
        }
        super.onStart(intent, startId);
    }

}
