/*
 * When boot completes and the "autostart" setting in "sipsetting" is 1, which is the default, sets
 * the static boot flag and starts StartService. Any other broadcast, or autostart set to anything
 * else, kills the app's own process.
 */
package com.obdefen.ephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    public static boolean boot = false;
    private static SharedPreferences sharedPreferences;
    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPreferences=context.getSharedPreferences("sipsetting", Context.MODE_PRIVATE);
        int booton=sharedPreferences.getInt("autostart", 1);
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")&&booton==1) {
            Log.v("boot receiver",booton+"");
            // boot the system so set true
            
            boot = true;
            Intent start = new Intent(context, StartService.class);
            context.startService(start);
        }else{
            int nPid = android.os.Process.myPid();
            android.os.Process.killProcess(nPid);
        }
    }

}
