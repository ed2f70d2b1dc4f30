/*
 * Switches call audio between Bluetooth SCO, speakerphone and the default path through
 * AudioManager, and reports device presence and activity to registered listeners. The Bluetooth
 * and headset routing states and the listener set are static, so every instance shares them. Each
 * public route call clears the default-routing flag, changes the hardware state, then calls
 * updateDeviceStatus, which re-reads AudioManager and reports the active state of each device.
 * Headset events arrive from the HeadsetReceiver, which the constructor starts and stop stops.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class AudioRouting implements HeadsetReceiver.HeadsetListener  {

    public static String TAG = "AudioRouting";
    public AudioManager mAudioManager = null;
    public HeadsetReceiver mHeadsetReceiver = null;
    public Context mContext;

    static final int STATE_DEFAULT = 0; // device selected by default routing
    static final int STATE_ON = 1; // device use is forced
    static final int STATE_OFF = 2; // device use is deactivated

    /**
     * Keys are held weakly, so a listener that is otherwise unreferenced drops out of the set
     * without being removed.
     */
    private static Set<AudioRoutingListener> mListeners = Collections.newSetFromMap(new WeakHashMap<AudioRoutingListener, Boolean>());
    /**
     * Bluetooth starts as STATE_ON, so default routing prefers a connected Bluetooth device until
     * the user turns it off.
     */
    private static int mBluetoothState = STATE_ON;
    private static int mHeadsetState = STATE_DEFAULT;
    private boolean mDefaultRoutingInUse = true;

    public static final int AUDIO_DEVICE_DEFAULT = 0;
    public static final int AUDIO_DEVICE_BLUETOOTH = 1;
    public static final int AUDIO_DEVICE_SPEAKER = 2;
    public static final int AUDIO_DEVICE_HEADSET = 3;

    public interface AudioRoutingListener {
        void AudioRouting_onDeviceActive(int device, boolean on);

        void AudioRouting_onDevicePresent(int device, boolean on);
    }

    public AudioRouting(Context context, AudioManager am, AudioRoutingListener listener) {
        mContext = context;
        setListener(listener);
        mHeadsetReceiver = HeadsetReceiver.getInstance(context);
        mHeadsetReceiver.setListener(this);
        mAudioManager = am;
        mHeadsetReceiver.start(mContext, mAudioManager);

        // Applies default routing: speaker off, and Bluetooth SCO on when a Bluetooth device is
        // connected.
        routeTospeaker(false);

        // Reset after the call above, because routeTospeaker clears this flag.
        mDefaultRoutingInUse = true;
    }

    public static void notify_device_active(int device, boolean active) {
        for (AudioRoutingListener listener : mListeners) {
            listener.AudioRouting_onDeviceActive(device, active);
        }
    }

    public static void notify_device_present(int device, boolean active) {
        for (AudioRoutingListener listener : mListeners) {
            listener.AudioRouting_onDevicePresent(device, active);
        }
    }

    @Override
    public void onHeadsetStateChanged(boolean isBluetooth, boolean state) {
        // The callback's arguments are not used; wired headset presence is read directly from
        // AudioManager.
        notify_device_present(AUDIO_DEVICE_HEADSET, mAudioManager.isWiredHeadsetOn());

        updateDeviceStatus();
    }

    /**
     * Bluetooth is chosen only when its state is STATE_ON and a device is connected; in every
     * other case SCO is stopped, leaving neither speaker nor SCO forced.
     */
    private void selectDefaultRouting() {
        startSpeaker(false);

        if(STATE_ON == mBluetoothState && mHeadsetReceiver != null &&
                mHeadsetReceiver.isBluetoothConnected()) {
            startBluetooth(true);
            return;
        }

        startBluetooth(false);

    }

    private void startBluetooth(boolean on) {
        startBluetooth(on, false);
    }

    /**
     * userRequest marks a user request, so only then is a missing Bluetooth headset reported with a
     * toast; in that case no listener is notified.
     */
    private void startBluetooth(boolean on, boolean userRequest) {
        try {
            if(!on) {
                if(mHeadsetReceiver.isBluetoothScoOn()) {
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                }
            } else {
                if(!mHeadsetReceiver.isBluetoothConnected()) {
                    if(userRequest) Toast.makeText(mContext, "No Bluetooth Headset detected", Toast.LENGTH_LONG).show();
                    return;
                }

                // SCO is started only if the receiver reports it off; failures here are ignored
                // and listeners are still told Bluetooth is active.
                if (!mHeadsetReceiver.isBluetoothScoOn()) {

                    try {
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setBluetoothScoOn(true);
                    } catch (Exception e) {
                        e.toString();
                    }
                }
            }
        } catch(Exception e ) {
            e.toString();
        }

        notify_device_active(AUDIO_DEVICE_BLUETOOTH, on);
    }

    private void startSpeaker(boolean on) {

        try {
            // The voice-call stream is soloed while the speaker is off and released when it is on.
            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, !on);
        } catch (Exception e) {
        }

        try {
            if (on != mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(on);
            }
        } catch(Exception e) {
        }

        notify_device_active(AUDIO_DEVICE_SPEAKER, on);

    }

    private void startHeadset(boolean on) {
    }

    private void updateDeviceStatus() {
        boolean isBluetoothOn = false;
        boolean isSpeakerOn = false;
        boolean isHeadsetOn = false;

        // Speaker wins over Bluetooth, which wins over a wired headset, so at most one device is
        // reported active; with no AudioManager all three are reported inactive.
        if (mAudioManager != null) {
            if (mAudioManager.isSpeakerphoneOn()) {
                isSpeakerOn = true;
                isBluetoothOn = false;
                isHeadsetOn = false;
            } else {
                if (mHeadsetReceiver != null && mHeadsetReceiver.isBluetoothScoOn()) {
                    isBluetoothOn = true;
                } else if (mAudioManager.isWiredHeadsetOn()) {
                    isHeadsetOn = true;
                }
            }
        }

        notify_device_active(AUDIO_DEVICE_SPEAKER, isSpeakerOn);
        notify_device_active(AUDIO_DEVICE_BLUETOOTH,isBluetoothOn);
        notify_device_active(AUDIO_DEVICE_HEADSET, isHeadsetOn);
    }

    public void routeToBluetooth(boolean on) {

        mDefaultRoutingInUse = false;

        mHeadsetReceiver.setBluetoothRouting(on);

        if (!on) {
            // Setting STATE_OFF first makes selectDefaultRouting stop SCO instead of reconnecting
            // it.
            mBluetoothState = STATE_OFF;
            selectDefaultRouting();
            updateDeviceStatus();
            return;
        }

        startBluetooth(true,true);
        // The state becomes STATE_ON even when no device was connected and startBluetooth returned
        // early.
        mBluetoothState = STATE_ON;
        updateDeviceStatus();
    }

    public void routeToHeadset(boolean on) {
        mDefaultRoutingInUse = false;

        if (!on) {
            mHeadsetState = STATE_OFF;
            // Turning the headset off only re-routes when a Bluetooth device is connected;
            // otherwise nothing changes.
            if(mHeadsetReceiver.isBluetoothConnected()) {
                selectDefaultRouting();
                updateDeviceStatus();
            }
            return;
        }

        startBluetooth(false);

        // The speaker is turned off directly, so no speaker notification is sent until
        // updateDeviceStatus below.
        if (mAudioManager.isSpeakerphoneOn())
            mAudioManager.setSpeakerphoneOn(false);

        mHeadsetState = STATE_ON;
        updateDeviceStatus();
    }

    public void routeTospeaker(boolean on) {

        mDefaultRoutingInUse = false;

        // Turning the speaker on first stops SCO; turning it off falls back to default routing,
        // which may restart Bluetooth.
        if (on) {

            startBluetooth(false);
            startSpeaker(on);

        } else {
            selectDefaultRouting();
        }

        updateDeviceStatus();

    }


    public void setListener(AudioRoutingListener listener) {
        // Null is ignored, and adding the same listener twice keeps one entry.
        if (null == listener)
            return;

        mListeners.add(listener);
    }

    public void stop() {
        // Only stops the headset receiver; listeners stay registered.
        mHeadsetReceiver.stop();
    }
}
