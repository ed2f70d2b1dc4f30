/*
 * Probes the device once, through a lazily created process-wide instance, for telephony, camera
 * and microphone support, and for the country and operator codes of the current network and SIM.
 * The constructor runs initialize, which fills the protected fields in a fixed order: feature
 * flags, camera count, telephony service and service-state listener, phone type, network codes,
 * SIM codes, then country ISO codes. Later steps overwrite earlier ones where the SIM has usable
 * values, so SIM data takes precedence over network data.
 */
package com.galvolia.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class TelephonyUtils {
    private static final String TAG = "TelephonyUtils";


    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile TelephonyUtils instance = null;
    private boolean initialized = false;
    private TelephonyManager telephonyManager = null;
    protected int operatorMcc = 0; //sim mcc, if sim not available to network mcc, n/w not available to 0
    protected int operatorMnc = 0; //sim mnc, if sim not available to network mnc, n/w not available to 0

    protected int simMcc = 0;
    protected int simMnc = 0;
    protected int networkMcc = 0;
    protected int networkMnc = 0;

    private Context context = null;
    protected boolean hasTelephony = false;
    protected boolean phoneless = false; // no telephony support
    protected boolean hasCamera = false;
    protected boolean hasMicrophone = false;

    protected String networkCountryIso = null;
    protected String simCountryIso = null;
    protected String countryIso = null;

    /**
     * Always reports the device as supported.
     */
    public static boolean isUnsupported() {
        return false;
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            TelephonyManager tm = getTelephonyManager(TelephonyUtils.this);
            boolean isRoaming = tm.isNetworkRoaming();
            serviceState.getRoaming();
        }
    };

    private TelephonyUtils(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Returns null if initialize failed before the telephony service was fetched.
     */
    public static TelephonyManager getTelephonyManager(TelephonyUtils utils) {
        return utils.telephonyManager;
    }

    private void initialize() {
        // Guards against running twice; the flag is set before probing, so a failure partway
        // through is never retried.
        if(initialized) return;

        initialized = true;
        try {
            PackageManager pm = context.getPackageManager();
            hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean hasCamera2 = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            // The camera flag is set only when the camera service lists at least one camera ID.
            if (getCameraCount() > 0) {
                this.hasCamera = true;

            }

            hasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

            telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

            //No need to check whether roaming changes in the network (or not)
            //here, simply collect the information

            boolean isRoaming = telephonyManager.isNetworkRoaming();


            //Treat ANY phone which does not support telephony as all in one device
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE && !hasTelephony)
                phoneless = true;

            //if CDMA, operator codes and country are not collected
            if (TelephonyManager.PHONE_TYPE_CDMA == telephonyManager.getPhoneType())
                return;


            String strOperator;

            // While roaming the network codes stay 0, so operatorMcc and operatorMnc remain 0
            // unless the SIM supplies them below.
            if(!isRoaming) {
                strOperator = telephonyManager.getNetworkOperator();
                // The operator string is the three-digit MCC followed by the MNC, so more than
                // three characters are required; for example "12345" gives networkMcc 123 and
                // networkMnc 45. A non-numeric string throws and ends initialize through the catch
                // below.
                if (!TextUtils.isEmpty(strOperator) && strOperator.length() > 3) {
                    networkMcc = Integer.parseInt(strOperator.substring(0, 3));
                    networkMnc = Integer.parseInt(strOperator.substring(3));
                    operatorMcc = networkMcc;
                    operatorMnc = networkMnc;
                }
            }

            strOperator = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(strOperator) && strOperator.length() > 3) {
                simMcc = Integer.parseInt(strOperator.substring(0, 3));
                simMnc = Integer.parseInt(strOperator.substring(3));

                // SIM codes replace the operator codes only when both are positive; otherwise the
                // network values from above remain.
                if(simMcc > 0 && simMnc > 0) {
                    operatorMcc = simMcc;
                    operatorMnc = simMnc;
                }
            }

            networkCountryIso = telephonyManager.getNetworkCountryIso();
            simCountryIso = telephonyManager.getSimCountryIso();
            // Country starts as the network ISO and is overwritten by the SIM ISO whenever that is
            // non-empty.
            countryIso = networkCountryIso;
            if(!TextUtils.isEmpty(simCountryIso)) countryIso = simCountryIso;
        } catch (Exception e) {
            // Any exception stops probing; fields set before it keep their values and the rest
            // keep their defaults.
            e.toString();
        }
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static TelephonyUtils getInstance(Context context) {
        if(instance == null) {
            synchronized (TelephonyUtils.class) {
                if(instance == null) {
                    instance = new TelephonyUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the number of camera IDs reported by the camera service, or 0 if the service lookup
     * or query throws.
     */
    public int getCameraCount() {
        CameraManager cm;
        int count;

        try {
            cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            count = cm.getCameraIdList().length;
            CameraCharacteristics cchars = null;

            if(count > 0)
                cchars = cm.getCameraCharacteristics(cm.getCameraIdList()[0]);

        } catch(Exception e) {
            return 0;
        }

        return count;
    }

}
