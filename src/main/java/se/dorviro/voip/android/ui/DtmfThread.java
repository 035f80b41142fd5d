/*
 * Plays one DTMF key tone on a background thread so the key press handler does not block for the
 * tone's length. run calls the static synchronized playDtmf, which holds the class lock for the
 * whole tone, so tones from quick presses play one after another rather than overlapping. Each
 * playback creates the shared ToneGenerator through init, plays and stops the tone, then releases
 * it, so no generator is kept between presses.
 */
package se.dorviro.voip.android.ui;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.util.Log;

public class DtmfThread extends Thread {
	
	private static ToneGenerator _toneGenerator = null;
	private char _inputChr;
	private int _duration;
	
	public DtmfThread(char inputChr, int duration) {
		_inputChr = inputChr;
		_duration = duration;
	}
	
	@Override
	public void run() {
		playDtmf(_inputChr, _duration);
	}
	
	
	private synchronized static boolean init() {
		boolean res = false;
		if(_toneGenerator == null) { 
			try {
				// Volume is 200 times the ear gain, truncated to int; a gain of 0.25 gives 50.
				_toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, (int) (200f * Settings.getEarGain()));
				Log.v("DtmfThread.init" , "Initiated the tonegenerator");
				res = true;
			}
			catch(Exception e) {
				Log.e("DtmfThread.init", "Failed to init tonegenerator: "+e.toString());
				res = false;
			}
		}
		else {
			res = true;
		}
		
		return res;
	}
	
	private synchronized static void release() {
		if(_toneGenerator != null) {
			_toneGenerator.release();
			_toneGenerator = null;
		}
	}
	
	private synchronized static void playDtmf(char input, int duration) {
		int dtmfToneType = -1;
		// Its result is not checked; a failed init leaves the generator null and the tone is
		// skipped.
		init();
		long millisStartTime = 0;
		if(_toneGenerator != null) {
			millisStartTime = SystemClock.elapsedRealtime();	
			
			switch(input) {
				case '0':
					dtmfToneType = ToneGenerator.TONE_DTMF_0;
					break;
				case '1': 
					dtmfToneType = ToneGenerator.TONE_DTMF_1;
					break;
				case '2': 
					dtmfToneType = ToneGenerator.TONE_DTMF_2;
					break;
				case '3': 
					dtmfToneType = ToneGenerator.TONE_DTMF_3;
					break;
				case '4': 
					dtmfToneType = ToneGenerator.TONE_DTMF_4;
					break;
				case '5': 
					dtmfToneType = ToneGenerator.TONE_DTMF_5;
					break;
				case '6': 
					dtmfToneType = ToneGenerator.TONE_DTMF_6;
					break;
				case '7': 
					dtmfToneType = ToneGenerator.TONE_DTMF_7;
					break;
				case '8': 
					dtmfToneType = ToneGenerator.TONE_DTMF_8;
					break;
				case '9': 
					dtmfToneType = ToneGenerator.TONE_DTMF_9;
					break;
				case '*': 
					dtmfToneType = ToneGenerator.TONE_DTMF_S;
					break;
				case '#': 
				case '+':
					// '#' and '+' share the same tone; any other character leaves -1 and plays
					// nothing.
					dtmfToneType = ToneGenerator.TONE_DTMF_P;
					break;
			}
			
			if(dtmfToneType != -1) {
				long time = SystemClock.elapsedRealtime();
				
				if(_toneGenerator != null) {
					_toneGenerator.startTone(dtmfToneType);
				}
				
				// Subtracts the time spent starting the tone, e.g. duration 150 with a 10 ms start
				// sleeps 140 ms; zero or less skips the sleep.
				time = duration - (SystemClock.elapsedRealtime() - time);
				
				if(time > 0) {
					try {
						Thread.sleep(time);
					}
					catch(InterruptedException e) {
						Log.e("DtmfThread.playDtmf", "Failed to sleep");
					}
				}
				
				if(_toneGenerator != null) {
					_toneGenerator.stopTone();
				}
			}
		}
		
		// Runs even when no tone played, so the generator is freed after every call.
		release();
	}
}
