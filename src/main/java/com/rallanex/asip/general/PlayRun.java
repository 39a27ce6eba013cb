/*
 * Plays call audio received from the SIP side on Android's voice-call stream, on its own thread.
 * run polls general.audioreadfrompjsip every 50 ms until data arrives, then starts an AudioTrack
 * and writes each read frame to it. Both loops compare playThread with the current thread and
 * check general.callid, so stopPlay or a negative callid ends playback.
 */
package com.rallanex.asip.general;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Arrays;

public class PlayRun implements Runnable {
	/**
	 * Set by run and cleared by stopPlay; the mismatch with thisThread is the stop signal for both
	 * loops.
	 */
	private volatile Thread playThread;
	private AudioTrack player;
	boolean flag=true;
	
	public PlayRun(){
	}
	public void stopPlay(){
		playThread=null;
	}
	byte[] buffer;
    int len;
	@Override
	public void run() {
		Thread thisThread = Thread.currentThread();
		int minBufferSize=AudioTrack.getMinBufferSize(general.DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.v("AudioCall", "player minBufferSize="+minBufferSize);
		buffer = new byte[general.DEFAULT_FRAME_SIZE*2];
		playThread=thisThread;
		try {
    		player=new AudioTrack(AudioManager.STREAM_VOICE_CALL , general.DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
    	} catch(IllegalArgumentException e) {
    		Log.e("AudioCall", "player init exception = "+e.toString());
    	}
		// Wait for the first audio data, giving up after 3600 polls, on stopPlay or when the call ends
		int time=0;
        while(true) {
            try {
                Thread.sleep(50);
                len=general.audioreadfrompjsip(buffer, general.DEFAULT_FRAME_SIZE);
                Log.v("AudioCall", "player size len="+len);
            } catch (InterruptedException e) {
                Log.e("AudioCall", "player read exception = "+e.toString());
            }
            // After 3600 polls of 50 ms, about 180 seconds, flag turns false and the wait ends
            // even without data.
            time++;
            if(time == 60*60)
            	flag=false;
          if(len > 0 || !flag || thisThread != playThread || general.callid < 0)
           	break;
        }
		// If the constructor threw, player stays null: the wait above still ran, but nothing is
		// played.
		if (player!= null) {
            player.play();
            Log.v("AudioCall", "============ start playing ============");
            while (thisThread == playThread && general.callid >= 0) {
                
                if (len > 0 ) {
                	// On hold the frame is zeroed, so silence is written and the track keeps
                	// receiving data.
                	if(general.isHold) {
                		Arrays.fill(buffer, (byte) 0);
                	}
                	player.write(buffer, 0, len);
                	
                }
                len=general.audioreadfrompjsip(buffer, general.DEFAULT_FRAME_SIZE);
            }
            Log.v("AudioCall", "============ stop playing ============");
            player.stop();
            player.release();
        } else {
            Log.v("AudioCall", "player init failed. player object is null.");
        }
	}
    
}
