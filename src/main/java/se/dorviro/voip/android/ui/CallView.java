/*
 * Drives the in-call screen from the shared call state in Receiver.call_state, swapping between
 * the call_view, call_view_incoming and call_view_dtmf layouts and wiring their buttons to answer,
 * reject, DTMF keys, mute and speaker. Lifecycle callbacks decide what happens next: onResume
 * redraws and may schedule an automatic answer or a return home, and onStart and onStop register
 * and unregister the proximity listener that dims the backlight. Background threads (the duration
 * timer, delayed button refreshes and engine calls) never touch views directly; they post codes to
 * mHandler, which applies the change on the activity's thread. Static fields hold the call timer,
 * its start time and the remote party's name, so they outlive any single instance of the activity.
 */
package se.dorviro.voip.android.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dorviro.voip.android.alltelevoip.R;
import se.dorviro.voip.android.media.RtpStreamReceiver;
import se.dorviro.voip.android.media.RtpStreamSender;
import se.dorviro.voip.android.phone.Call;
import se.dorviro.voip.android.phone.CallerInfo;
import se.dorviro.voip.android.phone.CallerInfoAsyncQuery.OnQueryCompleteListener;
import se.dorviro.voip.android.phone.Connection;
import se.dorviro.voip.android.phone.ContactsAsyncHelper.OnImageLoadCompleteListener;
import se.dorviro.voip.android.phone.PhoneUtils;

/**
 * Android view class to handle active call state.
 */
public class CallView extends Activity implements OnClickListener, SensorEventListener,
        OnQueryCompleteListener, OnImageLoadCompleteListener {

    // ===========================================
    // Constants
    // ===========================================
    private final int MSG_ANSWER = 1;
    /**
     * Posted with a 10 second delay by onResume when the on-demand or headset auto-answer
     * preferences hold; the handler answers and then switches the engine to speaker.
     */
    private final int MSG_ANSWER_SPEAKER = 2;
    private final int MSG_BACK = 3;
    private final int MSG_TICK = 4;
    private final int MSG_POPUP = 5;
    private final int MSG_UPDATE_DURATION = 6;
    private final int MSG_SET_MUTE_BUTTON_STATE = 7;
    private final int MSG_SET_SPEAKER_BUTTON_STATE = 8;
    private final int MSG_SET_CALLER_NAME = 9;
    /**
     * Readings below this value count as near, but only when they are also non-negative and below
     * the sensor's maximum range (see onSensorChanged).
     */
    private static final float PROXIMITY_THRESHOLD = 5;
    /**
     * Twelve seconds, written into the system screen-off timeout by screenOff(true) only on
     * devices without a proximity sensor.
     */
    private final int SCREEN_OFF_TIMEOUT = 12 * 1000;
    // ===========================================
    // Class members
    // ===========================================
    private SensorManager sensorManager;
    /**
     * Left null by getDefaultSensor when the device has no proximity sensor; screenOff uses that
     * null to fall back to shortening the system timeout.
     */
    private Sensor proximitySensor;
    /**
     * Set true in onStart so the first reading delivered after registering the listener is ignored
     * by onSensorChanged.
     */
    private boolean first;
    /**
     * System screen-off timeout saved by screenOff(true); 0 means nothing is saved and there is
     * nothing to restore.
     */
    private int oldtimeout;
    private Thread thread;
    /**
     * True between onStart and onStop; static, so it reflects whichever instance ran those
     * callbacks last.
     */
    public static boolean started;
    /**
     * Last near/far result from the proximity sensor, cleared to false on every onStart.
     */
    public static boolean pactive;
    private boolean running = false;
    /**
     * Local copy of the speaker toggle; the engine is not asked for it, so answer and reject reset
     * it to false and the handler copies it onto the button's pressed state.
     */
    private boolean onSpeaker = false;
    /**
     * Local copy of the mute toggle, reset by answer and reject and mirrored onto the mute button
     * by MSG_SET_MUTE_BUTTON_STATE.
     */
    private boolean onMute = false;
    /**
     * True while the call_view_dtmf layout is showing; set by the keypad button, cleared by the
     * hide button, answer and reject.
     */
    private boolean dtmfVisible = false;
    /**
     * Last state drawn by displayCallState; -1 matches no state, so the first call always counts
     * as a new state and inflates a layout.
     */
    private int previousCallState = -1;
    /**
     * Fallback caller name shown when currentCallPart is empty; set to the unknown string before a
     * lookup and replaced by updateDisplayForPerson when the lookup completes.
     */
    private String _curName = "";
    /**
     * Set in onCreate and onResume; listeners and background threads use it for Receiver.engine,
     * preferences and strings.
     */
    protected static Context mContext;
    /**
     * Re-fetched after each setContentView, since every layout has its own duration view;
     * MSG_UPDATE_DURATION skips the update while it is null.
     */
    private TextView cv_top_duration;
    /**
     * Remote party set through setCurrentCallPart; when non-empty it is shown in preference to
     * _curName.
     */
    private static String currentCallPart = "";
    /**
     * Wall-clock start of the shown duration; -1 means unset, which makes the timer thread stamp
     * the current time on its next tick.
     */
    private static long callTimeStartedAt = -1;
    /**
     * Time of the timer thread's last tick, compared with callTimeStartedAt to detect a start time
     * stamped after the last tick.
     */
    private static long previousCallTime = -1;
    /**
     * The duration timer thread; its loop runs only while this field is non-null, so setting it to
     * null ends the loop at the next check.
     */
    private static Thread callTimeHandle = null;

    // ===========================================
    // Methods
    // ===========================================

    /**
     * Called when activity STOPS
     */
    @Override
    public void onStop() {
        super.onStop();
        // A pending return home is dropped on stop. onStart schedules it again if the call is
        // still idle. An activity that moveBack already finished opens Main no second time.
        mHandler.removeMessages(MSG_BACK);
        if (Receiver.call_state == Receiver.UA_STATE_IDLE && !isFinishing()) {
            finish();
            startActivity(new Intent(this, Main.class));
        }
        // Proximity events stop while the activity is not visible; onStart registers the listener
        // again.
        sensorManager.unregisterListener(this);
        started = false;
    }

    /**
     * Called when activity STARTS
     */
    @Override
    public void onStart() {
        super.onStart();
        // When the call is already idle, home is reached after a delay: 2000 ms if call_end_reason
        // is -1, otherwise 5000 ms, giving longer to read the end reason.
        if (Receiver.call_state == Receiver.UA_STATE_IDLE) mHandler.sendEmptyMessageDelayed(MSG_BACK, Receiver.call_end_reason == -1 ? 2000 : 5000);
        // Reset on every start so the first reading after registering the listener does not change
        // the backlight.
        first = true;
        pactive = false;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        started = true;
    }

    /**
     * Called when activity PAUSES
     */
    @Override
    public void onPause() {
        super.onPause();
        // Idle: schedule the return home with the same 2 or 5 second delay as onStart. Incoming:
        // call Receiver.moveTop() unless RtpStreamReceiver reports Bluetooth as available.
        switch (Receiver.call_state) {
            case Receiver.UA_STATE_IDLE:
                mHandler.sendEmptyMessageDelayed(MSG_BACK, Receiver.call_end_reason == -1 ? 2000 : 5000);
                break;
            case Receiver.UA_STATE_INCOMING_CALL:
                if (!RtpStreamReceiver.isBluetoothAvailable()) Receiver.moveTop();
                break;
        }
        
        // A worker thread, if one is set, is told to stop through running and an interrupt.
        if (thread != null) {
            running = false;
            thread.interrupt();
        }

        // Puts back the saved system screen-off timeout; without a proximity sensor nothing else
        // would undo screenOff(true).
        screenOff(false);
    }

    /**
     * Called when activity RESUMES
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-pointed at this instance so later preference reads and engine calls use the live
        // activity.
        mContext = this;

        // In call or on hold initCallView is skipped, so resuming does not restamp
        // callTimeStartedAt and the shown duration keeps counting.
        if (Receiver.call_state != Receiver.UA_STATE_INCALL && Receiver.call_state != Receiver.UA_STATE_HOLD)
            initCallView();

        // The action depends on the state found on resume, after the view has been redrawn.
        switch (Receiver.call_state) {
            case Receiver.UA_STATE_IDLE:
                // Goes home at once only when neither onStart nor onPause already queued a delayed
                // MSG_BACK.
                if (!mHandler.hasMessages(MSG_BACK)) moveBack();
                break;
            case Receiver.UA_STATE_INCOMING_CALL:
                // Automatic answering applies only while pstn_state is null or "IDLE". auto_on
                // answers after 1 s; otherwise auto_on_demand together with auto_demand, or
                // auto_headset with a headset count above 0, answers on speaker after 10 s. The
                // handler checks the state again, so a call that is no longer ringing is left
                // alone.
                if (Receiver.pstn_state == null || Receiver.pstn_state.equals("IDLE")) {
                    if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("auto_on", false))
                        mHandler.sendEmptyMessageDelayed(MSG_ANSWER, 1000);
                    else if ((PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("auto_on_demand", false)
                                && PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("auto_demand", false))
                            || (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("auto_headset", false)
                            && Receiver.headset > 0))
                        mHandler.sendEmptyMessageDelayed(MSG_ANSWER_SPEAKER, 10 * 1000);
                }
                break;
            case Receiver.UA_STATE_INCALL:
                // Shortens the screen timeout in call unless Receiver.docked is positive;
                // screenOff only acts on devices without a proximity sensor.
                if (Receiver.docked <= 0) screenOff(true);
                break;
        }

        // MSG_TICK logs the stream statistics once; MSG_POPUP redraws through displayCallState on
        // the handler thread.
        mHandler.sendEmptyMessage(MSG_TICK);
        mHandler.sendEmptyMessage(MSG_POPUP);

        // running is set only while no worker thread exists and a call is active.
        if (thread == null && Receiver.call_state != Receiver.UA_STATE_IDLE) {
            running = true;
        }
    }

    @Override
    public void onClick(View view) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // Sensor
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first reading after onStart is skipped; later readings decide the backlight.
        if (first) first = false;
        else {
            float distance = event.values[0];
            // Near requires all three tests. With a maximum range of 1, a reading of 0 is near and
            // a reading of 1 is far, even though both are below the threshold of 5.
            boolean active = (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < event.sensor.getMaximumRange());
            pactive = active;
            // Near dims the window to 0.1 brightness; -1 hands brightness back to the system
            // setting.
            setScreenBacklight(active ? 0.1f : -1.0f);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void setScreenBacklight(float brightness) {
        // The attributes are written back with setAttributes, because changing the LayoutParams
        // object alone does not update the window.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * Acts only when there is no proximity sensor; with one, the backlight is handled by
     * onSensorChanged instead.
     */
    void screenOff(boolean off) {
        ContentResolver cr = getContentResolver();
        if (proximitySensor == null) {
            if (off) {
                // The current system timeout (60 s if unset) is saved only once, so repeated calls
                // cannot overwrite the saved value with the shortened 12 s.
                if (oldtimeout == 0) {
                    oldtimeout = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60*1000);
                    android.provider.Settings.System.putInt(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_OFF_TIMEOUT);
                }
            } else {
                // With nothing saved but the setting already at 12 s, as another instance may have
                // left it, 60 s is restored. Example: setting 12000, oldtimeout 0, so 60000 is
                // written.
                if (oldtimeout == 0 && android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60*1000) == SCREEN_OFF_TIMEOUT)
                    oldtimeout = 60*1000;
                // Writes the saved timeout back and clears oldtimeout, so a second call does
                // nothing.
                if (oldtimeout != 0) {
                    android.provider.Settings.System.putInt(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT, oldtimeout);
                    oldtimeout = 0;
                }
            }
        }
    }

    /**
     * Returns home
     */
    void moveBack() {
        // The home screen is opened only for a connection that exists and is not incoming.
        if (Receiver.ccConn != null && !Receiver.ccConn.isIncoming())
            startActivity(Receiver.createHomeIntent());
        // Runs the stop logic directly. When idle and not already finishing, this finishes the
        // activity and starts Main.
        onStop();
    }

    public void initCallView() {
        // Touches from the cheek against the screen are ignored during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        displayCallState(Receiver.call_state);
        // Restamps the duration start; onResume skips this in call and on hold, and the timer
        // thread compares this value with its last tick.
        callTimeStartedAt = System.currentTimeMillis();
    }

    /**
     * Updates the view for the given call state
     * @param callState 
     */
    private void displayCallState(int callState) {
        Log.i("CallView", "Call state: " + callState);
        boolean newCallState = false;
        // Layouts are inflated and lookups started only on a state change, so repeated MSG_POPUP
        // redraws of the same state keep the current views.
        if (previousCallState != callState) {
            newCallState = true;
        }
        switch (callState) {
            case Receiver.UA_STATE_IDLE:
                Log.i("CallView", "Call-state: IDLE");
                if (newCallState) {
                    setContentView(R.layout.call_view);
                    // Clearing the handle ends the timer loop at its next check, and a later
                    // in-call state creates a fresh thread.
                    callTimeHandle = null;
                }
        
                break;
            case Receiver.UA_STATE_INCOMING_CALL:
                Log.i("CallView", "Call-state: INCOMING");
                if (newCallState) {
                    // The incoming layout gets answer and end buttons.
                    setContentView(R.layout.call_view_incoming);
                    Button answerButton = (Button) findViewById(R.id.cv_bottom_incoming_answer);
                    answerButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            answer();
                            // Redraws as in call at once instead of waiting for the engine to
                            // report the new state.
                            displayCallState(Receiver.UA_STATE_INCALL);
                        }
                    });

                    Button endButton = (Button) findViewById(R.id.cv_bottom_incoming_end);
                    endButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            reject();
                        }
                    });

                }
                if (newCallState) {
                    // Shows the unknown string until the asynchronous lookup calls onQueryComplete
                    // with this call as cookie.
                    _curName = mContext.getString(R.string.unknown);
                    Call call = Receiver.ccCall;
                    Connection conn = call.getEarliestConnection();
                    PhoneUtils.startGetCallerInfo(this, conn, this, call);
                }

                break;
            case Receiver.UA_STATE_OUTGOING_CALL:
            case Receiver.UA_STATE_INCALL:
                // In call: start the duration timer unless it is already running
                if (callState == Receiver.UA_STATE_INCALL && (callTimeHandle == null || !callTimeHandle.isAlive())) {
                    callTimeHandle = new Thread() {
                        @Override
                        public void run() {
                            Log.i("CallView", "Time thread started");
                            while (callTimeHandle != null) {
                                // The start is reset when it is unset, or when it lies more than 3
                                // s after the last tick. Example: the last tick of a previous call
                                // was at 100000 and initCallView stamped 150000; the difference of
                                // 50000 is over 3000, so counting starts from now. During a call,
                                // ticks run ahead of the start and the difference stays negative.
                                if (callTimeStartedAt - previousCallTime > 3000 || callTimeStartedAt < 0) {
                                    callTimeStartedAt = System.currentTimeMillis();
                                    Log.i("CallView", "Resetting callTimeStartedAt");
                                }
                                previousCallTime = System.currentTimeMillis();
                                // Example: 125 s gives mins 2 and seconds 5, shown as "02:05".
                                // Minutes do not wrap, so 3600 s shows "60:00".
                                int callTimeInSeconds = (int) ((previousCallTime - callTimeStartedAt) / 1000);
                                int seconds = callTimeInSeconds % 60;
                                int mins = (callTimeInSeconds) / 60;
                                String callTime = (mins < 1 && seconds < 1) ? "00:00" : ("" + ((mins < 10) ? "0" + mins : mins) + ":" + ((seconds < 10) ? "0" + seconds : seconds));

                                // The text is posted to mHandler because this thread must not
                                // touch views.
                                Message msg = new Message();
                                msg.what = MSG_UPDATE_DURATION;
                                msg.obj = callTime;
                                mHandler.sendMessage(msg);
                                try {
                                    // One tick per second. An interrupt is only logged, and the
                                    // loop keeps going while callTimeHandle is set.
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(CallView.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }

                        }
                    };
                    callTimeHandle.start();
                }
                Log.i("CallView", "Call-state: OUTGOING/INCALL");
                // Outgoing calls also start a caller lookup, but only on entering the state.
                if (newCallState && callState == Receiver.UA_STATE_OUTGOING_CALL) {
                    _curName = mContext.getString(R.string.unknown);
                    Call call = Receiver.ccCall;
                    Connection conn = call.getEarliestConnection();
                    PhoneUtils.startGetCallerInfo(this, conn, this, call);
                }

                // call_view is inflated only when coming from a state other than outgoing or in
                // call; outgoing to in call keeps the same views and their listeners.
                if (newCallState && previousCallState != Receiver.UA_STATE_OUTGOING_CALL && previousCallState != Receiver.UA_STATE_INCALL) {
                    setContentView(R.layout.call_view);
                    setupCallViewEndButton();
                    // Setup call menu
                    setupCallMenu();
                }
                // INVISIBLE hides the in-call menu while dialing but keeps its space in the
                // layout.
                findViewById(R.id.in_call_menu).setVisibility(callState == Receiver.UA_STATE_OUTGOING_CALL ? View.INVISIBLE : View.VISIBLE);

                // While dialing out, any timer still set is stopped and cleared, so the in-call
                // state starts a new one.
                if (callState == Receiver.UA_STATE_OUTGOING_CALL && callTimeHandle != null) {
                    try {
                        callTimeHandle.stop();
                    } catch (UnsupportedOperationException e) {
                        Log.e("CallView", "callTimeHandle.stop raised UnsupportedOperationException");
                    }
                    callTimeHandle = null;
                }
                running = true;
                break;
            default:
                Log.i("CallView", "Unknown call-state");
                break;
        }

        // Stored so the next call can tell whether the state changed.
        previousCallState = callState;
        
        // Name of other participant
        try {
            // The duration view is taken from whichever layout is now showing. The name goes
            // through mHandler, with currentCallPart preferred over _curName. A missing view in
            // the current layout is ignored.
            cv_top_duration = (TextView) findViewById(R.id.cv_top_duration);
            if (currentCallPart != null && currentCallPart.length() != 0) {
                Message msg = new Message();
                msg.what = MSG_SET_CALLER_NAME;
                msg.obj = currentCallPart;
                mHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = MSG_SET_CALLER_NAME;
                msg.obj = _curName;
                mHandler.sendMessage(msg);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Sets up the keypad, mute and speaker buttons of the in-call menu
     */
    private void setupCallMenu() {

        // Keypad (DTMF)-button
        ImageButton keypadButton = (ImageButton)findViewById(R.id.in_call_menu_keypad);

        // The keypad replaces the whole layout, so every listener in call_view_dtmf is wired again
        // on each press.
        keypadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dtmfVisible = true;
                setContentView(R.layout.call_view_dtmf);
                //===================
                // Setup DTMF
                //===================
                try {
                    TextView cv_top_text = (TextView) findViewById(R.id.cv_top_text);
                    cv_top_duration = (TextView) findViewById(R.id.cv_top_duration);
                    if (currentCallPart != null && currentCallPart.length() != 0) {
                        cv_top_text.setText(currentCallPart);
                    } else {
                        cv_top_text.setText(_curName);
                    }
                    // Starts the timer thread only if it exists and has not been started.
                    if (callTimeHandle != null && !callTimeHandle.isAlive()) callTimeHandle.start();
                } catch (NullPointerException e) {
                }

                // Hide dtmf
                Button reject = (Button) findViewById(R.id.cv_bottom_dtmf_hide);
                // Hiding the keypad inflates call_view again, so the menu, the end button and the
                // name must be set up again.
                reject.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dtmfVisible = false;

                        setContentView(R.layout.call_view);
                        setupCallMenu();
                        setupCallViewEndButton();

                        TextView cv_top_text = (TextView) findViewById(R.id.cv_top_text);
                        cv_top_duration = (TextView) findViewById(R.id.cv_top_duration);
                        if (currentCallPart != null && currentCallPart.length() != 0) {
                            cv_top_text.setText(currentCallPart);
                        } else {
                            cv_top_text.setText(_curName);
                        }
                        if (callTimeHandle != null && !callTimeHandle.isAlive()) callTimeHandle.start();
                        // The buttons are new and unpressed, so the mute and speaker pressed
                        // states are reapplied from the flags through the handler.
                        mHandler.sendEmptyMessage(MSG_SET_MUTE_BUTTON_STATE);
                        mHandler.sendEmptyMessage(MSG_SET_SPEAKER_BUTTON_STATE);
                    }
                });

                // End call
                Button endButton = (Button) findViewById(R.id.cv_bottom_dtmf_end);
                // Ends the call from the keypad layout through the same reject path.
                endButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reject();
                    }
                });
                //===================
                // Setup numerical keys
                //===================
                ImageButton oneButton = (ImageButton) findViewById(R.id.one);
                ImageButton twoButton = (ImageButton) findViewById(R.id.two);
                ImageButton threeButton = (ImageButton) findViewById(R.id.three);
                ImageButton fourButton = (ImageButton) findViewById(R.id.four);
                ImageButton fiveButton = (ImageButton) findViewById(R.id.five);
                ImageButton sixButton = (ImageButton) findViewById(R.id.six);
                ImageButton sevenButton = (ImageButton) findViewById(R.id.seven);
                ImageButton eightButton = (ImageButton) findViewById(R.id.eight);
                ImageButton nineButton = (ImageButton) findViewById(R.id.nine);
                ImageButton zeroButton = (ImageButton) findViewById(R.id.zero);
                ImageButton starButton = (ImageButton) findViewById(R.id.star);
                ImageButton poundButton = (ImageButton) findViewById(R.id.pound);

                // Each key sends its own character as a one-character DTMF sequence.
                oneButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("1");
                    }
                });
                twoButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("2");
                    }
                });
                threeButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("3");
                    }
                });
                fourButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("4");
                    }
                });
                fiveButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("5");
                    }
                });
                sixButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("6");
                    }
                });

                sevenButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("7");
                    }
                });
                eightButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("8");
                    }
                });
                nineButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("9");
                    }
                });
                zeroButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("0");
                    }
                });
                starButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("*");
                    }
                });
                poundButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendDtmf("#");
                    }
                });
            }
        });

        // Mute-button
        ImageButton muteButton = (ImageButton) findViewById(R.id.in_call_menu_mute);

        muteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the local flag, then tells the engine. The button's pressed state is
                // reapplied 150 ms later through the handler on the activity's thread.
                onMute = !onMute;
                Receiver.engine(mContext).togglemute();
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            Thread.currentThread().sleep(150);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(CallView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        mHandler.sendEmptyMessage(MSG_SET_MUTE_BUTTON_STATE);
                    }
                }.start();
            }
        });

        // Speaker-button
        ImageButton speakerButton = (ImageButton) findViewById(R.id.in_call_menu_speaker);

        speakerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onSpeaker = !onSpeaker;
                // Speaker on passes MODE_NORMAL to the engine, speaker off passes MODE_IN_CALL.
                if (onSpeaker) Receiver.engine(mContext).speaker(AudioManager.MODE_NORMAL);
                else Receiver.engine(mContext).speaker(AudioManager.MODE_IN_CALL);
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            Thread.currentThread().sleep(150);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(CallView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        mHandler.sendEmptyMessage(MSG_SET_SPEAKER_BUTTON_STATE);
                    }
                }.start();
            }
        });


    }

    /**
     * See if we can have this in one method
     */
    private void setupCallViewEndButton() {
        // The end button lives in call_view, so this must run after each setContentView of that
        // layout.
        Button reject = (Button) findViewById(R.id.cv_bottom_in_call_end);
        reject.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                reject();
            }
        });
    }

    /**
     * Sends each character of the sequence as a DTMF tone
     * @param dtmfSequence 
     */
    private void sendDtmf(String dtmfSequence) {
        // Null or empty input sends nothing. Each character gets its own DtmfThread, started
        // without waiting for the one before.
        if (dtmfSequence != null && dtmfSequence.length() > 0) {
            for (int idx = 0; idx < dtmfSequence.length(); idx++) {
                char dtmf = dtmfSequence.charAt(idx);

                new DtmfThread(dtmf, 350).start();
            }
        }
    }

    /**
     * Appends a typed digit to the top text
     * @param c 
     */
    void appendDigit(char c) {
        // Digits typed on hardware keys are appended to the top text, after the name already shown
        // there.
        TextView cv_top_text = (TextView) findViewById(R.id.cv_top_text);
        cv_top_text.setText("" + cv_top_text.getText() + c);
        if (callTimeHandle != null && !callTimeHandle.isAlive()) callTimeHandle.start();
    }

    /**
     * Created along with the activity, so messages run on the activity's main thread; every view
     * change from another thread passes through here.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.i("CallView", "handleMessage(" + msg + ")");
            switch (msg.what) {
                case MSG_ANSWER:
                    // The state is checked again because the answer was delayed; a call that ended
                    // or was answered meanwhile is left alone.
                    if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) answer();
                    break;
                case MSG_ANSWER_SPEAKER:
                    if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
                        answer();
                        Receiver.engine(mContext).speaker(AudioManager.MODE_NORMAL);
                    }
                    break;
                case MSG_BACK:
                    moveBack();
                    break;
                case MSG_TICK:
                    // The else branches bind to the inner timeout test, so nothing is logged while
                    // good is 0. With timeout set, "no data" is logged; otherwise the percentages
                    // are logged, with loss included when RtpStreamSender.m is 2.
                    if (RtpStreamReceiver.good != 0) if (RtpStreamReceiver.timeout != 0) Log.i("CallView", "no data");
                    else if (RtpStreamSender.m == 2) Log.i("CallView", "" + Math.round(RtpStreamReceiver.loss / RtpStreamReceiver.good * 100) + "%loss, " + Math.round(RtpStreamReceiver.lost / RtpStreamReceiver.good * 100) + "%lost, " + Math.round(RtpStreamReceiver.late / RtpStreamReceiver.good * 100) + "%late (>" + ((RtpStreamReceiver.jitter - RtpStreamReceiver.mu * 250) / 8 / RtpStreamReceiver.mu) + "ms)");
                    else Log.i("CallView", "" + Math.round(RtpStreamReceiver.lost / RtpStreamReceiver.good * 100) + "%lost, " + Math.round(RtpStreamReceiver.late / RtpStreamReceiver.good * 100) + "%late (>" + ((RtpStreamReceiver.jitter - RtpStreamReceiver.mu * 250) / 8 / RtpStreamReceiver.mu) + "ms)");
                    break;
                case MSG_POPUP:
                    displayCallState(Receiver.call_state);
                    break;
                case MSG_UPDATE_DURATION:
                    // Only String payloads are applied, and only while a duration view exists in
                    // the current layout.
                    if (msg.obj != null && msg.obj.getClass() == String.class && cv_top_duration != null) cv_top_duration.setText((String) msg.obj);
                    break;
                case MSG_SET_MUTE_BUTTON_STATE:
                    ((ImageButton) findViewById(R.id.in_call_menu_mute)).setPressed(onMute);
                    break;
                case MSG_SET_SPEAKER_BUTTON_STATE:
                    ((ImageButton) findViewById(R.id.in_call_menu_speaker)).setPressed(onSpeaker);
                    break;
                case MSG_SET_CALLER_NAME:
                    // Looked up each time, because the name view belongs to whichever layout is
                    // showing.
                    TextView cv_top_text = (TextView) findViewById(R.id.cv_top_text);
                    Log.i("CallView", "handleMessage, MSG_SET_CALLER_NAME: " + msg.obj);
                    cv_top_text.setText((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * @param icicle 
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = this;
        
        // Must come before initCallView, since a window feature can only be requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initCallView();

        // proximitySensor stays null on devices without one, which switches screenOff to the
        // timeout fallback.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Orientation is fixed for every Build.BRAND except the one named here.
        if (!Build.BRAND.equalsIgnoreCase("archos")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    /**
     * Rejects a call
     */
    public void reject() {
        // The call is marked disconnected right away, so the state is set before the background
        // work starts.
        if (Receiver.ccCall != null) Receiver.ccCall.setState(Call.State.DISCONNECTED);
        // Engine reject, ringtone stop and timer stop run off the activity thread.
        new Thread() {

            @Override
            public void run() {
                Receiver.engine(mContext).rejectcall();
                Receiver.stopRingtone();
                CallView.stopCallTimer();
            }
        }.start();
        // A rejected call leaves no toggle or keypad state behind for the next call.
        onSpeaker = false;
        onMute = false;
        dtmfVisible = false;
    }

    /**
     * Answers the incoming call
     */
    public void answer() {
        // The engine answer runs off the activity thread, and the local toggles start cleared for
        // the new call.
        new Thread() {

            @Override
            public void run() {
                Receiver.engine(mContext).answercall();
            }
        }.start();
        onSpeaker = false;
        onMute = false;
        dtmfVisible = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean used = false;
        switch (keyCode) {
            // Call key: answers a ringing call, toggles hold in call or on hold, and is consumed
            // in every state.
            case KeyEvent.KEYCODE_CALL:

                switch (Receiver.call_state) {
                    case Receiver.UA_STATE_INCOMING_CALL:
                        answer();
                        break;
                    case Receiver.UA_STATE_INCALL:
                    case Receiver.UA_STATE_HOLD:
                        Receiver.engine(this).togglehold();
                        break;
                }
                used = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back rejects only a ringing call; in any other state it returns false without
                // calling super.
                if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
                    reject();
                    used = true;
                } else used = false;
                break;
            // No break: power rejects a ringing call and then falls into the volume case, which
            // also stops the ringtone.
            case KeyEvent.KEYCODE_POWER:
                if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) reject();
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // While ringing, volume keys silence the ringtone; otherwise they adjust the
                // stream, with onKeyUp sending the matching release.
                if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) Receiver.stopRingtone();
                else RtpStreamReceiver.adjust(keyCode, true);
                used = true;
                break;

            // Menu answers a ringing call; in other states it falls through to the default digit
            // handling.
            case KeyEvent.KEYCODE_MENU:
                if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
                    answer();
                    used = true;
                    break;
                }
            default:
                // In call, keys whose number character is a digit, '*' or '#' are appended to the
                // top text. Example: the 5 key yields '5'.
                if (Receiver.call_state == Receiver.UA_STATE_INCALL) {
                    char digit = (char) event.getNumber();
                    if (Character.isDigit(digit) || digit == '*' || digit == '#') {
                        appendDigit(digit);
                        used = true;
                    }
                }
                // Keys not consumed above go to the framework's default handling.
                if (!used) used = super.onKeyDown(keyCode, event);
                break;
        }
        return used;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                RtpStreamReceiver.adjust(keyCode, false);
                return true;
            case KeyEvent.KEYCODE_ENDCALL:
                // End-call rejects when pstn_state is null, or when it is "IDLE" and more than 3 s
                // have passed since pstn_time. Example: pstn_time 1 s ago, so nothing is rejected
                // and pstn_time is cleared below.
                if (Receiver.pstn_state == null || (Receiver.pstn_state.equals("IDLE") && SystemClock.elapsedRealtime() - Receiver.pstn_time > 3000)) {
                    reject();
                    return true;
                }
                break;
        }
        // Any key-up not returned above clears pstn_time.
        Receiver.pstn_time = 0;
        return false;
    }

    /**
     * "Misc" methods, needed to work properly
     */
    public static String getCurrentCallPart() {
        // Returns the stored value, which is empty until setCurrentCallPart first gets a non-empty
        // argument.
        return currentCallPart;
    }

    /**
     * @param aCurrentCallPart
     */
    public static void setCurrentCallPart(String aCurrentCallPart) {
        // Null or empty input keeps the previous value.
        if (aCurrentCallPart != null && aCurrentCallPart.length() > 0) {
            // A leading quote keeps only the first whitespace-separated token with all quotes
            // removed. Example: "\"Front desk\" <sip:100@host>" becomes "Front".
            if (aCurrentCallPart.charAt(0) == '\"') {
                // Quoted name: keep only the first token, without the quotes
                StringTokenizer stringTokenizer = new StringTokenizer(aCurrentCallPart);
                currentCallPart = stringTokenizer.nextToken().replace("\"", "");
            } else {
                currentCallPart = aCurrentCallPart.toString();
            }
        }
        Log.i("CallView", "Setting callPart to: " + currentCallPart);
    }

    /*
     * Implements {@link onQueryCompleteListener}
     *
     * Called asynchronously by the CallerInfoAsyncQuery to notify that the query is complete.
     *
     */
    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfo ci) {
        Log.i("CallView", "onQueryComplete, token: " + token);
        Log.i("CallView", "onQueryComplete, cookie: " + cookie);
        Log.i("CallView", "onQueryComplete, ci: " + ci);
        // Only lookups started with a Call cookie, as displayCallState starts them, update the
        // display.
        if (cookie instanceof Call) {
            // Called with the CallerInfo object to update the UI.
            Call call = (Call) cookie;
            updateDisplayForPerson(ci, false, false, call);
        }
    }

    /**
     * Reflect the updated name Strings in the mInCallPanel.
     */
    private void updateDisplayForPerson(CallerInfo info, boolean isPrivateNumber, boolean isTemporary, Call call) {
        Log.i("CallView", "updateDisplayForPerson");
        String name;
        String number = null;
        String label = null;

        // Set the name:
        if (info != null) {
            // Name choice: the contact name if present, else the phone number, else the unknown
            // string. Number and label are kept only when a name exists, and are used only for
            // logging.
            if (TextUtils.isEmpty(info.name)) {
                if (TextUtils.isEmpty(info.phoneNumber)) {
                    name = getString(R.string.unknown);
                    Log.i("CallView", "updateDisplayForPerson, name'" + name + "'");
                } else {
                    name = info.phoneNumber;
                    Log.i("CallView", "updateDisplayForPerson, name'" + name + "'");
                }
            } else {
                name = info.name;
                number = info.phoneNumber;
                label = info.phoneLabel;
                Log.i("CallView", "updateDisplayForPerson, name'" + name + "'");
                Log.i("CallView", "updateDisplayForPerson, displayNumber'" + number + "'");
                Log.i("CallView", "updateDisplayForPerson, displayNumber'" + number + "'");
            }

            ContentUris.withAppendedId(Contacts.People.CONTENT_URI, info.person_id);
        } else {
            name = getString(R.string.unknown);
            Log.i("CallView", "updateDisplayForPerson, name'" + name + "'");
        }
        // update the name, regardless of whether it corresponds to
        // person or direct number.
        Log.i("CallView", "updateDisplayForPerson, really setting name'" + name + "'");
        // Stored so later redraws and the DTMF layout can show it when currentCallPart is empty;
        // the view itself is set through the handler.
        _curName = name;
        Message msg = new Message();
        msg.what = MSG_SET_CALLER_NAME;
        msg.obj = name;
        mHandler.sendMessage(msg);

        if (number != null) {
            Log.i("CallView", "updateDisplayForPerson, setting displayNumber'" + number + "'");
        }

        if (label != null) {
            Log.i("CallView", "updateDisplayForPerson, setting label'" + label + "'");
        }
        else {
            Log.i("CallView", "updateDisplayForPerson, setting to empty'" + "'");
        }
    }

    /**
     * Static, so reject's background thread can call it. Clearing the field also ends the timer
     * loop at its next check, and calling it again does nothing.
     */
    public static void stopCallTimer() {
        Log.i("CallView", "stopCallTimer");
        if (callTimeHandle != null) {
            try {
                callTimeHandle.stop();
            } catch (UnsupportedOperationException e) {
                Log.e("CallView", "callTimeHandle.stop raised UnsupportedOperationException");
            }
            callTimeHandle = null;
            Log.i("CallView", "stopCallTimer, stopped");
        }
    }

    
    @Override
    public void onImageLoadComplete(int token, Object cookie, ImageView iView, boolean imagePresent) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
