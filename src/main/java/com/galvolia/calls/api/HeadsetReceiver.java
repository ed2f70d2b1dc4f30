/*
 * Tracks wired-headset plugging and Bluetooth headset state, tries to route call audio over
 * Bluetooth SCO, and reports changes to one listener. getInstance keeps a single shared object
 * whose constructor asks for the Bluetooth headset profile proxy, which arrives later through a
 * callback. start is expected to run before the other methods, since it sets the static
 * AudioManager they read, and it registers this object for plug, ACL, SCO and headset broadcasts.
 * onReceive updates the connection flags and goes through notifyListener, which drops repeated
 * Bluetooth states and any event while the speakerphone is on. stop ends SCO retries, stops SCO,
 * unregisters and releases the proxy.
 */
package com.galvolia.calls.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HeadsetReceiver extends BroadcastReceiver  {
	public static String TAG = "HeadsetReceiver";
	private static final String ACTION_HEADSET_PLUG_STATE =
			"android.intent.action.HEADSET_PLUG";
	private HeadsetListener mListener = null;
	private BluetoothHeadset mBluetoothHeadset = null; 
	/**
	 * Defaults to true, so Bluetooth routing and SCO retries are on unless setBluetoothRouting
	 * turns them off.
	 */
	private boolean enableBTRouting = true;
	private boolean mBtHeadsetConnected = false;
	private boolean mBtScoConnected = false;
	private BluetoothDevice mConnectedHeadset = null;
	/**
	 * Static and shared by every instance; set in start and read by notifyListener,
	 * checkHeadsetState and the SCO helpers.
	 */
	private static AudioManager mAudioManager;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Set by the constructor only while still null and replaced on each start; used to bind the
	 * proxy and to register and unregister.
	 */
	private static Context mContext;
	/**
	 * Set by start after registering, so stop unregisters only a registered receiver.
	 */
	private boolean mStarted = false;
	private static HeadsetReceiver mInstance = null;
	/**
	 * btStatusSent and btLastStatus let notifyListener drop a Bluetooth state equal to the last
	 * one sent; the first Bluetooth event always passes.
	 */
	private boolean btStatusSent = false;
	private boolean btLastStatus = false;
	private boolean headsetLastStatus = false;
	/**
	 * Remaining SCO attempts for the retry thread started on ACL connect; any value at or below
	 * zero ends its loop.
	 */
	private final AtomicInteger mScoConnectedCounter = new AtomicInteger();

	public interface HeadsetListener {
        public void onHeadsetStateChanged(boolean isBluetooth, boolean state);
    }

    public HeadsetReceiver(Context context) {
    	if(null == mContext)
    		mContext = context;

    	// Failures while binding are swallowed, leaving mBluetoothHeadset null so
    	// checkHeadsetState returns at once.
    	try {
    		mBluetoothAdapter = DeviceUtils.getBluetoothAdapter(mContext);
    		connectionToProxy();
    	} catch (Exception e) {

		}
    }
	
    /**
     * The context only matters on the first call, which creates the instance; later calls return
     * that same object.
     */
    public static HeadsetReceiver getInstance(Context context) {
		
		if(null == mInstance)
			mInstance = new HeadsetReceiver(context);
		
		return mInstance;
	}

    /**
     * For Bluetooth, a true state is replaced by whether SCO is available off call, so such a
     * device without that support reports false. Example: Bluetooth events true, true, false give
     * one report for the first, drop the second as unchanged, and report the third. The wired
     * state is stored before the speaker check, so getHeadsetStatus stays current even when the
     * event is held back.
     */
    private void notifyListener(boolean isBluetooth, boolean state) {
    	
    	boolean isSpeaker = mAudioManager.isSpeakerphoneOn();
    	boolean isBTOn = mAudioManager.isBluetoothScoOn();
    	   
    	if(isBluetooth) {
    		if(state) {
    			state= mAudioManager.isBluetoothScoAvailableOffCall();
    			
    		}

    		// report a bluetooth state only when it changed
    		if(btStatusSent && btLastStatus == state) return;
    		btStatusSent = true;
    		btLastStatus = state;
    	} else {
    		headsetLastStatus = state;
    	}
    	
    	if(isSpeaker) return; // no event while the speaker is on
    	
        if(null != mListener)
        	mListener.onHeadsetStateChanged(isBluetooth, state);
    }

    /**
     * Reads the proxy's connected-device list: with at least one device it marks Bluetooth
     * connected and starts SCO when routing is on and SCO is off; with none it reports Bluetooth
     * false. The connected case sends no event itself; the later SCO state broadcast does.
     */
    public void checkHeadsetState() {
    	if(null == mBluetoothHeadset) return;
    	List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
    	if (devices.size() > 0) {
    		boolean isBTOn = mAudioManager.isBluetoothScoOn();
    		mBtHeadsetConnected = true;
    		if(enableBTRouting && !mAudioManager.isBluetoothScoOn()) {
    			startBluetoothSco();
    		}
        } else {
        	mBtHeadsetConnected = false;
        	notifyListener(true, false);
        }
    }

    public void connectionToProxy() {
    	// Requires Honeycomb-level APIs and an enabled adapter; otherwise no proxy is requested
    	// and mBluetoothHeadset stays null.
    	if(!DeviceUtils.hasHoneycomb()) return;
    	
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            return;

        // The headset proxy is delivered in onServiceConnected, which stores it and rechecks the
        // state; losing the service reports Bluetooth false.
        BluetoothProfile.ServiceListener serviceListener =
            new BluetoothProfile.ServiceListener() {
        		@Override
        		public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if(profile == BluetoothProfile.HEADSET && null != proxy) {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                        checkHeadsetState();
                    }
                }

        		@Override
        		public void onServiceDisconnected(int profile) {
                    if(profile == BluetoothProfile.HEADSET){
                        notifyListener(true, false);
                    }
                }
        };

        mBluetoothAdapter.getProfileProxy(mContext,
        		serviceListener, BluetoothProfile.HEADSET);
    }

    public void disconnectProxy() {
    	if(!DeviceUtils.hasHoneycomb()) return; 
    	
        if( mBluetoothAdapter != null) {
        	mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
                    mBluetoothHeadset);
        }
        // Cleared even without an adapter so checkHeadsetState stops using a released proxy.
        mBluetoothHeadset = null;
    }
    
    public boolean getHeadsetStatus() {
        return headsetLastStatus;
    }
    
    public boolean isBluetoothConnected() {
    	return mBtHeadsetConnected;
    }
    
    public boolean isBluetoothScoOn() {
    	return this.mBtScoConnected;
    }
    
    // connect to a bluetooth headset which has BT ACL connection and not SCO
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(null == intent)  return;
    	String action = intent.getAction();
    	if(TextUtils.isEmpty(action))  return;
    	
    	
    	if (action.equals(ACTION_HEADSET_PLUG_STATE)) {
    		// The plug result also updates headsetLastStatus inside notifyListener.
    		boolean plugged = updateHeadSetDeviceInfo(context, intent);
    		notifyListener(false, plugged);
    	} else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))  {
    		if(enableBTRouting) {
        		// The device is kept so stop can pass it to stopVoiceRecognition.
        		mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        		// Each ACL connect refills the counter to 20 and starts its own thread that reads
        		// the same counter.
        		mScoConnectedCounter.set(20);

        		// keep retrying SCO for a while until it reports connected
        		(new Thread(new Runnable() {
            		@Override
        			public void run() { 
        				
        				DeviceUtils.doSleep(5000);
        				
        				// The retry loop calls startBluetoothSco up to 20 times, one second apart,
        				// after a 5 second wait; a SCO connected broadcast zeroes the counter to
        				// end it early, and stop() zeroes it too, also during the wait.
        				while(mScoConnectedCounter.get() > 0) {
                			startBluetoothSco(); 
                			mScoConnectedCounter.decrementAndGet();
        					DeviceUtils.doSleep(1000);
        				} 
        				
        			}
        		})).start();
        		
        		
            	// Marked connected at ACL time, before SCO confirms.
            	mBtHeadsetConnected = true;
    		}

    	} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
    		mBtHeadsetConnected = false;

    	} else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
    		updateBTHeadSetDeviceInfo(context, intent);

        } else if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED) ||
        		action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {


        	// A missing extra gives -1, which takes the else branch and reports Bluetooth false.
        	int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        	if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
        		mScoConnectedCounter.set(0); // stop trying
        		mBtHeadsetConnected = true;
        		mBtScoConnected = true;
                mAudioManager.setBluetoothScoOn(true);
                notifyListener(true, true);
        	} else {
        		mBtScoConnected = false;
        		notifyListener(true, false);
        	}


        } else if(DeviceUtils.hasICS() &&
        		action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
        	int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        	if(state == BluetoothHeadset.STATE_CONNECTED) {
        		boolean isSco = mAudioManager.isBluetoothScoOn();
        	} else if(state == BluetoothHeadset.STATE_DISCONNECTED) {
        		boolean isSco = mAudioManager.isBluetoothScoOn();
			}
        	

        } else if(DeviceUtils.hasICS() && action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
        	int state = intent.getIntExtra(
        			BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        	if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
        		boolean isSco = mAudioManager.isBluetoothScoOn();
        	} else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
        		boolean isSco = mAudioManager.isBluetoothScoOn();
        	}
        }
     }
   
   public void setBluetoothRouting(boolean enableBTRouting) {
	   this.enableBTRouting = enableBTRouting;
   }

    public void setListener(HeadsetListener listener) {
        this.mListener = listener;
    }

    public void start(Context context, AudioManager audioManager) {

            // A null audioManager falls back to the system audio service below.
            mAudioManager = audioManager;
            mContext = context;
            if (null == mAudioManager) mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // SCO is started up front when the device supports it outside calls, before any
            // headset broadcast arrives.
            if(mAudioManager.isBluetoothScoAvailableOffCall())
            {
            	startBluetoothSco();
            }

            DeviceUtils.BluetoothStatus(context);

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_HEADSET_PLUG_STATE);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            // ICS and later listen for the SCO UPDATED action and headset profile broadcasts;
            // older releases use the SCO CHANGED action instead.
            if(DeviceUtils.hasICS()) {
                filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            } else {
                filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
            }

            mContext.registerReceiver(this, filter);
            mStarted = true;
    }

    /**
     * Exceptions from the audio service are swallowed, so callers such as the retry loop keep
     * running.
     */
    public void startBluetoothSco() {
       	try {
       		mAudioManager.startBluetoothSco();
       		mAudioManager.setBluetoothScoOn(true);
       	} catch (Exception e) {

		}
    }

     public void stopBluetoothSco() {
    	try {
       		mAudioManager.stopBluetoothSco();
       		mAudioManager.setBluetoothScoOn(false);
       	} catch (Exception e) {

		}
    }

    /**
     * With a device and a bound proxy it defers to checkHeadsetState; with a device but no proxy
     * it reports the current SCO flag; without a device it does nothing.
     */
    public void updateBTHeadSetDeviceInfo(Context context, Intent intent) {
    	BluetoothDevice device = intent
        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    	if(null != device && null != mBluetoothHeadset) {
    		checkHeadsetState();
    		return;
    	}

        if(null != device) {
        	boolean isSco = mAudioManager.isBluetoothScoOn();
        	notifyListener(true, isSco);
        }

    }


    public boolean updateHeadSetDeviceInfo(Context context, Intent intent) {
        // The plug broadcast sends state 1 for plugged and 0 for unplugged; a missing extra gives
        // -1, read as unplugged.
        int state = intent.getIntExtra("state", -1);
        String headsetName = intent.getStringExtra("name");
        int hasMicrophone = intent.getIntExtra("microphone", -1);
        return 1 == state;
    }

    public void stop() {

    	    try{
            // Zeroing first ends the retry loop at its next check, including one still in its
            // initial wait.
            mScoConnectedCounter.set(0);
            if(DeviceUtils.hasHoneycomb()  && null != mBluetoothHeadset){
            	mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
            }
            
            // Every step sits in one try, so an exception in an earlier step skips the remaining
            // ones, including unregistering and releasing the proxy.
            stopBluetoothSco();

            if(mStarted) mContext.unregisterReceiver(this);
            disconnectProxy();

    	    } catch (Exception e) {

		}
    }
}
