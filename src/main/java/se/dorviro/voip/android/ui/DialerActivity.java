/*
 * Dial pad screen: keypad buttons build a number in keypad_input_text_view, play a short DTMF tone
 * for each key and shrink the text as it grows, and the call button hands the typed number to
 * Receiver.mSipdroidEngine.call. The activity registers itself as a SIP state listener in onCreate
 * and removes itself in onDestroy. Each state report, plus one built from the registration status
 * on every onResume, sets the status image and enables or disables the call button. setupKeypad
 * must run after setContentView because it looks up the buttons in the inflated layout.
 */
package se.dorviro.voip.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import se.dorviro.voip.android.SipStateListener;
import se.dorviro.voip.android.alltelevoip.R;

public class DialerActivity extends Activity implements SipStateListener {
	
	private static boolean _isTouchedDown = false;
	private static boolean _revertText = false;
	/**
	 * Base text size in dip for the input field, used at startup and as the starting point for
	 * shrinking in inputPressed.
	 */
	private static final float keypad_input_text_view_std_text_size = 40f;
	private static Context _context = null;
	private static String _inputMemory = "";
	
	@Override 
	public void onCreate(Bundle instance){
		super.onCreate(instance);
		
		this.setContentView(R.layout.dialer);
		 
		 //Add a new keypad with OnClick events etc
		 setupKeypad();
		 // Registration below only happens if the engine already exists when the screen is
		 // created; otherwise this activity gets no state updates until it is recreated.
		 _context = this;
		 
		 //Get updates from sipEngine
		 if(Receiver.mSipdroidEngine != null) {
			 Receiver.mSipdroidEngine.addSipStateListener(this);
		 }		 
		 ((TextView)findViewById(R.id.keypad_input_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, keypad_input_text_view_std_text_size);
	}
	
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		if(_context == null){
			_context = this;
		}
		
		// Builds a state from the registration status so the status image and call key are correct
		// on return, even if updates were missed while paused.
		SipStateListener.SipStateEnum defaultState = Receiver.mSipdroidEngine != null && Receiver.mSipdroidEngine.isRegistered() ? SipStateListener.SipStateEnum.online : SipStateListener.SipStateEnum.offline ;
		sipStateChanged(defaultState);
		
		// Called with true here and with false in onPause, so every resume is paired with a pause.
		Main.activityIsStartingOrStopping(true);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Main.activityIsStartingOrStopping(false);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(Receiver.mSipdroidEngine != null) {
			// Unregisters so the engine stops calling back into a destroyed activity.
			Receiver.mSipdroidEngine.removeSipStateListener(this);
		}
	}
	
	
	/**
	 * Wires every key to inputPressed with its character; the erase key sends '\b' and the call
	 * key dials the current text.
	 */
	private void setupKeypad() {
		 
		 ((Button)findViewById(R.id.keypad_one)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('1');
				}
			});
			
			((Button)findViewById(R.id.keypad_two)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('2');
				}
			});
			
			((Button)findViewById(R.id.keypad_three)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('3');
				}
			});

			((Button)findViewById(R.id.keypad_four)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('4');
				}
			});

			((Button)findViewById(R.id.keypad_five)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('5');
				}
			});

			((Button)findViewById(R.id.keypad_six)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('6');
				}
			});

			((Button)findViewById(R.id.keypad_seven)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('7');
				}
			});

			((Button)findViewById(R.id.keypad_eight)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('8');
				}
			});

			((Button)findViewById(R.id.keypad_nine)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('9');
				}
			});

			((Button)findViewById(R.id.keypad_zero)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('0');
				}
			});

			((Button)findViewById(R.id.keypad_star)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('*');
				}
			});

			((Button)findViewById(R.id.keypad_pound)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('#');
				}
			});
			
			((Button)findViewById(R.id.keypad_plus)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputPressed('+');
				}
			});
			
			((ImageButton)findViewById(R.id.keypad_erease)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The backspace character tells inputPressed to remove the last digit instead
					// of appending.
					inputPressed('\b'); 
				}
			});
			
			//Set up call key 
			 ((Button)findViewById(R.id.keypad_call)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Concatenating with "" turns the CharSequence into a String; an empty
						// field makes no call.
						String phoneNumber =""+ ((TextView)findViewById(R.id.keypad_input_text_view)).getText();
						 if(phoneNumber != null && phoneNumber.length()> 0) {
							boolean callRes = Receiver.mSipdroidEngine.call(phoneNumber, true);
							Log.v("DialerActivity", "callRes: "+callRes);
						 }
					}
				});
	}
	
	

	/**
	 * Appends or erases one character, then recomputes the text size from the new length.
	 */
	private void inputPressed(char input) {
		TextView inputTextView = (TextView)findViewById(R.id.keypad_input_text_view);
		
		// Every character except '\b' is appended and starts its own 150 ms DTMF tone thread, so
		// the UI thread does not wait for the tone.
		if(input != '\b') {
			inputTextView.append("" + input);
			new DtmfThread(input, 150).start();
		}
		else {
			// Erasing: "123" becomes "12", while a field of length 0 or 1 becomes empty.
			String newInput = ""+inputTextView.getText();
			
			//Remove last input			
			if(newInput.length() != 0 && newInput.length() != 1) {
				newInput = newInput.substring(0, newInput.length() - 1);
			}
			else {
				newInput = "";
			}
			
			inputTextView.setText(newInput);
			inputTextView.invalidate();
		}
		
		//Scale text input view to current text length.
		int textLength = inputTextView.getText().length();
		// Size steps down with length: up to 13 stays 40, 14-15 gives 37, 16 gives 33, 17-18 gives
		// 29, 19-20 gives 25, 21-25 gives 21, and 26 or more gives 19.
		float inputTextViewTextSize = keypad_input_text_view_std_text_size;
		if(textLength > 13 && textLength < 16) {
			inputTextViewTextSize -= 3f;
		}
		else if (textLength > 15 && textLength < 17) {
			inputTextViewTextSize -= 7f;
		}
		else if (textLength > 16 && textLength < 19) {
			inputTextViewTextSize -= 11f;
		}
		else if (textLength > 18 && textLength < 21) {
			inputTextViewTextSize -= 15f;
		}
		else if (textLength > 20 && textLength < 26) {
			inputTextViewTextSize -= 19f;
		}
		else if (textLength > 25) {
			inputTextViewTextSize -= 21f;
		}
		
        ((TextView) findViewById(R.id.keypad_input_text_view)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextViewTextSize);
	}
	
	
	@Override
	public void sipStateChanged(SipStateEnum state) {
		// Registration status decides the result: a reported state is overridden by the engine's
		// isRegistered check in every branch.
		Log.v("DialerActivity", "sipStateChanged: "+state);
		
		int topStatusImageResource = 0;
		boolean isEnableCallKey = true;
		
		switch(state){
		case online:
			isEnableCallKey = true;
			topStatusImageResource = R.drawable.keypad_number_area_online;
			// Reported online but not registered is shown as offline with the call key disabled.
			if(!Receiver.mSipdroidEngine.isRegistered()) {
				topStatusImageResource = R.drawable.keypad_number_area_offline;
				isEnableCallKey = false;
			}
			break;
		case offline:
		case pending:
		case idle:
			isEnableCallKey = false;
			topStatusImageResource = R.drawable.keypad_number_area_offline;
			// Offline, pending or idle is shown as online if the engine exists and is registered,
			// so a stale report cannot disable calling.
			if(Receiver.mSipdroidEngine != null && Receiver.mSipdroidEngine.isRegistered()) {
				isEnableCallKey = true;
				topStatusImageResource = R.drawable.keypad_number_area_online;
			}
			break;
		default:
			// Any other state follows the registration status alone.
			if(Receiver.mSipdroidEngine.isRegistered()) {
				isEnableCallKey = true;
				topStatusImageResource = R.drawable.keypad_number_area_online;
			}
			else {
				isEnableCallKey = false;
				topStatusImageResource = R.drawable.keypad_number_area_offline;
			}
		}
		
		// Views are only touched once an image was chosen; the null checks skip views missing from
		// the layout.
		if(topStatusImageResource > 0) {
			//Update topbar
			 ImageView statusImageView = (ImageView)findViewById(R.id.topStatusImageView);
			 if(statusImageView != null) {
				statusImageView.setImageResource(topStatusImageResource);
				statusImageView.invalidate();
			 }
			 
			 Button callButton = (Button)findViewById(R.id.keypad_call);
			 if(callButton != null) {
				 callButton.setEnabled(isEnableCallKey);
				 callButton.invalidate();
			 }
		}
		
	}
}
