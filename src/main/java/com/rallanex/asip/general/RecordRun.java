/*
 * Captures microphone audio on its own thread and hands fixed-size 16-bit frames to the SIP side
 * through general.audiowritetopjsip. run picks the recording source from the sipsetting preference
 * cancelecho and the API level, and falls back to general.DEFAULT_SAMPLE_RATE if the configured
 * rate fails. It then reads until recordThread changes or general.callid turns negative. Rates of
 * 10000 Hz or more are decimated to 160 samples per frame. stopRecord releases the recorder and
 * clears recordThread from another thread to end the loop.
 */
package com.rallanex.asip.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.obdefen.ephone.StartService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

public class RecordRun implements Runnable {
	private AudioRecord recorder;
	/**
	 * Starts from general.samplerate; run overwrites it with the fallback rate, which also
	 * switches the read branch below.
	 */
	private int samplerate=general.samplerate;
	private short[] recdata=null;
	private volatile Thread recordThread;
	public RecordRun(){
	}
	
	public void stopRecord(){
		
		if(recorder != null){
			
			recorder.release();
			recorder = null;
		}
		recordThread=null;
	}
	@Override
	public void run() {
		Thread thisThread = Thread.currentThread();
		int min = AudioRecord.getMinBufferSize(samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		byte[] buffer = new byte[general.DEFAULT_FRAME_SIZE];
		recordThread=thisThread;
		SharedPreferences pref=StartService.context.getSharedPreferences("sipsetting", Context.MODE_PRIVATE);
		int cancelecho=pref.getInt("cancelecho", 1);
		try {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			int currentapiVersion=android.os.Build.VERSION.SDK_INT;
			// VOICE_COMMUNICATION, available from Honeycomb, applies the platform's voice-call
			// processing such as echo cancellation; any cancelecho value other than the default 1
			// selects the plain MIC source instead.
			if(currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && cancelecho==1){
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min);
				
			}else{
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min);
			}
			
	        Log.v("AudioCall", "minBuffersize=" + min + ", sample rate=" + recorder.getSampleRate() + ", status = " + recorder.getState());
		} catch (IllegalArgumentException e) {
			Log.e("AudioCall", samplerate + "Hz is not supported sample rate." + "The system will select the suitable sampling rate automatically.");
		}
		// Fall back to 8000 Hz when the configured rate could not be used
		if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			if (recorder != null)
				recorder.release();
			samplerate = general.DEFAULT_SAMPLE_RATE;
			int min1 = AudioRecord.getMinBufferSize(samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			int currentapiVersion=android.os.Build.VERSION.SDK_INT;
			if(currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && cancelecho==1){
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min1);
				
			}else{
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min1);
			}
		}
		try {
            // A failure to start is only logged; the read loop still runs, and a non-positive read
            // then ends it.
            recorder.startRecording();
            Log.v("AudioCall", "============ start recording ============");
        } catch (Exception e) {
            Log.e("AudioCall", "start recording exception = " + e.toString());
        }
        int size = 0;
        while (thisThread == recordThread&& general.callid >= 0) {
        	try {
        		// Below 10000 Hz the bytes go straight into buffer; otherwise shorts are read and
        		// resampled.
        		if(samplerate<10000)
        			size=recorder.read(buffer, 0, general.DEFAULT_FRAME_SIZE);
        		else{
        			// For 16000 Hz conversionSampleRate gives 160, so 320 shorts are read.
        			int bufsize=conversionSampleRate(samplerate)*2;
        			recdata=new short[bufsize];
        			size=recorder.read(recdata, 0, bufsize);
        		}
        		
                if(size > 0) {
                	if(samplerate >= 10000){
                		// Downsample to 160 samples using an integer step plus a fractional step scaled by 10000
                		int bufsize=conversionSampleRate(samplerate)*2;
                		int i_div=0;
                		int f_div=0;
                		// For 44100 Hz, bufsize is 882 and 882/160 formats as 5.5125, so i_div is
                		// 5 and f_div is 5125; after the first sample index is 5, and after the
                		// second it is 10 plus a carry to 11, with f_index at 250.
                		if(bufsize%160==0){
                			i_div=bufsize/160;
                			f_div=0;
                		}
                		else{
                			DecimalFormat df=new DecimalFormat("#.0000", new DecimalFormatSymbols(Locale.US));
                			String divnum=df.format((double)bufsize/160);
                			
                			
                			int index=divnum.indexOf(".");
                			
                			i_div=Integer.parseInt(divnum.substring(0, index));
                			f_div=Integer.parseInt(divnum.substring(index+1, divnum.length()));
                		}
                		int index=0;
                		int f_index=0;
                		for(int p=0;p<160;p++){
                			// Samples are stored low byte first, so 160 samples fill 320 bytes;
                			// buffer must hold at least that many.
                			buffer[p*2]=(byte) (recdata[index] & 0xFF);
                    		buffer[p*2+1]=(byte) (recdata[index]>>8 & 0xFF);
                    		index+=i_div;
                    		f_index+=f_div;
                    		if(f_index>10000){
                    			index++;
                    			f_index-=10000;
                    		}
                		}
                	}
                	if(size>0){
                		Log.v("AudioCall", "recorder size len="+size);
                		// Hold or mute sends zeros instead of skipping the write, so the SIP side
                		// still gets one frame per read.
                		if(general.isHold || general.isMute) {
                			Arrays.fill(buffer, (byte) 0);
                		}
                    	general.audiowritetopjsip(buffer, general.DEFAULT_FRAME_SIZE);
                	}
                    
                    
                } else {
                	
                	Log.e("AudioCall", "recorder failure len="+size);
                	// A read of zero or less ends the loop; the recorder is stopped and released
                	// below.
                	break;
                }
                
            } catch(Exception e) {
                // Exceptions are only logged; the loop continues while recordThread and callid
                // still allow it.
                Log.e("AudioCall", "recorder read exception = "+e.toString());
            }
        }
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            Log.v("AudioCall", "============ stop recording ============");
        } catch(Exception e) {
            Log.e("AudioCall", "recorder stop exception = "+e.toString());
        }
        
	}
	
	
	 /**
	  * Returns the first three decimal digits of the rate as a number, e.g. 44100 gives 441 and
	  * 48000 gives 480; run doubles it to size the read.
	  */
	 private int conversionSampleRate(int samplerate) {
	    	String tab=String.valueOf(samplerate);
			
			String subtab=tab.substring(0,3);
			int intab=Integer.parseInt(subtab);
			return intab;
		}
    
}
