package com.galvolia.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <p> The core class for the galvolia API and the entry point for performing most of the API operations.</p>
 *
 * <p>Galvolia object is a global singleton object which is used to initialize and start this API, receive callbacks and send messages.</p>
 */
public final class Galvolia implements NetworkStateReceiver.NetworkChangeListener, CrashLogger.CrashLogListener, LifecycleObserver {

    /**
     * Tag string for debugging purpose with adb logcat filter.
     */
    public static final String TAG = "Galvolia";
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = 128;
    public static final int RESULT_GENERROR = 129;
    public static final int RESULT_NOSUCHUSER = 131;
    public static final int RESULT_INBOXFULL = 132;
    public static final int RESULT_BADREQ = 133;
    public static final int RESULT_OVERCAPACITY = 134;
    public static final int RESULT_RETRYLATER = 135;
    public static final int RESULT_RATELIMIT = 140;
    public static final int RESULT_TIMEOUT = 176;    //max retry
    public static final int RESULT_CONNECTFAIL = 177;
    public static final int RESULT_DISCONNECTED = 178;  // snd msg failed due to disconnectivity
    public static final int RESULT_REQINPROGRESS = 179; // connect prog or signout in progress
    public static final int RESULT_BUFFERFULL = 180; // RTM send failed
    public static final int RESULT_AUTHFAIL = 192;
    public static final int RESULT_DENIED = 193;
    public static final int DBTABLE_MESSAGES = 0x1;
    public static final int DBTABLE_PROFILES = 0x2;
    public static final int DBTABLE_KEYS = 0x4;
    public static final int DBTABLE_ALL = (DBTABLE_MESSAGES | DBTABLE_PROFILES | DBTABLE_KEYS);
    public static final long FLAG_DELIVERYRECEIPT = 0x1;
    public static final long FLAG_READRECEIPT = 0x2;
    public static final long FLAG_DEFAULT = FLAG_DELIVERYRECEIPT | FLAG_READRECEIPT;
    public static final long FLAG_EORS = 0x1L << 26;

    /**
     * Constant for an message origin which is not from the database.
     */
    public static final int ORIGIN_REALTIME = 0;
    /**
     * Constant for an message origin which is from a message database.
     */
    public static final int ORIGIN_DBMESSAGE = 1;
    /**
     * Constant for an message origin which is from a message summary database.
     */
    public static final int ORIGIN_DBSUMMARY = 2;
    /**
     * Constant for an message origin which is from a pending database.
     */
    public static final int ORIGIN_DBPENDING = 3;
    /**
     * Constant for an message origin which is from a filter.
     */
    public static final int ORIGIN_FILTER = 4;
    /**
     * Constant for an message origin which is a message status.
     */
    public static final int ORIGIN_MESSAGESTATUS = 5;

    //callback results

    /**
     * Constant to indicate that a contact has been updated.
     */
    public static final int CONTACT_UPDATE = 0;

    /**
     * Constant to indicate that a contact has been deleted.
     */
    public static final int CONTACT_DELETE = 1;

    public static final int GROUP_KNOWNSUBSCRIBERS = 3;
    public static final int GROUP_KNOWNPROVSUBSCRIBERS = 5;
    public static final int GROUP_SUBSCRIBERS = 2;
    public static final int GROUP_SUBSCRIBERSALL = 6;
    public static final int GROUP_KNOWNSUBSCRIBERSALL = 7;
    public static final int GROUP_PROVSUBSCRIBERS = 4;
    public static final int GROUP_CONTACTSUBSCRIBERS = 9;
    public static final int GROUP_SUBSCRIBED = 10;
    public static final int GROUP_PROVSUBSCRIBED = 11;
    public static final int GROUP_CONTACTS = 0x8;

    public static final int ONLINEMODE_LOGIN = 1;
    public static final int ONLINEMODE_FOREGROUND = 2;
    public static final int ONLINEMODE_MANUAL = 3; //application controls online mode manually

    public static final int MSGSTATUS_OUTBOX = 0;
    public static final int MSGSTATUS_SENT = 1;
    public static final int MSGSTATUS_DELIVERED = 2;
    public static final int MSGSTATUS_READ = 3;
    public static final int MSGSTATUS_RECEIVEDNEW = 18;
    public static final int MSGSTATUS_RECEIVEDREAD = 19;
    public static final int MSGSTATUS_CALLMISSED = 21;
    public static final int MSGSTATUS_CALLINCOMING = 22;
    public static final int MSGSTATUS_CALLOUTGOING = 23;
    public static final int MSGSTATUS_CUSTOM = 32;
    public static final int MSGSTATUS_E2E = 35;     //E2E Info
    public static final int MSGSTATUS_DATETIME = 36;
    public static final int MSGSTATUS_HEADER = 37;
    public static final int MSGSTATUS_INVISIBLE = 38;
    public static final int MSGSTATUS_EMPTY = 39;
    public static final int MSGSTATUS_USER0 = 96;
    public static final int MSGSTATUS_USERF = 111;
    public static final int MSGSTATUS_FAIL = 128;
    public static final int MSGSTATUS_USEROFFLINE = 129;
    public static final int MSGSTATUS_INBOXFULL = 130;
    public static final int MSGSTATUS_INVALIDDEST = 131;
    public static final int MSGSTATUS_EXPIRED = 132;
    public static final int MSGSTATUS_BLOCKED = 136;
    public static final int MSGSTATUS_GROUPPAUSED = 144;
    public static final int MSGSTATUS_NOTMEMBER = 145;

    public static final int STATUS_UPDATE = 20;
    public static final int STATUS_MANDUPDATE = 21;

    public static final int STATUS_ACTIVITY = -1;
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_OFFLINE = 2;
    public static final int STATUS_SIGNOUT = 3;
    public static final int STATUS_AUTHFAIL = 4;
    public static final int STATUS_STOPPED = 5;
    public static final int STATUS_CONNECTING = 6;
    public static final int STATUS_CONNECTFAILURE = 7;
    public static final int STATUS_NONETWORK = 8;
    public static final int STATUS_ONPREMISEERROR = 9;
    public static final int STATUS_SUSPENDED = 10;
    public static final int STATUS_SHUTDOWN = 22;

    // Flags
    protected static final long FLAG_4 = 0x4;
    protected static final long FLAG_8 = 0x8;
    protected static final long FLAG_64 = 0x40;
    protected static final long FLAG_128 = 0x80;
    protected static final long FLAG_256 = 0x100;
    protected static final long FLAG_262144 = 0x40000L;
    protected static final long FLAG_524288 = 0x80000L;
    protected static final long FLAG_1048576 = 0x100000L;
    protected static final long FLAG_8388608 = 0x800000L;
    protected static final long FLAG_8796093022208 = 0x80000000000L;
    protected static final long FLAG_17592186044416 = 0x100000000000L;
    protected static final long FLAG_36028797018963968 = 0x80000000000000L;
    protected static final long FLAG_72057594037927936 = 0x100000000000000L;
    protected static final long FLAG_144115188075855872 = 0x200000000000000L;
    protected static final long FLAG_576460752303423488 = 0x800000000000000L;

    // Retract options (revoke/delete)
    public static final int RETRACT_MODIFY = 1;
    public static final int RETRACT_WIPE = 2;
    public static final int RETRACT_DELETE = 4;
    public static final int RETRACT_DELUNREAD = 0x10;
    public static final int RETRACT_DELREAD = 0x20;
    public static final int RETRACT_DELMEDIA = 0x40;
    public static final int RETRACT_DELTHREAD = 0x80;
    public static final int RETRACT_DELALL = 0x100;
    public static final int RETRACT_DELCONTACT = 0x1000;

    // resolution
    public static final int RESOLUTION_DEFAULT = 0;
    public static final int RESOLUTION_QVGA = 1;
    public static final int RESOLUTION_VGA = 2;
    public static final int RESOLUTION_720p = 3;
    public static final int RESOLUTION_1080p = 4;
    public static final int RESOLUTION_HD = 3;
    public static final int RESOLUTION_FHD = 4;
    public static final int RESOLUTION_4K = 5;
    public static final int RESOLUTION_QQVGA = 8;
    public static final int RESOLUTION_180P = 9;
    public static final int RESOLUTION_NHD = 10;

    /**
     * Invalid or unknown connectivity status.
     */
    public static final int CONNECTIVITY_UNKNOWN = -1;
    /**
     * WiFi or wired network connection.
     */
    public static final int CONNECTIVITY_WIFI = 0;
    /**
     * 2G cellular network.
     */
    public static final int CONNECTIVITY_2G = 1;
    /**
     * 3G cellular network.
     */
    public static final int CONNECTIVITY_3G = 2;
    /**
     * 4G cellular network.
     */
    public static final int CONNECTIVITY_4G = 3;
    /**
     * Device is disconnected.
     */
    public static final int CONNECTIVITY_DISCONNECTED = 255;

    public static final int SERVERTYPE_STUN = 0;

    public static final int SERVERTYPE_TURN = 1;

    private static final long MILLIS_PER_DAY = 86400000L;

    private static JNIAPI api = null;
    private static Context context = null;
    private static long accessTokenValidity = 0;
    private static HashMap<Long, GalvoliaReadSession> readSessions = new HashMap<>();
    private static HashMap<Long, GalvoliaMessage> messagesById = new HashMap<>();
    private static HashMap<Long, GalvoliaFileTransfer> fileTransfers = new HashMap<>();
    private static WeakHashMap<Long, GalvoliaMessage> messageCache = new WeakHashMap<>();
    private static ObjectParcelStore objectParcelStore = new ObjectParcelStore();
    private static int networkConnectivity = CONNECTIVITY_UNKNOWN;
    private static Set<MessageListener> messageListeners = Collections
            .newSetFromMap(new WeakHashMap<MessageListener, Boolean>());
    private static Set<PresenceListener> presenceListeners = Collections
            .newSetFromMap(new WeakHashMap<PresenceListener, Boolean>());
    private static Set<ConnectionListener> connectionListeners = Collections
            .newSetFromMap(new WeakHashMap<ConnectionListener, Boolean>());
    private static Set<EndToEndEncryptionListener> endToEndEncryptionListeners = Collections
            .newSetFromMap(new WeakHashMap<EndToEndEncryptionListener, Boolean>());
    private static Set<ProfileListener> profileListeners = Collections
            .newSetFromMap(new WeakHashMap<ProfileListener, Boolean>());
    private static Set<GroupListener> groupListeners = Collections
            .newSetFromMap(new WeakHashMap<GroupListener, Boolean>());
    private static Set<CallListener> callListeners = Collections
            .newSetFromMap(new WeakHashMap<CallListener, Boolean>());
    private static Set<ConfListener> confListeners = Collections
            .newSetFromMap(new WeakHashMap<ConfListener, Boolean>());
    private static Set<AppStateListener> appStateListeners = Collections
            .newSetFromMap(new WeakHashMap<AppStateListener, Boolean>());
    private static long restartTimestamp = 0;
    private static RestartListener restartListener = null;
    private static MessageFilter messageFilter = null;
    private static InitListener initListener = null;
    private static String filesPath = null;
    private static String basePath = null;
    private static String databasePath = null;
    private static String tempFilesPath = null;
    private static String logsPath = null;
    private static FileTransferHandler fileTransferHandler = null;
    private static long lastFileTransferTs = 0;
    private static boolean fileTransferEnabled = true;
    private static boolean fileTransferFlag = true;
    private static String pendingAlert = null;
    private static long lastSyncTs = 0;
    private static long lastPingTs = 0;
    private static long lastAuthTs = 0;
    private static long lastBackgroundTs = 0;
    private static boolean reconnecting = false;
    private static TelephonyUtils telephonyUtils = null;
    private static int displayWidthPx = 640;
    private static ProfileManager profileManager = null;
    private static GroupEventDispatcher groupEventDispatcher = null;
    private static ObjectIdRegistry objectIdRegistry = null;
    private static boolean androidTv = false;
    private static boolean appInForeground = false;
    private static long startTimestamp = 0;
    private static long lastMessageTs = 0;
    private static long dayStartTs = 0;
    private static long sessionStartTs = 0;
    protected static int instanceFlags = 0;
    private static WeakReference<GalvoliaReadSession> readSessionRef = null;
    private static String appName = null;
    private static GalvoliaPhoneContactsManager phoneContactsManager = null;
    private static String CRASH_LOG_URL = "https://api.example/crashlog.php";
    private static CrashListener crashListener = null;
    private static String appIdForAccessToken = null;
    private static boolean emulator = false;
    private static long idleTs = 0;
    private static boolean reconnectPending = false;
    private static int foregroundMode = -1;
    private static Context foregroundContext = null;
    private static int foregroundFlags = 0;
    private static GalvoliaEndToEndEncryption e2ee = null;
    private static boolean pathSet = false;
    private static boolean galleryScanEnabled = false;
    private static boolean databaseDisabled = false;
    private static String databaseFile = null;
    private static boolean accessTokenSet = false;
    private static String accessToken = null;
    private static boolean secureScreen = false;
    private static long retractionInterval = -100;
    private static boolean pendingForeground = false;
    private static boolean started = false;
    private static boolean runInBackgroundEnabled = false;
    private static final String KEY_PREFIX = "app_";

    private static GalvoliaLocationManager locationManager = GalvoliaLocationManager.getInstance();
    private NetworkStateReceiver networkStateReceiver = null;
    private String crashUserData = null;

    private static boolean crashHandlerInitialized = false;
    private static boolean crashLogSent = false;

    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Bundle bun = message.getData();
            int origin = bun.getInt("origin");
            long rs = bun.getLong("rs");
        }
    };

    private static Galvolia instance = null;

    private static List<String> mPermissions = new ArrayList<>();

    private static GalvoliaService mService = null;
    private static Context mServiceContext = null;
    private static boolean mServiceRunning = false;
    private static ServiceConnection mServiceConnection = null;
    private static String mPackageName = null;
    private static Intent mRestartIntent = null;

    private static GalvoliaBackgroundJobService backgroundJob = null;


    /**
     * Private constructor; always use the getInstance() method of the class.
     */
    private Galvolia() {

    }

    /**
     * @param ts timestamp to compare with
     * @return true if the last realtime message is newer than ts
     */
    private static boolean isAfterLastSync(long ts) {
        if (lastMessageTs > ts)
            return true;
        return false;
    }
    public static void refreshNetwork() {
        boolean foreground = isAppInForeground();
        int f = 0;
        if(foreground) f = 1;
        if(f > 0)
            reconnect(f);
    }

    /**
     * Reconnects if the app is in foreground.
     */
    public static void refreshConnection() {
        boolean foreground = isAppInForeground();
        int f = 0;
        if(foreground) f = 1;
        if(f > 0)
            reconnect(f);
    }

    /**
     * Method to generate random long id
     *
     * @return a random long id or 0 if not initialized
     */
    @Deprecated
    public static long getRandom() {
        if (null == api) return 0;
        return api.random();
    }

    /**
     * Reconnects with foreground state if the app is in foreground and the keyguard is off.
     *
     * @return true if reconnect was initiated
     */
    public static boolean updateForegroundState() {
        int f = (isAppInForeground() && !DeviceInfo.isKeyguardLocked(getAppContext())) ? 1 : 0;
        return reconnect(f);
    }

    public static void markPendingForeground() {
        pendingForeground = true;
    }

    private static boolean matchesKey(String keyPrefix, String key) {
        return false;
    }

    /**
     * Method to set the listener for galvolia callbacks
     * This method allows you to add as listener, by extending and implementing one or more listener
     *
     * @param obj Specifies the object that is to be registered as listener.
     * @return 0 if successful otherwse -1 is returned
     */
    public synchronized static int addListener(Object obj) {
        if (null == obj) return -1;

        if (obj instanceof MessageListener) messageListeners.add((MessageListener) obj);
        if (obj instanceof PresenceListener) presenceListeners.add((PresenceListener) obj);
        if (obj instanceof ConnectionListener) connectionListeners.add((ConnectionListener) obj);
        if (obj instanceof EndToEndEncryptionListener) endToEndEncryptionListeners.add((EndToEndEncryptionListener) obj);
        if (obj instanceof CallListener) synchronized (callListeners) {
            callListeners.add((CallListener) obj);
        }
        if (obj instanceof ConfListener) synchronized (confListeners) {
            confListeners.add((ConfListener) obj);
        }
        if (obj instanceof ProfileListener) profileListeners.add((ProfileListener) obj);
        if (obj instanceof ProfileCustomizationListener) profileManager.setCustomizationListener(((ProfileCustomizationListener) obj));
        if (obj instanceof GroupListener) groupListeners.add((GroupListener) obj);
        if (obj instanceof MessageFilter) messageFilter = (MessageFilter) obj;
        if (obj instanceof FileTransferHandler) fileTransferHandler = (FileTransferHandler) obj;
        if (obj instanceof AppStateListener) appStateListeners.add((AppStateListener) obj);
        if (obj instanceof InitListener) initListener = (InitListener) obj;

        return 0;
    }

    /**
     * Method to answer incoming call received via the onCall() callback
     *
     * @param call_id  The unique id for the call
     * @param video    false for only audio call or true for video call
     * @return result of the native call
     */
    public static int answer(long call_id, boolean video, boolean cb_ts_ms) {
        return api.answer(call_id, video ? 1 : 0, cb_ts_ms ? 1 : 0);
    }

    /**
     * Method to get the applications context object
     *
     * @return android.content.Context
     */

    public static Context getAppContext() {
        return context;
    }

    /**
     * Method to obtain the number of seconds since the last backup
     *
     * @return the time in seconds or -1 for error
     */

    public static long backupAge() {
        if (null == api) return -1;
        long ts = api.get_key("backupts", 0);

        if (0 == ts) return -1;

        return ((api.timestamp() - ts) / 1000);
    }

    /**
     * Method to backup the database files. Backup file contains all messages and user profiles and any customizations
     *
     * @param dbFile  Custom path to for the backup file
     * @param dbAgeMin minimum database and backup age in seconds; 0 to always backup
     * @return path of the backup file or null if no backup was made
     */
    public static String backupDatabase(String dbFile, int dbAgeMin) {
        if (null == api) return null;

        // With a positive minimum age, no backup is made unless the database is at least that old
        // and any earlier backup is too; a missing database timestamp also blocks it.
        if (dbAgeMin > 0) {
            long age = Galvolia.databaseAge();
            if (age < 0 || age < dbAgeMin) return null;
            age = Galvolia.backupAge();
            if (age >= 0 && age < dbAgeMin) return null;
        }

        String dbBackup = getDatabaseBackupPath(dbFile);
        int n = api.backup_database(dbBackup, 1);
        if (n < 0) return null;
        return dbBackup;
    }

    public static Bitmap bitmapTest(Bitmap bitmap, int flags) {
        return api.bitmap_test(bitmap, flags);
    }

    public static byte[] bitmapToBuffer(Bitmap bitmap, boolean jpg, int quality) {
        return FileTypeDetector.encodeBitmap(bitmap, jpg, quality);
    }

    public static JNIAPI.JniMessageBundle bundleTest(JNIAPI.JniMessageBundle bundle, int flags) {
        return api.bundle_test(bundle, flags);
    }

    /**
     * Returns the current instance of the Galvolia class without creating it.
     *
     * @return Singleton object or null if not created yet
     */
    public  static Galvolia  getSharedInstance() {
    	return instance;
    }

    /**
     * Start an outgoing audio or video call
     *
     * @param peer  Call peer's address
     * @param video true for video call and false for audio call
     * @return result of the native call
     */

    public static int call(String peer, boolean video) {
        return api.call(peer, (video) ? 1 : 0);
    }

    /**
     * Acknowledge an incoming call
     *
     * @param is_video video call or audio call
     * @return result of the native call
     */
    public static int call_ack(boolean is_video) {
        return api.call_ack((is_video) ? 1 : 0);
    }


    public static void call_info(long callid, int id, int status) {
        api.call_info(callid, id, status);
    }

    /**
     * Cancel a file transfer in progress
     */

    public static int cancel(int source, long fileTransferId) {
        return api.cancel(source, fileTransferId);
    }

    /**
     * @param src  The path of source file
     * @param dest The path of destination file.
     * @return true on success
     */
    public static boolean copyFile(String src, String dest) {
        return GalvoliaUtils.copyFile(src, dest);
    }

    /**
     * Create a file
     *
     * @param path         The directory in which the file is to be created
     * @param file         The name of the file
     * @param buffer       Data to be written to the file
     * @param isReplace    Replace any existing file
     * @return true if file created successfully else returns false
     */
    public static boolean createFile(String path, String file, byte[] buffer, boolean isReplace) {
        if(path != null && !GalvoliaUtils.makeDirectory(path))
            return false;

        return GalvoliaUtils.writeFile(path, file, buffer, isReplace);
    }

    /**
     * @param gs        Contains group settings, or null for defaults
     * @param listener  Listener to receive the result
     */
    public static boolean createGroup(GalvoliaGroupProfile.GroupSettings gs, GroupListener listener) {
        long requestId=groupEventDispatcher.registerRequest(listener);
        if(null == gs) gs = new GalvoliaGroupProfile.GroupSettings();

        long callFlags = groupEventDispatcher.packCallFlags(gs.callFlags, gs.videoResolution);
        api.group_set(requestId, 0, gs.flags, callFlags, gs.callDuration, gs.name);
        return true;
    }

    /**
     * Create a directory specified by the path
     *
     * @param path  The path for the directory
     * @return true on success
     */
    public static boolean createPath(String path) {
        return GalvoliaUtils.makeDirectory(path);
    }

    /**
     * @return the connection to the background service
     */
    public static ServiceConnection getServiceConnection() {return mServiceConnection;}

    /**
     * Method to calculate the amount of time elapsed since the database has been initialized
     *
     * @return the time spent in seconds or -1 for error
     */
    public static long databaseAge() {
        if (null == api) return -1;
        long ts = api.get_key("initts", 0);

        if (0 == ts) return -1;

        return ((api.timestamp() - ts) / 1000);
    }

    /**
     * Methods to get the number of days that have been elapsed since the given timestamp
     *
     * @param ts The timestamp in milliseconds that needs to be checked
     * @return number of days that have elapsed
     * <ul>
     * <li>0-    if ts is Today
     * <li>1-   if ts is Yesterday
     * <li>2-   if ts is 2 days prior to today
     * </ul>
     */
    public static int daysElapsed(long ts) {

        long now = System.currentTimeMillis();
        // Recomputes the local midnight only on first use or once more than a day has passed since
        // the cached one, so repeated calls in the same day skip the Calendar work.
        if (0 == dayStartTs || now > (dayStartTs + MILLIS_PER_DAY)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            // Seconds since local midnight; for example 13:05:20 gives 13*3600 + 5*60 + 20 =
            // 47120, which becomes 47120000 ms and is subtracted from now.
            long nowts = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
            nowts *= 1000;
            dayStartTs = now - nowts;
        }
        if (ts >= dayStartTs) return 0;
        if (ts >= (dayStartTs - MILLIS_PER_DAY)) return 1;
        // Anything before yesterday is counted in whole days back from midnight plus one; a
        // timestamp 36 hours before midnight gives 1 + 1 = 2.
        return (int) (((dayStartTs - ts) / MILLIS_PER_DAY) + 1);
    }

    /**
     * Deletes the file specified by the file path
     *
     * @param path The path to the file that needs to be deleted
     */
    public static void deleteFile(String path){
        GalvoliaUtils.deleteFile(path);
    }

    /**
     * Deletes the key and associated value from the database
     * The key name is prefixed with "app_"
     *
     * @param name The key name whose value needs to be deleted from the database
     * @return Returns true if the operation is successful or else returns false
     */
    public static boolean deleteKey(String name) {
        // Mode 2 deletes the key; keys are stored under the app_ prefix so they stay apart from
        // internal keys such as initts.
        return (1 == api.access_key((KEY_PREFIX+name), null, 2));
    }

    /**
     * Delete the message in the database that matches the message ID
     *
     * @param msgId  unique message identifier
     * @param remote Delete message remotely as well
     * @return result of the native call
     */
    public static int deleteMessage(long msgId, boolean remote) {
       return deleteMessages(new long[] {msgId}, remote);
    }

    /**
     * Delete the messages in the database that match the message IDs; stops any file transfers in progress for them
     *
     * @param msgIds  array of unique message identifiers
     * @param remote Delete messages remotely as well
     * @return result of the native call or -1 if msgIds is null
     */
    public static int deleteMessages(long[] msgIds, boolean remote) {
        if (null == msgIds) return -1;

        for (int i = 0; i < msgIds.length; i++) {
            GalvoliaMessage m = findMessage(msgIds[i], false);
            if (null != m && m.isFileTransferInProgress()) m.stopFileTransfer();
        }

        return api.delete_message_ids(msgIds, 0, remote ? 1 : 0);
    }

    /**
     * Delete the messages in the database that are older than the specified age
     *
     * @param days age in seconds
     * @return result of the native call
     */
    public static int deleteMessagesOlderThan(long days) {
        // The argument is treated as seconds despite its name: 86400 deletes messages older than
        // one day.
        long ts = getTimestamp() - (days * 1000);
        return deleteMessages(ts);
    }

    /**
     * Prevents the default database from being opened on start
     */
    public static void disableDatabase(String dbFile, int month) {
        databaseDisabled = true;
    }

    /**
     * @return the context used to run the background service
     */
    public static Context getBackgroundContext() {
        return mServiceContext;
    }

    /**
     * Method to get the instance of GalvoliaEndToEndEncryption class
     *
     * @return the end-to-end encryption object
     * @see GalvoliaEndToEndEncryption
     */
    public static GalvoliaEndToEndEncryption e2ee() {
        return e2ee;
    }

    /**
     * Method to disable or enable automatic file transfer operations
     *
     * @param enable true or false to enable or disable auto file transfer
     */
    public static void enableFileTransfer(boolean enable) {
        fileTransferEnabled = enable;
    }

    /**
     * Method to enable or disable the gallery scan of media files
     *
     * @param enable true or false, to enable or disable gallery scan operation
     */
    public static void enableGalleryScanForMedia(boolean enable) {
        galleryScanEnabled = enable;
    }

    /**
     * @return set of registered connection listeners for the application
     */
    public static Set getConnectionListeners() {
        return connectionListeners;
    }

    /**
     * Method to check whether a file exists or not
     *
     * @param path The file path that needs to be checked
     * @return true if the file does exists in the specified path or else returns false
     */
    public static boolean fileExists(String path) {
        if(TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        return file.exists();
    }

    /**
     * @return set of registered presence listeners for the application
     */
    public static Set getPresenceListeners() {
        return presenceListeners;
    }

    /**
     * @return access token validity reported when the connection went online
     */
    public static long getAccessTokenValidity() {
        return accessTokenValidity;
    }

    /**
     * Get GalvoliaProfile object for the current active call or null if no active call
     *
     * @return instance of MesibProfile
     */
    public static GalvoliaProfile getActiveCall() {
        GalvoliaProfile profile = Galvolia.getActiveP2PCall();
        if(profile != null)
            return profile;

        return Galvolia.getActiveGroupCall();
    }

    /**
     * Gets the profile of current active group call or null if no active call
     *
     * @return the profile of current active group call
     */
    public static GalvoliaProfile getActiveGroupCall() {
        long gid = api.get_active_groupcall();
        if(gid <= 0) return null;

        return getProfile(gid);
    }

    /**
     * Get the profile of current active call or null if no active call
     *
     * @return the profile of current active P2P call
     */
    public static GalvoliaProfile getActiveP2PCall() {
        String peer = api.get_active_call();
        if(null == peer) return null;

        return getProfile(peer);
    }

    /**
     * @return the address of the current user. Returns null if not initialized
     */
    public static String getAddress() {
        if(null == api) return null;
        return api.get_address();
    }

    /**
     * @return  the application id for this application
     */
    public static long getAppId() {
        if(null == api) return 0;
        return api.get_aid();
    }

    /**
     * @return appid for generating access token for the current user
     */
    public static String getAppIdForAccessToken() {
        return appIdForAccessToken;
    }

    /**
     * Returns the app name specified using setAppName method or the name reported by the server
     * @return application name
     *   @see Galvolia#setAppName(String)
     */
    public static String getAppName() {
        if(!TextUtils.isEmpty(appName)) return appName; //setAppName takes precedence
        if(null == api) return "";
        return api.get_appname();
    }

    /**
     * @return Directory path of audio file
     */
    public static String getAudioPath(boolean isTemp) {
        return api.get_path(3, isTemp ? 1: 0);
    }

    /**
     * @return Returns galvolia base path
     */
    public static String getBasePath() {
        return basePath;
    }

    /**
     * Returns a bitmap from a buffer.
     *
     * @param buffer a buffer
     * @return Bitmap corresponding to the buffer provided as argument
     */
    public static Bitmap getBitmapFromBuffer(byte[] buffer) {
        return FileTypeDetector.decodeBitmap(buffer);
    }

    /**
     * Method to obtain the cache directory path either on the internal storage device or external storage
     *
     * @param isExternal true if the external directory path needs to be returned or else returns the internal
     *                   directory path
     * @return the path of internal storage or external storage
     */

    public static String getCachePath(boolean isExternal) {
        if (isExternal == true)
            return getAppContext().getExternalCacheDir().getAbsolutePath();

        return getAppContext().getCacheDir().getAbsolutePath();
    }

    /**
     * Get the id for the current call.
     *
     * @return Call id
     */
    public static long getCallId() {
        return api.get_call_id();
    }

    /**
     * Method to get the current connection status
     *
     * @return the current connection status. STATUS_OFFLINE is returned if not initialized
     */
    public static int getConnectionStatus() {
        if (null == api)
            return STATUS_OFFLINE;

        int n = api.get_connectionstatus();
        if (0 == n)
            n = STATUS_OFFLINE;

        return n;
    }

    /**
     * Returns the backup path. A name without '/' is placed in the database directory.
     *
     * @param dbFile The backup file name or path, or empty for the default file
     * @return the path to the backup file
     */
    public static String getDatabaseBackupPath(String dbFile) {
        if (TextUtils.isEmpty(dbFile))
            return databasePath + "backup.db";

        // A name without '/' is treated as a file in the database directory; for example
        // backup2.db becomes the database path plus backup2.db.
        if (dbFile.indexOf('/') < 0)
            return databasePath + dbFile;

        return dbFile;
    }

    /**
     * @return the current path to the database directory
     */
    public static String getDatabasePath() {
        return databasePath;
    }

    /**
     * Return the screen width of the device
     *
     * @return int value of screen width
     */
    public static int getDisplayWidthInPixel() {
        return displayWidthPx;
    }

    /**
     * @return the path to the document directory
     */
    public static String getDocumentPath(boolean isTmp) {
        return api.get_path(10, isTmp ? 1 : 0);
    }

    /**
     * @param path Path to the file
     * @return name of the file
     */
    public static String getFileName(String path) {
        return GalvoliaUtils.getBaseName(path);
    }

    /**
     * @return Path for the file type
     */
    public static String getFilePath(int filetype, boolean isTmp) {
        return api.get_path(filetype, isTmp ? 1 : 0);
    }

    /**
     * Method to obtain the first name of the user from their full name
     *
     * @param name Full name of the user
     * @return first name of the user
     */
    public static String getFirstName(String name) {
        return api.get_firstname(name);
    }

    /**
     * Returns the foreground context set using setForegroundContext
     * @return context object
     */
    public static Context getForegroundContext() {
        return Galvolia.foregroundContext;
    }

    /**
     * Gets the image path
     * @param isTmp true for the temporary image path
     * @return the path where the image files can be placed
     */
    public static String getImagePath(boolean isTmp) {
        return api.get_path(1, isTmp ? 1 : 0);
    }

    /**
     * Gets the current instance of the Galvolia class, creating it if needed.
     * @return Singleton object for the Galvolia class
     */
    public static Galvolia getInstance() {
        // Unsynchronized first check avoids taking the class lock once the singleton exists; the
        // second check inside the lock stops two threads from both creating it.
        if (instance != null) {
        	return instance;
        }

        synchronized (Galvolia.class) {
            if (instance != null) return instance;

            // An instance held by the background service is preferred, so the app and the service
            // share the same singleton.
            instance = GalvoliaService.getApi();
            if (instance == null)
                instance = new Galvolia();
        }
        return instance;
    }

    /**
     * @param intent Intent to which the object was attached
     * @param obj  Class of the attached object
     * @param keep Specifies whether the object should be kept for further use
     */
    public static Object getIntentObject(Intent intent, Class obj, boolean keep) {
        return objectParcelStore.extract(intent, obj, keep);
    }

    /**
     * @return Timestamp of the last profile update
     */
    public static long getLastProfileUpdateTimestamp() {
        return Galvolia.profileManager.getLastModified();
    }

    /**
     * Method to detect if the app is in the foreground or not
     *
     * @return true if the app is in foreground
     */
    public static boolean getLifecycleState() {
        return appInForeground;
    }

    /**
     * Method to obtain the object for location manager
     *
     * @return object for location manager
     */
    public static GalvoliaLocationManager getLocationManager() {
        return locationManager;
    }
    /**
     * Finds a message in memory, or in the database if not found; a message read from the database is cached.
     *
     * @param mid    message id
     * @return the instance of GalvoliaMessage class or null
     */
    public synchronized static GalvoliaMessage getMessage(long mid) {
        GalvoliaMessage m = findMessage(mid, false);
        if(null == m) {
            m = findMessage(mid, true);
            if(null != m)
                messageCache.put(mid, m);
        }

        return m;
    }

    /**
     * @return the registered message filter
     */
    public static MessageFilter getMessageFilter() {
        return messageFilter;
    }

    /**
     * @return Message retraction interval
     */
    public static int getMessageRetractionInterval() {
        // Any value below -1 (the initial -100) means the interval was never read, so it is
        // fetched from the native policy once and cached.
        if(retractionInterval < -1)
            retractionInterval = api.delete_policy(-1, -1);
        return (int)retractionInterval;
    }

    /**
     * @return mute status
     */
    public static int getMuteStatus() {
        return api.mute_status();
    }

    /**
     * Method to determine the current network connection type - returns one of the CONNECTIVITY_ types
     * @return the current network connection type
     *
     *   @see Galvolia#CONNECTIVITY_2G
     *   @see Galvolia#CONNECTIVITY_3G
     *   @see Galvolia#CONNECTIVITY_4G
     *   @see Galvolia#CONNECTIVITY_DISCONNECTED
     *   @see Galvolia#CONNECTIVITY_UNKNOWN
     *   @see Galvolia#CONNECTIVITY_WIFI
     *
     */
    public static int getNetworkConnectivity() {
        // 255 is CONNECTIVITY_DISCONNECTED; the receiver rechecks, and its listener may update the
        // value before it is returned.
        if (255 == networkConnectivity) NetworkStateReceiver.recheck();
        return networkConnectivity;
    }

    /**
     * Method to get the phone contacts manager.
     * @return object for syncing phone contacts
     */
    public static GalvoliaPhoneContactsManager getPhoneContactsManager() {
        return phoneContactsManager;
    }

    /**
     * Method to obtain the profile for a user.
     *
     * @param peer the user address
     * @return the profile information for the user
     */
    public static GalvoliaProfile getProfile(String peer) {
        return getProfile(peer, 0);
    }

    /**
     * Method to obtain the profile of a user, returns null if the profile does not exist
     *
     * @param peer the user address
     * @return the profile of the user or null
     */
    public static GalvoliaProfile getProfileIfExists(String peer) {
        return profileManager.findProfile(peer, 0);
    }

    /**
     * Method to get ProfileManager instance
     *
     * @return instance of ProfileManager
     */
    public static ProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * @return list of recent user profiles
     */
    public static ArrayList<GalvoliaProfile> getRecentUserProfiles() {
        return profileManager.getRecentProfiles();
    }

    /**
     * @return the registered restart listener
     */
    public static RestartListener getRestartListener() {
        return restartListener;
    }

    /**
     * Method to get the profile of the current user
     *
     * @return the profile information of the current user
     */
    public static GalvoliaSelfProfile getSelfProfile() {
        return profileManager.getSelfProfile();
    }

    /**
     * Method to get the sorted user profiles
     *
     * @return Returns a sorted list of users
     */
    public static ArrayList<GalvoliaProfile> getSortedUserProfiles() {
        return profileManager.getSortedProfiles();
    }

    /**
     * Method to get the timestamp at which this API was initialized
     *
     * @return returns the start timestamp
     */
    public static long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * @return The path for storing temporary files
     */
    public static String getTempFilesPath() {
        return tempFilesPath;
    }

    /**
     * Method to obtain the thumbnail for a media file
     *
     * @param path     the media file
     * @param width    The width of the thumbnail
     * @param height   The height of the thumbnail
     * @param type     the type of media
     * @param seekTime The time in the video clip for which the thumbnail needs to be generated
     * @return the thumbnail
     */
    public static byte[] getThumbnail(String path, int width, int height, int type, int seekTime) {
        return FileTypeDetector.createThumbnail(path, width, height, type, seekTime);
    }


    /**
     * @return Current timestamp
     */
    public static long getTimestamp() {
        return api.timestamp();
    }

    /**
     * @return UID for the current user
     */
    public static long getUid() {
        if (null == api) return 0;
        return api.get_uid(null);
    }

    /**
     * @return the unique id to be associated with the message
     */
    public static long getUniqueMessageId() {
        if (null == api) return 0;
        return api.get_message_id();
    }

    /**
     * @return a list of all user profiles
     */
    public static ArrayList<GalvoliaProfile> getUserProfiles() {
        return profileManager.getAllProfiles();

    }

    /**
     * Returns the video directory
     * @param isTmp true for the temporary path
     * @return video directory
     */
    public static String getVideoPath(boolean isTmp) {
        return api.get_path(2, isTmp ? 1 : 0);
    }

    /**
     * Meant for internal GALVOLIA use - do not use
     */
    public static void groupcall_admin(long[] admins) {
        getNativeApi().native_function(13, null, null, admins);
    }

    public static int groupcall_call(long callid, long groupid, long participantEpoch, long start, boolean p2p) {
        return api.groupcall_call(callid, groupid, participantEpoch, start, (p2p) ? 1 : 0);
    }

    public static int groupcall_create_participant(long cbid, long muteflags) {
        return api.groupcall_create_participant(cbid, muteflags);
    }

    public static void groupcall_fyi(long groupid, int reason, String originKey) {
        api.groupcall_fyi(groupid, reason, originKey);
    }

    public static int groupcall_hangup(long callid, long cbid) {
        return api.groupcall_hangup(callid, cbid);
    }

    public static int groupcall_mute(long groupid, long cbid, boolean video, boolean audio, boolean recording) {
        return api.groupcall_mute(groupid, cbid, video ? 1 : 0, audio ? 1 : 0, recording ? 1 : 0);
    }

    public static int groupcall_sdp(long groupid, long cbid, long callid, int flag, String sdp, String trackinfo, int videoResolution) {
        return api.groupcall_sdp(groupid, cbid, callid, flag, sdp, trackinfo, videoResolution);
    }

    public static int groupcall_set_media(long gid, long cbid, long mtype, boolean req) {
        return api.groupcall_set_media(gid, cbid, mtype, req ? 1 : 0);
    }

    /**
     * Method to start a group call
     *
     * @param groupid Group id of the group conference
     */
    public static int groupcall_start(long groupid) {
        return api.groupcall_start(groupid);
    }

    /**
     * Stop a group call
     *
     * @param groupid Group id of the group conference
     */
    public static int groupcall_stop(long groupid) {
        return api.groupcall_stop(groupid);
    }

    /**
     * @return The set of registered message listeners
     */
    public static Set getMessageListeners() {
        return messageListeners;
    }

    /**
     * Hangup the call
     *
     * @param callid  The call id
     */
    public static int hangup(long callid, boolean cb_ts_ms) {
        return api.hangup(callid, cb_ts_ms ? 1 : 0);
    }

    /**
     * Method to check if the device has a camera; always true unless it is an Android TV
     * @return  true if the camera is available otherwise false
     */
    public static boolean hasCamera() {
        if(isAndroidTV()) return telephonyUtils.hasCamera;
        return true;
    }

    /**
     * @param perms  Permission to be checked
     * @return true if the permission is granted or else returns false
     */
    public static boolean hasPermissions(String perms) {
        if(null == context) return false;
        // Each missing permission is recorded in mPermissions and logged.
        if (context.checkSelfPermission(perms) != PackageManager.PERMISSION_GRANTED) {
            mPermissions.add(perms);
            api.log("Missing permission: "+ perms);
            return false;
        }
        return true;
    }

    /**
     * Hides inactive group profiles, or shows them again when hide is false; the sorted profile
     * cache is invalidated first either way
     */
    public static void hideInactiveGroupProfiles(boolean hide) {
        Galvolia.profileManager.invalidateSortedCache();
        Galvolia.profileManager.setFilterHidden(hide);
    }

    /**
     * Method to put the call on hold or resume it
     *
     * @param hold true to hold the call or false to resume the call
     */
    public static int hold(boolean hold) {
        return api.hold((hold) ? 1 : 0);
    }

    public static FileTransferHandler getFileTransferHandler() {
        return Galvolia.fileTransferHandler;
    }

    /**
     * @param l Listener to be notified after crash logs have been processed
     */
    public static void initCrashHandler(CrashListener l) {
        crashListener = l;
        if(crashHandlerInitialized) return;

        crashHandlerInitialized = true;

        CrashLogger.install(CRASH_LOG_URL, logsPath, "com.galvolia.", Galvolia.getInstance());

    }

    public static boolean initEx(Context context) {
        return Galvolia.getInstance().init(context);
    }

    /**
     * @return true if webrtc was initialized successfully
     */
    public static boolean initWebrtc() {
        if (null == api) return false;
        return (api.init_webrtc() == 0);
    }

    /**
     * @return true if the account is paid
     */
    public static boolean isAccountPaid() {
        if (null == api) return false;
        return api.is_account_paid() > 0;
    }

    /**
     * @return true if the account is suspended
     */
    public static boolean isAccountSuspended() {
        if (null == api) return false;
        return api.is_suspended() > 0;
    }

    /**
     * Method to check whether the device is an Android TV device or not
     *
     * @return true if it is an android tv else returns false
     */
    public static boolean isAndroidTV() {
        return androidTv;
    }

    /**
     * Method to check whether the application is in the foreground or background mode
     *
     * @return true if the application is in the foreground or else application is in the background mode
     */
    public static boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * Returns whether there is a call waiting
     *
     * @return true if there a call waiting
     */
    public static boolean isCallWaiting() {
        return api.is_call_waiting() != 0;
    }

    /**
     * Returns whether file transfers are enabled
     *
     * @return true if file transfers are enabled
     */
    public static boolean isFileTransferEnabled() {
        return fileTransferEnabled;
    }

    /**
     * @return true if this is a new installation
     */
    public static boolean isFirstInstall() {
        if(null == api) return false;
        return (api.is_new_install() > 0);
    }

    /**
     * @return true if the connection status is online
     */
    public static boolean isOnline() {
        return getConnectionStatus() == Galvolia.STATUS_ONLINE;
    }

    /**
     * Checks whether a path is writable; tries to create the directory first
     *
     * @param path  Path to check
     * @return true if the path is writable
     */
    public static boolean isPathWritable(String path) {
        // Any path containing /dev/null is rejected before directory creation is tried.
        if(path.startsWith("/dev/null")) return false;
        if(path.contains("/dev/null")) return false;
        GalvoliaUtils.makeDirectory(path); //best effort to make directory

        File file = new File(path);
        return file.canWrite();
    }

    /**
     * Method to check whether the active read session is reading the given destination
     *
     * @param profile the message properties to check
     * @return true if the active read session is reading it
     */
    public static boolean isReading(GalvoliaMessageProperties profile) {
        if(null == readSessionRef) return false;
        GalvoliaReadSession rs = readSessionRef.get();
        if(rs == null) return false;
        return rs.isReading(profile);
    }
    /**
     * @return true if the API has been initialized
     */
    public static boolean isReady() {
        return api != null;
    }

    /**
     * Whether the secure screen is enabled for this application
     *
     * @return true if the secure screen is enabled for this application
     */
    public static boolean isSetSecureScreen() {
        return secureScreen;
    }

    /**
     * Method to determine whether the current android device is a Tablet
     *
     * @return true if android device is a Tablet
     */
    public static boolean isTablet() {
        return telephonyUtils.phoneless;
    }

    /**
     * @return true if the current thread is the main (UI) thread
     */
    public static boolean isUiThread() {
        return GalvoliaUtils.isMainThread();
    }

    /**
     * @return The set of registered call listeners
     */
    public static Set getCallListeners() {
        return callListeners;
    }

    /**
     * @return The set of registered conference listeners
     */
    public static Set getConfListeners() {
        return confListeners;
    }

    public static GalvoliaService getService() {
        return mService;
    }

    /**
     * Opens a file using an appropriate app of a given path.
     *
     * @param context - Context of the Application calling this method
     * @param path - File path to be opened
     */
    public static void launchFile(Context context, String path) {
        GalvoliaUtils.launchFile(context, path);
    }

    /**
     * Method to launch an application to show the location specified by the message
     *
     * @param context the context
     * @param m       the message for which the location is to be shown
     */
    public static void launchLocation(Context context, GalvoliaMessage m) {
        GalvoliaUtils.openLocation(context, m);
    }

    /**
     * Opens a url using an appropriate application.
     * @param context - Context of the Application calling this method
     * @param url - URL address to be opened
     */
    public static void launchUrl(Context context, String url) {
        GalvoliaUtils.openUrl(context, url);
    }

    /**
     * For Debugging purpose only
     *
     * @param s  Message to be logged
     */
    public static void log(String s) {
        api.log(s);
    }

    public static String getAccessToken() {
        return Galvolia.accessToken;
    }

    /**
     * Method to mute audio, video or both
     *
     * @param audio     mute audio
     * @param video     mute video
     */
    public static int mute(boolean audio, boolean video, boolean recording) {
        return api.mute(audio ? 1 : 0, video ? 1 : 0, recording ? 1 : 0);
    }

    /**
     * @return Context passed to init
     */
    public static Context getContext() {
        return context;
    }

    /**
     * @return The group event dispatcher
     */
    public static GroupEventDispatcher getGroupManager() {
        return groupEventDispatcher;
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_activity(final int peeronly, final long gid, String peer, final long activity, final long value) {

        final GalvoliaPresence mp = new GalvoliaPresence(peer, gid, 0, 0);
        mp.presence = activity;
        mp.value = value;

        Galvolia.getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (PresenceListener l : (Set<PresenceListener>) Galvolia.getPresenceListeners()) {
                    // Activity 0 is dispatched as a presence request; any other value as a
                    // presence.
                    if (0 == activity) l.Galvolia_onPresenceRequest(mp);
                    else l.Galvolia_onPresence(mp);
                }
            }
        });
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */

    public static void on_call(long callid, long gid, int status, String peer, long duration, long session, long uid) {
        // The peer string is passed only with status updates; for status 1 the peer is turned into
        // a profile instead.
        final String fpeer = (1 != status) ? peer : null;
        final GalvoliaProfile profile = (1 == status) ? Galvolia.getProfile((1 == status)? peer: "") : null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are copied into an array before dispatch so a listener that adds or
                // removes itself during the callback does not change the set being iterated.
                CallListener[] list = new CallListener[Galvolia.getCallListeners().size()+5];
                int k = 0;
                for (CallListener l : (Set<CallListener>) Galvolia.getCallListeners()) {
                    list[k++] = l;
                }

                for(int i=0; i<k; i++) {
                    CallListener l = list[i];

                    // Status 1 without bit 30 of duration is reported as a new call through
                    // Galvolia_onCall; every other case becomes a status update.
                    if (1 == status && 0 == (duration & 0x40000000L)) {
                        l.Galvolia_onCall(callid, gid, profile, (int) duration, session);
                        continue;
                    }

                    l.Galvolia_onCallStatus(callid, gid, status, duration, session, uid, fpeer);
                }
            }
        });
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_conf_call(long callid, long gid, int reason, long media, long flags, int videoresolution, long start_ms, long duration_ms, String aoriginKey, String eoriginKey, int cbid) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                ConfListener[] list = new ConfListener[Galvolia.getConfListeners().size()+5];
                int k = 0;
                for (ConfListener l : (Set<ConfListener>) Galvolia.getConfListeners()) {
                    list[k++] = l;
                }

                for(int i=0; i<k; i++) {
                    ConfListener l = list[i];
                    l.Galvolia_onConfCall(callid, gid, reason, media, flags, videoresolution, start_ms, duration_ms, aoriginKey, eoriginKey, cbid);
                }
            }
        });

    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_conf_participant(long callid, long gid, String origin, String peer, long ordoid, long ordcid, long flags) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                ConfListener[] list = new ConfListener[Galvolia.getConfListeners().size()+5];
                int k = 0;
                for (ConfListener l : (Set<ConfListener>) Galvolia.getConfListeners()) {
                    list[k++] = l;
                }

                for(int i=0; i<k; i++) {
                    ConfListener l = list[i];
                    l.Galvolia_onConfParitcipant(callid, gid, origin, peer, ordoid, ordcid, flags);
                }
            }
        });

    }


    /**
     * Called when end to end encryption status of a peer has been updated
     *
     * @param peer address of the peer
     * @param e2e  the updated end to end encryption status
     */
    public static void on_e2e_status(String peer, int e2e) {
        GalvoliaProfile p = Galvolia.getProfile(peer);
        if(null != p)
            p.on_e2e_status(e2e);
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static Bitmap on_get_thumbnail(int chtype, String fpath) {
        if (TextUtils.isEmpty(fpath))
            return null;

        // 1, 2 and 3 are image, video and audio files
        if (2 == chtype || 1 == chtype || 3 == chtype) {
            return FileTypeDetector.createMediaThumbnail(chtype, fpath, 800, 600);
        }

        String mt = URLConnection.guessContentTypeFromName(fpath);
        if (null == mt) return null;
        if (mt.indexOf("pdf") >= 0)
            return FileTypeDetector.createPdfThumbnail(fpath);

        return null;
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static int on_http_data(long id, int result, int percent, byte[] data) {
        return HttpDispatcher.onHttpData(id, result, percent, data);
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static int on_http_status(long id, int result, int respCode, long flags, long offset, long contentLength, String error, String respEncoding, String respDisposition, String respETag, int contentAge) {
        return HttpDispatcher.onHttpResponse(id, result, respCode, flags, offset, contentLength, error, respEncoding, respDisposition, respETag, contentAge);
    }

    /**
     * Called with a location result; forwarded to the location manager with the sender's profile
     *
     * @param peer address of the user
     * @param gid  group id
     */
    public static void on_location_result(long ts, int entity, int status, long ttl, JNIAPI.JniBytes peer, long gid) {
        GalvoliaProfile p = Galvolia.getProfile(JNIAPI.JniBytes.toString(peer, null), gid);
        locationManager.postLocationEvent(ts, entity, status, ttl, p);
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public synchronized static int on_message(JNIAPI.JniMessageBundle jb) {
        JNIAPI.JniMessageParams p = jb.params;
        final long ftid = p.mid;
        final int progress = jb.progress;

        // A non-zero source marks a file transfer progress report rather than a message; only
        // transfers registered in fileTransfers are updated and nothing reaches the listeners.
        if (0 != jb.source) {
            GalvoliaFileTransfer ft = fileTransfers.get(ftid);
            if (null != ft) {
                ft.updateProgress(progress, jb.fileurl);
            }
            return 0;
        }

        final MessageListener successCb;
        long rsid = p.rs;

        // Messages from a read session must be delivered to that session's listener; if the
        // session or its listener is gone, any upload or download for the message is stopped and
        // -1 is returned.
        if (0 != p.origin) {
            if(0 >= rsid) successCb = null;
            else {
                final GalvoliaReadSession mrs = GalvoliaReadSession.getInstance(rsid);
                if (null == mrs) {
                    // transfer mode 2 and 1 are upload and download
                    if (jb.transfer_mode == 2 || jb.transfer_mode == 1)
                        api.file_transfer_stop(p.mid, jb.source); //clean up

                    return -1;
                }
                mrs.onSessionFlags(p.flags);
                successCb = mrs.getMessageListener();
                if (null == successCb) {
                    if (jb.transfer_mode == 2 || jb.transfer_mode == 1)
                        api.file_transfer_stop(p.mid, jb.source); //clean up
                    return -1;
                }
            }
        } else successCb = null;

        // Only realtime messages advance lastMessageTs, which isAfterLastSync compares against.
        if (0 == p.origin) lastMessageTs = p.when;

        GalvoliaMessage m = null;

        boolean fileUpdate = false;
        boolean update = false;
        boolean filter = false;
        m =  findMessage(p.mid, false);
        if(null != m) {
            update = true;
            // Bit 19 of the local flags marks a progress-only update, so just the file progress
            // and transfer mode change and the message filter is not run again.
            if ((jb.localflags & GalvoliaMessage.FLAG_PROGRESS_ONLY) > 0) {
                fileUpdate = true;
                m.fileInfo.progress = jb.progress;
                m.fileInfo.transferMode = jb.transfer_mode;
            } else {
                m.applyBundle(jb);
                filter = true;
            }
        }

        // A progress update for a message not held in memory is loaded from the database; if the
        // database has no such message the update is dropped.
        if (null == m && 0 != (jb.localflags & GalvoliaMessage.FLAG_PROGRESS_ONLY)) {
            m = findMessage(p.mid, true);
            if (null == m) {
                return 0;
            }
            update = true;
            fileUpdate = true;
            m.fileInfo.progress = jb.progress;
            m.fileInfo.transferMode = jb.transfer_mode;
        }


        if (null == m) {
            m = new GalvoliaMessage(jb);
            update = false;
            filter = true;
        }

        // Profile images are prefetched only for summary messages of the last seven days.
        if (m.isDbSummaryMessage() && getTimestamp() - m.getTimestamp().ts < (7 * 86400000L)) {
            Profile p2 = m.profile;
            if(null != p2) p2.prefetchImage();
        }

        int status = p.status;

        // The filter only sees new or re-applied realtime messages that carry a status and are not
        // call records; a rejected message also has its upload or download stopped.
        if(filter && null != messageFilter && 0 == p.origin && 0 != status && MSGSTATUS_CALLMISSED!= status && MSGSTATUS_CALLINCOMING != status && MSGSTATUS_CALLOUTGOING != status ) {
            if (!messageFilter.Galvolia_onMessageFilter(m)) {
                if (jb.transfer_mode == 2 || jb.transfer_mode == 1)
                    api.file_transfer_stop(p.mid, jb.source); //clean up

                return 0;
            }
        }

        // The in-memory retention window is the retraction interval, but never less than 15
        // minutes (900 seconds).
        long purgetime = getMessageRetractionInterval();
        if(purgetime < (15*60)) purgetime = (15*60);

        // Failed messages are never kept; messages that are dynamic, have a pending or running
        // file transfer, or are outgoing and not yet read stay in memory, as do messages younger
        // than the retention window.
        boolean keepInCache = false;
        if(m.isFailed()) keepInCache = false;
        else if(m.isDynamic() || m.isFileTransferRequired() || m.isFileTransferInProgress() || (m.isOutgoing() && !m.isReadByPeer())) keepInCache = true;
        else if(Galvolia.getTimestamp() - m.ts < purgetime*1000) keepInCache = true;

        // New messages are added to messagesById only when they must be kept; updated messages
        // that no longer need keeping are removed from both maps.
        if(!update && keepInCache) {
            messagesById.put(m.mid, m);
        } else if(update && !keepInCache) {
            messagesById.remove(m.mid);
            messageCache.remove(m.mid);
        }

        // Every new, non-failed message with a positive id also goes into the weak cache, so it
        // can be found again while something still references it.
        if(!update && m.mid > 0 && !m.isFailed())
            messageCache.put(m.mid, m);

        if (0 != p.origin && rsid > 0) m.rsid = rsid;
        else m.rsid = 0;

        final boolean ufileUpdate = fileUpdate;
        // A message counts as updated for a progress-only change, or for a realtime message the
        // message itself reports as updated; this selects Galvolia_onMessageUpdate over
        // Galvolia_onMessage.
        final boolean updated = ufileUpdate || (0 == p.origin && m.isUpdated());

        final GalvoliaMessage fm = m;

        handler.post(new Runnable() {
            @Override
            public void run() {
                MessageListener listener = successCb;
                if(null != listener) {
                    if(!updated) listener.Galvolia_onMessage(fm);
                    else listener.Galvolia_onMessageUpdate(fm);
                } else for (MessageListener l : (Set<MessageListener>) Galvolia.getMessageListeners()) {
                    if(!updated) l.Galvolia_onMessage(fm);
                    else l.Galvolia_onMessageUpdate(fm);
                }

                // age in seconds, only when the default handler is busy with database messages
                long dbSec = 0;
                // When there is no custom transfer handler and at least 4 transfers are already
                // running, a database message's age in seconds is measured, so only messages under
                // an hour old start an automatic download.
                if(getFileTransferHandler() == null && !fm.isRealtimeMessage() && api.file_transfer_count() >= 4)
                    dbSec = (getTimestamp() - fm.ts)/1000;

                if(!ufileUpdate && !fm.isUpdated() && fm.isRichMessage() && !fm.isFileTransferFailed() && !fm.isDbSummaryMessage() && dbSec < 3600)
                    fm.startFileTransfer(0);
            }
        });


        return 1;
    }

    public synchronized static void on_messagestatus(final JNIAPI.JniMessageParams values, int type) {
        GalvoliaMessage m = findMessage(values.mid, false);
        if(null == m) {
            m  = findMessage(values.mid, true);
            if(null == m) return;
            // A message loaded from the database is cached only if it is outgoing, not failed and
            // not yet read by the peer, since further status updates are still expected.
            if(!m.isFailed() && m.isOutgoing() && !m.isReadByPeer())
                messageCache.put(values.mid, m);
        }

        if(null == m.peer && m.isGroupMessage()) {
            m.isFailed();
        }

        // Only the flag bits selected by the 0x280000000000000 mask are merged into the message
        // flags; a status update without them replaces the current status instead.
        long flags = values.flags & 0x280000000000000L;
        if(flags > 0)
            m.flag |= flags;
        else {
            m.currentStatus = values.status;
            m.statusPeer = null;
            m.statusFlags = values.statusFlags;
            // A status with no status flags is applied to the message itself; otherwise it is
            // recorded against the peer that reported it.
            if(0 == m.statusFlags) m.setStatus(m.currentStatus);
            else m.statusPeer = values.peer;
        }

        // Once read by the peer, a message is dropped from messagesById unless it still has a file
        // transfer in progress.
        if(m.isReadByPeer()) {
            if(!m.isRichMessage() || m.fileInfo.transferMode == 0)
                messagesById.remove(m.mid);
        }

        final GalvoliaMessage fm = m;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Status 145 is MSGSTATUS_NOTMEMBER; the group profile is marked as not a member
                // before the listeners are told.
                if(145 == values.status && null != fm.groupProfile)
                    fm.groupProfile.setNotMemberNotDirty();

                for(MessageListener l: (Set<MessageListener>) Galvolia.getMessageListeners()) {
                    l.Galvolia_onMessageStatus(fm);
                }
            }
        });
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static int on_native_callback(int type, String[] strings,  byte[][] blobs, long[] longs) {
        // The native callback type selects the handler; types 15 to 17 are dispatched as calls and
        // always return 0.
        GalvoliaUtils.GalvoliaDataCursor c = new GalvoliaUtils.GalvoliaDataCursor(strings, blobs, longs);
        if(14 == type) return handleContacts(c);
        if(11 == type) return handleGroupMembers(c);
        if(12 == type) return handleGroupEvent(c);
        if(13 == type) return handleGroupUpdate(c);
        if(15 == type) dispatchConfCall(c);
        if(16 == type) dispatchConfParticipant(c);
        if(17 == type) dispatchCall(c);
        return 0;
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_profile(final JNIAPI.JniProfile p) {
        GalvoliaProfile profile = profileManager.createProfileFromJni(p);

        // Flag 0x10 marks the current user's own profile; otherwise sync flag 0x4000 means the
        // profile is deleted rather than saved.
        if ((profile.flag & 0x10L) > 0) {
            profileManager.updateSelfProfile(profile);
        } else {
            if((profile.syncFlags & 0x4000L) > 0) {
                profileManager.deleteProfile(profile);
            } else {
                profileManager.saveProfile(profile, false);
            }
        }

        // Images are prefetched only for realtime profiles used within the last 15 minutes.
        if(profile.realtime && profile.elapsedSinceLastUsed() < 15*60) {
            profile.prefetchImage();
        }
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_profile_search(long id, JNIAPI.JniProfile jp) {
        Object token = objectIdRegistry.getObject(id);
        if(null == token) return;
        if(!(token instanceof  GalvoliaProfileSearch)) return;
        GalvoliaProfileSearch ps = (GalvoliaProfileSearch) token;


        // A null profile is passed on to the search as the signal that no more results follow.
        if(null == jp) {
            ps.addProfile(null);
            return;
        }

        GalvoliaProfile p = null;
        // A positive group id selects a group profile; otherwise a user profile is looked up by
        // address, and a result without an address is skipped.
        if(jp.groupid > 0)
            p = getProfileIfExists(jp.groupid);
        else {
            String address = JNIAPI.JniBytes.toString(jp.address, "");
            if(TextUtils.isEmpty(address)) return;
            p = getProfileIfExists(address);
        }

        if(null == p) {
            p = profileManager.createProfileFromJni(jp);
        }

        ps.addProfile(p);

    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_server(final int servertype, final String uri, final String s1, final String s2) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                CallListener[] list = new CallListener[Galvolia.getCallListeners().size()+5];
                int k = 0;
                for (CallListener l : (Set<CallListener>) Galvolia.getCallListeners()) {
                    list[k++] = l;
                }

                for(int i=0; i<k; i++) {
                    CallListener l = list[i];
                    String suri = uri;
                    if(null == suri) suri = "";
                    l.Galvolia_onCallServer(servertype, suri, s1, s2);
                }
            }
        });
    }


    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_status(final int status, final long duration, final int accounttype, final String payact) {
        // Status 1 is STATUS_ONLINE: the reported duration is kept as the access token validity
        // and any pending background job is completed, since the connection it waited for is up.
        if(1 == status) {
            accessTokenValidity = duration;
            profileManager.refreshSelfProfile();
            if(null != backgroundJob) {
                backgroundJob.done();
                backgroundJob = null;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // status 12 carries an alert to be shown
                if(12 == status) {
                    GalvoliaUtils.showToast(getAppContext(), api.get_alert((int)duration), 15000);
                    return;
                }

                setReconnecting(true);
                for (ConnectionListener l : (Set<ConnectionListener>) Galvolia.getConnectionListeners()) {
                    l.Galvolia_onConnectionStatus(status);
                }
            }
        });
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static void on_sync(long rs, final int type, final long ts) {
        final GalvoliaReadSession mrs = GalvoliaReadSession.getInstance(rs);
        if(null == mrs) return;

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mrs.onSyncEvent(type, ts);
            }
        });

    }

    public static Handler getHandler() {
        return handler;
    }

    public static void print(String tag, String message) {

        Log.println(Log.ERROR, tag, message);

    }

    /**
     * Important: Meant for internal usage. Do not use it.
     */
    public static JNIAPI getNativeApi() {
        return api;
    }

    /**
     * Important: Meant for internal usage. Do not use it.
     *
     * @throws IllegalStateException if init has not been called
     */
    public static void checkInitialized() {
        if (null == api)
            throw new IllegalStateException("Galvolia.init() has not been called");
    }

    /**
     * @param name Key name whose value needs to be read
     * @return the value for a key name read from the database
     */
    public static String readKey(String name) {
        return GalvoliaUtils.byteToString(api.read_key((KEY_PREFIX + name)));
    }

    /**
     * Method to unregister any instance that is already registered
     *
     * @param obj  Specifies the object which needs to be unregistered
     * @return 0 on success or -1 if obj is null
     */
    public synchronized static int removeListener(Object obj) {
        if (null == obj) return -1;

        if (obj instanceof MessageListener) messageListeners.remove((MessageListener) obj);
        if (obj instanceof PresenceListener) presenceListeners.remove((PresenceListener) obj);
        if (obj instanceof CallListener) synchronized (callListeners) {
            callListeners.remove((CallListener) obj);
        }
        if (obj instanceof ConfListener) synchronized (confListeners) {
            confListeners.remove((ConfListener) obj);
        }
        if (obj instanceof ConnectionListener) connectionListeners.remove((ConnectionListener) obj);
        if (obj instanceof EndToEndEncryptionListener) endToEndEncryptionListeners.remove((EndToEndEncryptionListener) obj);
        if (obj instanceof ProfileListener) profileListeners.remove((ProfileListener) obj);
        if (obj instanceof GroupListener) groupListeners.remove((GroupListener) obj);
        if (obj instanceof MessageFilter && null != messageFilter && obj == messageFilter) messageFilter = null;
        if (obj instanceof FileTransferHandler && null != fileTransferHandler && obj == fileTransferHandler) fileTransferHandler = null;
        if (obj instanceof AppStateListener) appStateListeners.remove((AppStateListener) obj);
        if (obj instanceof InitListener && null != initListener && obj == initListener) initListener = null;

        return 0;
    }

    /**
     * @param ipath    Source file path
     * @param filename Destination file
     * @param copy     Copy instead of moving
     * @return true on success
     */
    public static boolean renameFile(String ipath, String filename, boolean copy) {
        return GalvoliaUtils.moveFile(ipath, filename, copy);
    }

    /**
     * Method to resend a message.
     *
     * @param messageid the message id
     * @return true on success
     */
    public static boolean resend(long messageid) {
        int n = api.resend(messageid);
        return (0 == n) ? true:false;
    }

    public static boolean reset() {
        if(Galvolia.started) Galvolia.stop(false);
        accessTokenSet = false;
        accessToken = null;
        databaseDisabled = false;
        profileManager.reset();
        return true;
    }
    /**
     * Resets database tables
     *
     * @param flags One of the DBTABLE_ values
     * @return true
     */
    public static boolean resetDatabase(int flags) {
        api.reset_database(flags);
        return true;
    }

    /**
     * Method to reset any customization performed via the profile customization callbacks.
     */
    public static void resetProfileCustomizations() {
        profileManager.updateInitTimestamp();
    }

    /**
     * Method to resize an image
     *
     * @param ipath Source path to the image to be resized
     * @param w Width of resulting image
     * @param h Height of the resulting image
     * @param crop crop image or fit it
     * @param opath Output path of the resultant file
     * @return true if the image is successfully resized
     */
    public static boolean resizeImage(String ipath, int w, int h, boolean crop, String opath) {
        BitmapScaler.ImageInfo info = new BitmapScaler.ImageInfo();
        Bitmap bitmap = BitmapScaler.decodeScaled(ipath, w, h, crop? BitmapScaler.ScaleMode.CROP: BitmapScaler.ScaleMode.FIT,info);

        if(null == bitmap) return false;

        if(!info.resized) return GalvoliaUtils.copyFile(ipath, opath);

        return FileTypeDetector.compressBitmapToFile(bitmap, opath, 70);
    }

    /**
     * Restores the database from backup. Backup file contains all messages and user profiles and any customizations
     *
     * @param dbFile path to the backup file or null to use the default file
     * @return Returns non-zero on failure
     */
    public static int restoreDatabase(String dbFile) {
        if(null == api) return -4;
        dbFile = getDatabaseBackupPath(dbFile);
        return api.backup_database(dbFile, 0);
    }

    /**
     * @param enable Set it to true to schedule a background job when the app moves to background
     */
    public static void runInBackground(boolean enable) {
        runInBackgroundEnabled = enable;
    }

    public static HashMap<Long, GalvoliaReadSession> getReadSessions() {
        return Galvolia.readSessions;
    }

    public static int sendReadReceipt(int gid, String peer, long readts, long receivedts) {
        return api.send_readreceipt(gid, peer, readts, receivedts);
    }

    /**
     * Method to set the access token used to connect to the server
     * @param token access token
     * @return result of the native call or -1 if already set
     */
    public static int setAccessToken(String token) {
        //disconnect active database and reset only if token differs
        if(null == api || TextUtils.isEmpty(token) || (!TextUtils.isEmpty(accessToken) && GalvoliaUtils.stringChanged(accessToken, token, true)))
            reset();

        // A token can be set only once per reset; a second call returns -1 without reaching the
        // native layer.
        if(accessTokenSet) return -1;

        accessTokenSet = true;
        accessToken = token;

        return api.set_accesstoken(token);
    }

    /**
     * @param enable true if the device is to be treated as an Android TV
     */
    public static void setAndroidTV(boolean enable) {
        androidTv = enable;
    }

    /**
     * Method to set the app foreground/background state
     * @param context Activity context
     * @param instanceid Unique ID for the Activity context
     * @param foreground true or false, to set the same or revert the configuration
     * @return true
     */
    public static boolean setAppInForeground(Context context, int instanceid, boolean foreground) {
        setForegroundContext(context, instanceid, foreground);
        return true;
    }

    /**
     * Set the application name
     *
     * @param name Application name
     */
    public static void setAppName(String name) {
        appName = name;
    }

    public static int setBufferLen(int n, boolean flag) {
        return api.set_bufferlen(n, flag ? 1: 0);
    }

    public static void setCallInterface(int ai, long caps) {
        api.set_call_interface(ai, caps);
    }

    public static void setCallProcessing(int enableAgc, int enableTransformation) {
        api.set_callprocessing(enableAgc, enableTransformation);
     }
    /**
     * Updates the current call status.
     *
     * @param cmd to update
     * @param data to update
     */
    public static void setCallStatus(int cmd, String data) {
        api.rtc_update(cmd, data);
    }

    /**
     * Method to set config parameters
     *
     * @return result of the native call
     */
    public static int setConfig(long offline, long mask) {
        return api.set_config(offline, mask, null);
    }

    /**
     * Method to set the database file
     *
     * @param name database file name or path
     * @return true on success
     */
    public static boolean setDatabase(String name) {
        return openDatabase(name, 0);
    }

    public static void setDebug(int mode, String hostport, long flags) {
        api.set_debug(mode, hostport, flags);
    }

    /**
     * Simulate slow connection while transferring file
     *
     * @param durationMs Delay to add
     */
    public static void setFileTestingDelay(int durationMs) {
        HttpUtils.setThrottleMs(durationMs);
    }
    
    /**
     * Method to update the current foreground context of the app.
     * @param context Activity context
     * @param instanceid Unique ID for the Activity context
     * @param foreground true or false, to set the same or revert the configuration
     */
    public static void setForegroundContext(Context context, int instanceid, boolean foreground) {
        if(null == api) return;

        if(foreground) {
            foregroundMode = instanceid;
            foregroundContext = context;
        } else {
            foregroundContext = null;
            foregroundMode = -1;
        }

        int f = (isAppInForeground() && !DeviceInfo.isKeyguardLocked(getAppContext()))? 1 : 0;

        reconnect(f);

        for(AppStateListener l: appStateListeners) {
            l.Galvolia_onForeground(context, instanceid, foreground);
        }
    }

    /**
     * @param it   Intent to attach the object to
     * @param obj  Object to be attached with the intent
     */
    public static void setIntentObject(Intent it, Object obj) {
        objectParcelStore.attach(it, obj);
    }

    /**
     * Sets the value for a key name in the database
     *
     * @param name  Key name
     * @param val   Value of key to be set
     * @return true if key is set
     */
    public static boolean setKey(String name, String val) {
        return (0 == api.access_key( (KEY_PREFIX + name), val, 1));
    }

    public static void setLoginFlags(int loginFlags) {
        api.set_loginflags(loginFlags);
    }

    /**
     * Method to set message retraction time interval in terms of message age
     *
     * @param retractinterval time window in seconds in which a message can be retracted.
     * @return result of the native call
     *
     */
    public static int setMessageRetractionInterval(long retractinterval) {
        retractionInterval = retractinterval;
        return api.delete_policy(retractinterval, -1);
    }

    /**
     * @param audienceFlags Specifies who can see the online status
     */
    public static void setOnlineStatusAudience(long audienceFlags) {
        if(null == api) return;
        api.set_onlinestatus_target(audienceFlags);
    }

    /**
     * Sets the mode that defines when user's online status is broadcast to other users
     *
     * @param mode one of the ONLINEMODE_ values
     *
     */
    public static void setOnlineStatusMode(int mode) {
        if(null == api) return;
        api.set_onlinestatus_mode(mode);
    }

    /**
     * Method to set the base path for files; the database, logs and temporary paths are derived from it
     *
     * @param s         The path to the location where all the files are stored, or null for the app files directory
     * @param premium   unused
     * @return false if the path is already set and active
     */
    public static boolean setPath(String s, boolean premium) {
        String path = resolvePath(s);

        // The path can change only until openDatabase sets pathSet; after that the call returns
        // false and the existing paths stay.
        if(pathSet == false) {
            basePath = path;
            if(basePath == null ) {
                basePath = getAppContext().getFilesDir().getAbsolutePath();
            } else {
                pathSet = false;
            }

            if(!isPathWritable(basePath) && null != api)
                api.log("WARNING: galvolia files path is not writable: " + basePath);


            // All other paths are derived from the base: for a base of /data/files the database
            // path becomes /data/files/Galvolia/Databases/.
            basePath += File.separator + "Galvolia/";

            databasePath = basePath + "Databases/";
            logsPath = basePath + "logs/";
            tempFilesPath = basePath + "Temp/";

            // Before init there is no engine yet; init passes these paths to it.
            if(null != api)
                api.set_paths(basePath, tempFilesPath, 0);
        } else try {
            throw new IOException("Path already set and active");
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Method to set the token for push notification services
     * @param token push token
     * @return true if push token is successfully set
     */
    public static boolean setPushToken(String token) {
        if(null == api || TextUtils.isEmpty(token)) return false;
        api.set_pushtoken(token);
        return true;
    }

    /**
     * This method sets the default remote retraction policy.
     * @param set retraction flags
     *   @see Galvolia#RETRACT_MODIFY
     *   @see Galvolia#RETRACT_WIPE
     */
    public static void setRemoteRetractionPolicy(long set) {
        api.delete_policy(-1, set);
    }

    public static void setRestartListener(RestartListener l) {
        Galvolia.restartTimestamp = new Date().getTime();
        Galvolia.restartListener = l;
    }

    /**
     * @param secure true to enable the secure screen
     */
    public static void setSecureScreen(boolean secure) {
        secureScreen = secure;

    }

    /**
     * Starts the internal tasks for the API; opens the default database unless disabled.
     * @return result of the native start or -1 if already started
     */
    public static int start() {
        // start is guarded by the started flag so a second call returns -1 and does not reopen the
        // database or restart the native side.
        if(started) return -1;

        if(null != Galvolia.initListener) Galvolia.initListener.Galvolia_onInit(false);
        // The default database is opened before the native start so messages have a store as soon
        // as the connection runs.
        if(!databaseDisabled) Galvolia.openDatabase(null, 0);

        runInThread(new Runnable() {
            @Override
            public void run() {
                Galvolia.getApi().read_contact(null, 0, 0, 67108864L);
            }
        });

        started = true;

        // The native side is told the foreground state before start so it connects in the right
        // mode; a locked keyguard counts as background.
        int f = (isAppInForeground() && !DeviceInfo.isKeyguardLocked(context)) ? 1 : 0;

        api.foreground(f);

        int r = api.start();

        if(null != Galvolia.initListener) {
            Galvolia.initListener.Galvolia_onInit(true);
        }

        return r;

    }

    /**
     * Stops the API.
     *
     * @param postOnPause If true, on_status() will be called with STATUS_SHUTDOWN
     * @return result of the native stop or -1 if not initialized
     */
    public static int stop(boolean postOnPause) {
        if(null == api) return -1;
        started = false;
        int n = api.stop();

        if(postOnPause) on_status(STATUS_SHUTDOWN, 0, 0, null);

        return n;
    }

    /**
     * Method to stop the service being run in the background
     */
    public static void stopRunningInBackground() {
        // Unbinds before stopping the service; mServiceContext is cleared last because the stop
        // intent needs it.
        if(null != Galvolia.mServiceConnection) {
            mServiceContext.unbindService(mServiceConnection);
        }

        Galvolia.mServiceConnection = null;
        mService = null;


        mServiceRunning = false;
        try {
            Intent stop = new Intent(mServiceContext, GalvoliaService.class);
            mServiceContext.stopService(stop);
        } catch (Exception ignore) {
        }

        mServiceContext = null;
    }

    /**
     * Method to subscribe for transient user presence
     * @param list array of addresses
     * @return result of the native call or -1 if not initialized
     */
    public static int subscribeTransient(String[] list, int n, int cb_call_status, long duration) {
        if(null == api) return -1;
        return api.subscribe_provisional(list, 0, n, cb_call_status, duration);
    }

    public static ObjectIdRegistry getObjectIdRegistry() {
        return objectIdRegistry;
    }

    /**
     * @return carrier and device information
     */
    public static TelephonyUtils getCarrierInfo() {
        return telephonyUtils;
    }

    /**
     * @param type type of the list
     * @param ip   address to be marked
     */
    public static void unreachable(int type, long ip) {
        if(null == api) return;
        api.unreachable(type, ip);
    }

    /**
     * Method to upload any crashlogs from previous crashes.
     */
    public static synchronized void uploadCrashLogs() {
        if(crashLogSent) return;

        crashLogSent = true;

        if(crashHandlerInitialized) CrashLogger.initialize();
    }

    /**
     * Returns an URI with content provider for the file
     *
     * @param context - Context of the Application calling this method
     * @param path - File path
     */
    public static Uri uriFromFile(Context context, String path) {
        return GalvoliaUtils.getFileUri(context, path);
    }

    /**
     * @return the version of this SDK
     */
    public static String version() {
        return "2.9.0";
    }

    public static void checkLongSession() {
        Galvolia.getConnectionStatus();
        // Nothing is checked unless a token was set, the API is started, a restart listener was
        // registered, the API exists and the connection is not online.
        if(!accessTokenSet || !started || 0 == restartTimestamp || (1 == Galvolia.getConnectionStatus()) || null==Galvolia.api) return;

        // Sessions that started less than 3 minutes ago are not checked.
        if(Galvolia.getTimestamp() - Galvolia.getStartTimestamp() < 3*60*1000) return;
        long now = new Date().getTime();

    }

    /**
     * Wipe and recall a message
     *
     * @param mid message id
     * @return result of the native call
     */
    public static int wipeAndRecallMessage(long mid) {
        long[] m1 = new long[1];
        m1[0] = mid;
        return wipeAndRecallMessages(m1);
    }

    /**
     * Wipe and recall messages
     *
     * @param mids array of message ids
     * @return result of the native call
     */


    public static int wipeAndRecallMessages(long[] mids) {
        return api.delete_message_ids(mids, 1, 1);
    }

    /**
     * delete and revoke a message from the local and remote devices respectively
     *
     * @param messageId message id of the message to be deleted and revoked
     * @return result of the native call
     */
    public static int wipeMessage(long messageId, boolean remote) {
        return wipeMessages(new long[] {messageId}, remote);
    }

    /**
     * delete and revoke messages from the local and remote devices respectively
     *
     * @param mids array of message ids of the messages to be deleted and revoked
     * @return result of the native call
     */
    public static int wipeMessages(long[] mids, boolean remote) {
        return api.delete_message_ids(mids, 1, remote ? 1 : 0);
    }

    /**
     * @return true if the application is in the foreground and keyguard is off
     */
    public static boolean isForegroundVisible() {
        return isAppInForeground() && !DeviceInfo.isKeyguardLocked(context);
    }

    public static boolean isPendingForeground() {
        return pendingForeground;
    }

    private static void runNativeTest() {
        String s1[] = new String[6];

        s1[0] = "test1";
        s1[1] = "test2";
        s1[2] = null;
        s1[3] = "fail";
        s1[4] = "no";
        s1[5] = "yes";

        byte[][] a1 = new byte[3][];
        a1[0] = new byte[3];
        a1[0][0] = 5;
        a1[0][1] = 6;
        a1[0][2] = 7;

        a1[2] = new byte[4];
        a1[2][0] = 10;
        a1[2][1] = 11;
        a1[2][2] = 12;
        a1[2][3] = 13;

        long l1[] = new long[4];
        l1[0] = 1;
        l1[1] = 5;
        l1[2] = 10;
        l1[3] = 14;

        Galvolia.api.native_function(1, s1, a1, l1);

    }

    public boolean init(Context context) {
        // init runs only once; a second call returns false because the native API already exists.
        if(null != Galvolia.api) return false;
        Galvolia.context = context;

        filesPath = context.getFilesDir().getAbsolutePath() + File.separator + "Galvolia/";
        GalvoliaUtils.makeDirectory(filesPath);
        logsPath = filesPath;

        Galvolia.api = new JNIAPI();
        // If the native library did not load, init stops here and api stays assigned, so later
        // init calls still return false.
        if(!JNIAPI.isLibraryLoaded()) return false;
        JNIAPI.JniMessageParams jp = new JNIAPI.JniMessageParams();
        JNIAPI.JniMessageBundle jmb = new JNIAPI.JniMessageBundle();
        GalvoliaMediaProperties mms = new GalvoliaMediaProperties();
        JNIAPI.JniPhoneContact jpc = new JNIAPI.JniPhoneContact();
        JNIAPI.JniProfile jps = new JNIAPI.JniProfile();
        JNIAPI.JniBytes jbs = new JNIAPI.JniBytes("something");
        JNIAPI.JniFile jfs = new JNIAPI.JniFile();
        boolean status = Galvolia.api.setup(context, filesPath, "com/galvolia/api/Galvolia", jbs, jp, jmb, mms, jpc, jps, jfs, Build.VERSION.SDK_INT, "\uD83D\uDE0A");
        if(!status) return false;
        Galvolia.emulator = Galvolia.api.is_emulator() == 1;

        Galvolia.e2ee = new GalvoliaEndToEndEncryption(api);

        File cacheDir = context.getCacheDir();
        Galvolia.api.http_cache_config(cacheDir.getAbsolutePath(), 0);

        Galvolia.startTimestamp = Galvolia.api.timestamp();
        Galvolia.profileManager = new ProfileManager(api, profileListeners, endToEndEncryptionListeners);
        Galvolia.profileManager.createSelfProfile();
        Galvolia.groupEventDispatcher = new GroupEventDispatcher(api, groupListeners);
        Galvolia.objectIdRegistry = new ObjectIdRegistry();

        NetworkStateReceiver.setListener(context, this);

        // setPath is called only if no base path was chosen before init; a path chosen before init
        // is passed to the engine here.
        if (null == basePath)  //no if already set - just pass that
            Galvolia.setPath(null);
        else
            api.set_paths(basePath, tempFilesPath, 0);

        DeviceInfo.DeviceDetails d = DeviceInfo.getDeviceDetails(Galvolia.context);

        displayWidthPx = d.displayWidth;

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        Date date = new Date();


        Galvolia.appIdForAccessToken = d.deviceId;

        Galvolia.api.set_device(d.displayWidth, d.displayHeight, d.deviceModel, d.deviceId, "2.9.0", dateFormat.format(date), Build.VERSION.SDK_INT);

        GenericReceiver.init(context);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Galvolia.telephonyUtils = TelephonyUtils.getInstance(Galvolia.context);

        String countryIso = context.getResources().getConfiguration().locale.getCountry();

        // Carrier details are passed on only when a mobile operator code is known.
        if(Galvolia.telephonyUtils.operatorMcc > 0) {
            Galvolia.api.set_carrier(Galvolia.telephonyUtils.simMcc, Galvolia.telephonyUtils.simMnc, countryIso);
        }

        androidTv = Galvolia.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        Galvolia.phoneContactsManager = GalvoliaPhoneContactsManager.getInstance();

        Galvolia.instanceFlags = Galvolia.api.get_date_format();

        runInBackgroundEnabled = true;

        return true;
    }

    @Override
    public boolean onCrashLogs(String sign, String userdata) {
        final long now= getTimestamp();

        if(TextUtils.isEmpty(sign)) return false;

        crashUserData = userdata;

        // A crash signature is reported only once: mode 3 checks the stored key and mode 1 stores
        // the new signature when it differs.
        if(0 == api.access_key("crashsign", sign, 3)) {
            api.access_key("crashsign", sign, 1);
            return true;
        }

        return false;
    }

    @Override
    public void onCrashLogsCompleted() {
        CrashListener l = crashListener;
        if(null != l)
            l.Galvolia_onCrash(crashUserData);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        appInForeground = false;
        // Foreground state is recorded even before start, so start later connects in the right
        // mode; notifications and reconnects wait until started.
        if(!started) return;

        notifyForegroundListeners();
        reconnect(0);

        // A background job is scheduled only when background running is enabled, which init turns
        // on by default.
        if(runInBackgroundEnabled && started) {
            GalvoliaBackgroundJobService.schedule(Galvolia.getAppContext(), 3);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        appInForeground = true;
        if(!started) return;

        notifyForegroundListeners();
        reconnect(1);

        // Returning to the foreground discards any pending background job and cancels its
        // schedule.
        if(null != backgroundJob)
            backgroundJob.cleanup();

        backgroundJob = null;

        GalvoliaBackgroundJobService.cancel(Galvolia.getAppContext());
    }

    private void notifyForegroundListeners() {
        for(AppStateListener l: appStateListeners) {
            l.Galvolia_onForeground(appInForeground);
        }
    }

    @Override
    public void onNetworkChanged(int networkType, String carrier, int bars, int rssi) {
        networkConnectivity = networkType;
        if(null != api && JNIAPI.isLibraryLoaded())
            api.set_network(networkType, bars, rssi, carrier, 0);
    }

    public static JNIAPI getApi() {
        return api;
    }

    private static String resolvePath(String path) {
        if(null == path) return null;
        path = path.trim();
        // A writable path is used as given; a non-writable /sdcard/ path falls back to the app's
        // external files directory, then to internal files, and otherwise the original path is
        // returned, as it is before init, when there is no context for the fallbacks.
        if(isPathWritable(path) || null == context) return path;

        String newpath = null;
        if(path.startsWith("/sdcard/")) {
            newpath = Galvolia.context.getExternalFilesDir(null).getAbsolutePath();
            if(isPathWritable(newpath))
                return newpath;
        }

        newpath = getAppContext().getFilesDir().getAbsolutePath();
        if(isPathWritable(newpath))
            return newpath;

        return path;
    }

    public static int jni_send_message(JNIAPI.JniMessageParams jp, String msg, byte[] data) {
        return -1;
    }

    public static int sendCustomPresence(GalvoliaMessage msg) {
        msg.enablePresence(true);
        return sendMessage(msg);
    }

    public static int sendModifiable(GalvoliaMessage msg) {
        msg.enableModify(true);
        return sendMessage(msg);
    }

    private static int handleGroupEvent(GalvoliaUtils.GalvoliaDataCursor c) {
        groupEventDispatcher.onGroupPermissionsUpdate(c);
        return 0;
    }


    private static int handleGroupMembers(GalvoliaUtils.GalvoliaDataCursor c) {
        groupEventDispatcher.onGroupMembersUpdate(c);
        return 0;
    }


    private static int handleContacts(GalvoliaUtils.GalvoliaDataCursor c) {
        String[] strings = c.getStrings();
        long ts = c.nextLong(0);
        phoneContactsManager.onContactsChanged(strings, ts);

        return 0;
    }

    /**
     * @param intent Intent to which the object was attached
     * @param obj    Class of the attached object
     * @return the attached object
     * @see #getIntentObject(Intent it, Class name, boolean keep)
     */
    public static Object getIntentObject(Intent intent, Class obj) {
        return objectParcelStore.extract(intent, obj, true);
    }

    /**
     * Method to obtain the profile of a group.
     *
     * @param gid groupid for which the profile is required
     * @return  the profile of the group
     */
    public static GalvoliaProfile getProfile(long gid) {
        return getProfile(null, gid);
    }

    /**
     * Method to obtain the profile of a group, returns null if the profile does not exist
     *
     * @param gid groupid for which the profile is required
     * @return  the profile of the group or null
     */
    public static GalvoliaProfile getProfileIfExists(long gid) {
        return profileManager.findProfile(null, gid);
    }
    /**
     * Obtains a thumbnail for the bitmap
     *
     * @param videobm  the bitmap
     * @return the thumbnail of the specified bitmap
     */
    public static byte[] getThumbnail(Bitmap videobm, int max_size, int min_size, int quality, int maxBytes) {
        return FileTypeDetector.createThumbnail(videobm, max_size, min_size, quality, maxBytes);
    }

    /**
     * Method to run the service in the background
     *
     * @param context Background service context
     * @param con Service connection, or null for the default
     * @param it Restart intent
     */
    public static void runInBackground(Context context, ServiceConnection con, Intent it) {
        if (null == context) return;

        mServiceRunning = true;
        mServiceContext = context;
        mPackageName = context.getPackageName();
        mRestartIntent = it;

        ComponentName component = new ComponentName(context, GenericReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);


        if (null == con) {
            con = new ServiceConnectionImpl();
        }

        // The service is started and then bound so it keeps running after unbinding; the receiver
        // component is enabled first so it can run while the service does.
        GalvoliaService.setRestartIntent(it);
        mServiceConnection = con;
        Intent intent = new Intent(context, GalvoliaService.class);
        try {
            context.startService(intent);
            context.bindService(intent, con, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Not started or not bound (e.g. a background start restriction): no connection is
            // kept, so stopRunningInBackground does not unbind one that was never bound.
            e.toString();
            mServiceRunning = false;
            mServiceConnection = null;
        }
    }

    /**
     * Method to set a config string
     *
     * @return result of the native call
     */
    public static int setConfig(long config, String value) {
        return api.set_config(config, 0, value);
    }


    /**
     * Delete messages locally and remotely for a list of messages
     *
     * @param mids List of message Ids to be deleted
     * @return result of the native call
     */
    public static int wipeMessages(long[] mids) {
        return wipeMessages(mids, false);
    }

    /**
     * Method to set service connection
     *
     * @param con service connection
     * @return  the service connection
     */
    public static ServiceConnection setServiceConnection(ServiceConnection con) {
        mServiceConnection = con; return con;
    }

    /**
     * Delete a message
     *
     * @param mid message id.
     * @return result of the native call
     */
    public static int deleteMessage(long mid) {
        return deleteMessage(mid, false);
    }

    /**
     * Method to get the profile of the destination of a message
     *
     * @param msg the message properties
     * @return  returns the profile for the user or group
     */
    public static GalvoliaProfile getProfile(GalvoliaMessageProperties msg) {
        return getProfile(msg.peer, msg.groupid);
    }

    /**
     * Method to subscribe for transient user presence
     *
     * @param address  to subscribe
     * @param duration duration
     */
    public static int subscribeTransient(String address, int n, int cb, long duration) {
        String[] list = new String[1];  list[0] = address;
        return subscribeTransient(list, n, cb, duration);
    }

    public static int getDeviceType() {
        return 1;
    }

    public static int setMessageUserFlags(long id, int flags) {
        return 0;
    }

    /**
     * Method to get the sender message id, the lower 32 bits of the message id
     *
     * @param mid message id
     * @return the sender message id
     */
    public static long getSenderMessageId(long mid) {
        // Keeps the lower 32 bits: 0x123456789 gives 0x23456789.
        return (mid & 0xFFFFFFFFL);
    }

    /**
     * Method to mark the reconnecting flag
     *
     * @param reconnect the flag value
     * @return the flag value
     */
    public static boolean setReconnecting(boolean reconnect) {
        reconnecting = reconnect;
        return reconnect;
    }

    public static void on_key(String key, String value) {
    }
    private static void dispatchConfParticipant(GalvoliaUtils.GalvoliaDataCursor c) {
        String originKey = GalvoliaUtils.byteToString(c.nextBytes());
        String peerKey = GalvoliaUtils.byteToString(c.nextBytes());
        long callid = c.nextLong(0);
        long gid = c.nextLong(0);
        long ordoid = c.nextLong(0);
        long ordcid = c.nextLong(0);
        long flags = c.nextLong(0);
        on_conf_participant(callid, gid, originKey, peerKey, ordoid, ordcid, flags);
    }

    private static int handleGroupUpdate(GalvoliaUtils.GalvoliaDataCursor c) {
        groupEventDispatcher.onGroupStatusUpdate(c);
        return 0;
    }
    /**
     * Method to obtain the profile of a user or group.
     *
     * @param gid the groupid for which the profile is required
     * @param user the user address for which the profile is required
     * @return the profile or null if both are empty or not initialized
     */
    public static GalvoliaProfile getProfile(String user, long gid) {
        if(null == profileManager) return null;

        if(TextUtils.isEmpty(user) && 0 == gid) return null;

        return profileManager.fetchProfile(user, gid);
    }
    /**
     * Sets the service object
     *
     * @return object of the service
     */
    public static GalvoliaService setService(GalvoliaService s) {
        mService = s; return s;
    }

    public static boolean createGroup(String name, long flags, GroupListener listener) {
        GalvoliaGroupProfile.GroupSettings gs = new GalvoliaGroupProfile.GroupSettings();
        gs.name = name;
        gs.flags = flags;
        return createGroup(gs, listener);
    }

    /**
     * Sets the active read session.
     * @param rs Read Session
     */
    public static void setActiveReadSession(GalvoliaReadSession rs) {
        readSessionRef = new WeakReference<>(rs);
    }

    public static String backupDatabase(String dbFile) {
        return backupDatabase(dbFile, 0);
    }

    /**
     * Delete the messages that match the message ids
     *
     * @param msgIds list of message ids to be deleted
     * @return result of the native call
     */
    public static int deleteMessages(long[] msgIds) {
        return deleteMessages(msgIds, false);
    }

    /**
     * Method to delete messages older than a timestamp
     *
     * @param age the timestamp
     * @return result of the native call
     */
    public static int deleteMessages(long age) {
        return deleteMessagesByPeer(null, 0, age);
    }

    /**
     * Opens the database. A name without '/' is placed in the database directory.
     *
     * @param dbfile File path to the database or null to use the default file
     * @param expiry if positive, tables passed to resetDatabase
     * @return true on success
     */
    public static boolean openDatabase(String dbfile, int expiry) {
        if(databaseDisabled)
            return false;

        // The database is flagged as opened before trying, so neither start nor a second call can
        // try again even if this attempt fails; pathSet freezes the file paths from here on.
        databaseDisabled = true; // even if fails, flag it.
        pathSet = true;
        // An empty name uses galvolia.db in the database directory, and a bare file name is placed
        // there as well; a name containing '/' is used as a full path.
        if(TextUtils.isEmpty(dbfile)) dbfile = databasePath + "galvolia.db";
        else if(dbfile.indexOf('/') < 0) dbfile = databasePath + dbfile;

        if(0 != api.set_database(dbfile)) return false;
        databaseFile = dbfile;
        // A positive expiry is passed as the table flags to resetDatabase, clearing those tables
        // after opening.
        if(0 < expiry) resetDatabase(expiry);

        return true;
    }

    private static void setSecurity(boolean s) {
        if(null != api) api.set_security(s? 1:0);
    }


    public synchronized static int sendMessage(GalvoliaMessage m) {
        m.contentIsUrlOnly = true;
        // A message rejected by the filter returns 0 and is not sent.
        if(null != messageFilter && !messageFilter.Galvolia_onMessageFilter(m)) return 0;
        // Message ids above 32 bits are rejected, matching getSenderMessageId, which keeps only
        // the lower 32 bits.
        if(m.mid > 0xFFFFFFFFL) return -1;

        m.contentIsUrlOnly = false;
        m.sent =true;

        updateProfileForMessage(m, m.mid);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            }
        });

        return api.send_message(m.toJniBundle());
    }

    public static boolean stopFileTransfer(GalvoliaFileTransfer ft) {
        if(null == ft) return false;

        FileTransferHandler h = Galvolia.fileTransferHandler;
        boolean status = false;

        // With a handler the handler decides the result; without one the native transfer is
        // stopped and false is returned.
        if(null != h) status = h.Galvolia_onStopFileTransfer(ft);
        else api.file_transfer_stop(ft.mid, ft.source);

        return status;
    }

    /**
     * Delete messages of a peer
     *
     * @param peer peer address or null for all
     * @return result of the native call
     */
    public static int deleteMessagesByPeer(String peer, long gid, long expiry) {
        return api.delete_messages(0, TextUtils.isEmpty(peer) ? null : peer, gid, expiry);
    }

    private static void dispatchConfCall(GalvoliaUtils.GalvoliaDataCursor c) {
        String originKey = GalvoliaUtils.byteToString(c.nextBytes());
        String eoriginKey = GalvoliaUtils.byteToString(c.nextBytes());
        long callid = c.nextLong(0);
        long gid = c.nextLong(0);
        int reason = (int)c.nextLong(0);
        long media = c.nextLong(0);
        long flags = c.nextLong(0);
        int videoresolution = (int)c.nextLong(0);
        long start = c.nextLong(0);
        long duration = c.nextLong(0);
        int cbid = (int)c.nextLong(0);
        on_conf_call(callid, gid, reason, media, flags, videoresolution, start, duration, originKey, eoriginKey, cbid);
    }

    private static void updateProfileForMessage(GalvoliaMessageProperties msg, long mid) {

        if(0 == mid || null == msg.profile) return;

        GalvoliaProfile profile = getProfile(msg);
        profileManager.updateRecentProfiles(profile, false);
    }

    /**
     * Sends webhook to application server.
     *
     * @param profile destination to associate webhook with
     * @param authToken : authorization token or user id or app identifier
     * @param uri webhook URI
     * @return result of the native call
     */
    public static int sendWebhook(GalvoliaMessageProperties profile, long authToken, String uri) {
        return api.webhook(authToken, profile.expiry, uri, profile.peer);
    }

    /**
     * Send a custom message.
     *
     * @param m message
     * @return result of sending
     */
    public static int sendCustom(GalvoliaMessage m) {
        m.enableCustom(true);
        return sendMessage(m);
    }

    public static boolean startFileTransfer(GalvoliaFileTransfer ft) {
        if(!ft.isActive() || !fileTransferEnabled) return false;
        // A transfer tied to a message is tracked through messagesById; a standalone transfer goes
        // into fileTransfers so on_message can route progress to it.
        if(null != ft.message) messagesById.put(ft.message.mid, ft.message);
        else fileTransfers.put(ft.mid, ft);

        FileTransferHandler h = Galvolia.fileTransferHandler;
        if(null == h) {
            lastFileTransferTs = getTimestamp();
            ft.start(null, null);
            return true;
        }

        // A handler that declines the transfer causes it to be cancelled and false to be returned.
        if(!h.Galvolia_onStartFileTransfer(ft)) {
            ft.cancel(true);
            return false;
        }

        return true;
    }



    public static boolean setPath(String path) {
        return setPath(path, false);
    }
    public static void onFileDownloaded(String file) {
        if(!galleryScanEnabled) return;
        GalvoliaUtils.scanMediaFile(getAppContext(), file);
    }

    /**
     * Forward a message to multiple destinations
     *
     * @param profile  destination properties
     * @param n  id of the message to be forwarded
     * @param destProfiles  the destination message ids; non-positive entries are skipped
     * @param isCopy  If the message needs to be forwarded as a copy or not
     * @return result of the last forward
     */
    public static int forwardMessages(GalvoliaMessageProperties profile, long n, long[] destProfiles, boolean isCopy) {

        updateProfileForMessage(profile, n);

        JNIAPI.JniMessageParams p = profile.toJniParams(n);
        int r = 0;

        for(int i=0; i<destProfiles.length; i++) {
            // Non-positive destinations are skipped and each forward gets a fresh message id; only
            // the last forward's result is returned, or 0 if none was sent.
            if(destProfiles[i] <= 0) continue;
            p.mid = Galvolia.getUniqueMessageId();
            r = api.forward_message(p, destProfiles[i], (isCopy) ?  1: 0);
        }

        return r;
    }

    /**
     * Method to send an activity; does nothing unless online
     * @param profile profile for the destination user or group
     * @return result of the native call or 0 if not online
     */
    public static int sendActivity(GalvoliaMessageProperties profile, long mid, long presence, long value, int interval) {
        // Activities are sent only while STATUS_ONLINE; otherwise 0 is returned without sending.
        if(1 != getConnectionStatus())
            return 0;

        updateProfileForMessage(profile, mid);
        JNIAPI.JniMessageParams p = profile.toJniParams(mid);
        return api.send_activity(p, presence, value , interval);
    }

    public static int sendActivityWithDefault(GalvoliaMessageProperties profile, long mid, int presence, int interval) {
        return sendActivity(profile, mid, presence, 0, interval);
    }

    /**
     * Clear messages
     *
     * @param peer peer address or null
     * @return result of the native call
     */
    public static int clearMessages(String peer, long gid, long colId) {
        return api.clear_messages(TextUtils.isEmpty(peer) ? null:peer, gid, colId);
    }

    /**
     * Reconnects; the foreground flag is cleared while the keyguard is locked.
     *
     * @param foreground 1 if the app is in foreground
     * @return false if not initialized
     */
    public static boolean reconnect(int foreground) {
        if(null == api) return false;
        // A locked keyguard always forces background mode, whatever the caller passed.
        if(DeviceInfo.isKeyguardLocked(Galvolia.getAppContext()))
            foreground = 0;

        api.reconnect(foreground);
        return true;
    }

    public static int runBackgroundJob(GalvoliaBackgroundJobService job) {
        // A background job does nothing while the app is in the foreground and unlocked, returning
        // -1; when already online it only refreshes location and returns 1.
        if(Galvolia.isAppInForeground() && !DeviceInfo.isKeyguardLocked(getAppContext())) {
            return -1;
        }

        if(Galvolia.isOnline()) {
            locationManager.refreshBackgroundLocation();
            return 1;
         }

        // The job is kept until on_status reports online, which then calls done on it.
        backgroundJob = job;
        Galvolia.updateForegroundState();
        return 0;
    }

    /**
     * Called when the system stops the background job: the job is dropped, so a later online
     * status does not call done on a job that no longer runs.
     */
    public static void releaseResources() {
        backgroundJob = null;
    }

    /**
     * Run a runnable on a new thread.
     *
     * @param r Runnable to run on the background thread
     * @return true
     */
    public static boolean runInThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.start();

        return true;
    }

    /**
     * Run a runnable on the handler, optionally delayed.
     *
     * @param r Runnable to run
     * @param delay Delay in milliseconds
     * @return true
     */
    public static boolean runDelayed(Runnable r, long delay) {
        if(delay > 0)
            Galvolia.handler.postDelayed(r, delay);
        else
            Galvolia.handler.post(r);
        return true;

    }

    /**
     * Send message to handler
     *
     * @param b bundle
     * @param n message what
     * @param a1 message object
     */
    private static void sendMessageToHandler(Bundle b, int n, Object a1) {
        Message m = Galvolia.handler.obtainMessage(n, a1);
        m.setData(b);
        try {
            Galvolia.handler.sendMessage(m);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Finds a message in memory or, if getBody is set, reads it from the database
     *
     * @param mid message id
     * @param getBody read the message from the database
     * @return the message or null
     */
    public synchronized static GalvoliaMessage findMessage(long mid, boolean getBody) {
        if(0 == mid) return null;

        // With getBody set, the database is read every time and the in-memory maps are not checked
        // or updated.
        if(getBody) {
            JNIAPI.JniMessageBundle jb = api.get_message(mid);
            if(null == jb) return null;
            return new GalvoliaMessage(jb);
        }

        GalvoliaMessage m = messageCache.get(mid);
        if(null == m) m =  messagesById.get(mid);

        // For non-negative ids not found in memory, the native layer may map the id to another id
        // held in the maps; 0 means no mapping.
        if (null == m && mid > -1) {
            long peerId = api.is_our_mid(mid);

            if(0 == peerId) return null;

            m = messageCache.get(peerId);
            if(null == m) m =  messagesById.get(peerId);
        }

        return m;
    }

    public static void noop() {
    }
    private static void dispatchCall(GalvoliaUtils.GalvoliaDataCursor c) {
        String peer = GalvoliaUtils.byteToString(c.nextBytes());
        long callid = c.nextLong(0);
        long gid = c.nextLong(0);
        long type = c.nextLong(0);
        long duration = c.nextLong(0);
        long session = c.nextLong(0);
        long uid = c.nextLong(0);
        long cbid = c.nextLong(0);
        on_call(callid, gid, (int)type, peer, duration, session, uid);
    }

    public interface MessageListener {
        /**
         * Callback function triggered after the reception of a message
         *
         * @param message the message received
         */
        void Galvolia_onMessage(GalvoliaMessage message);

        /**
         * Callback function triggered on message status update
         *
         * @param m message whose status is received
         */
        void Galvolia_onMessageStatus(GalvoliaMessage m);

        void Galvolia_onMessageUpdate(GalvoliaMessage m);
    }
    
    public interface ConnectionListener {
        /**
         * Callback function triggered on connection status update.
         *
         * @param status status of the connection
         */
        void Galvolia_onConnectionStatus(int status);
    }

    public interface PresenceListener {

        /**
         * Method to receive incoming user presence
         * @param p the received presence message
         */
        void Galvolia_onPresence(GalvoliaPresence p);

        /**
         * Method to receive incoming user presence request.
         *
         * @param p the received presence message
         */
        void Galvolia_onPresenceRequest(GalvoliaPresence p);
    }


    public interface CallListener {

        /**
         * Callback triggered on an incoming or outgoing call
         */
        boolean Galvolia_onCall(long callid, long gid, GalvoliaProfile peer, int flags, long session);

        /**
         * Callback function triggered on call status update
         */
        boolean Galvolia_onCallStatus(long callid, long gid, int status, long flags, long session, long uid, String peer);

        /**
         * Callback function triggered with call server information
         *
         * @param type server type
         * @param uri server uri
         * @param uname user name
         * @param pwd password
        */
        void Galvolia_onCallServer(int type, String uri, String uname, String pwd);
    }

    public interface ConfListener {
        void Galvolia_onConfCall(long callid, long gid, int reason, long media, long flags, int videoresolution, long start_ms, long duration_ms, String aoriginKey, String eoriginKey, int cbid);

        /**
         * Important: Meant for internal usage. Do not use it.
         */
        void Galvolia_onConfParitcipant(long callid, long gid, String origin, String peer, long ordoid, long ordcid, long flags);

    }

    public interface EndToEndEncryptionListener {
        /**
         * Callback function triggered on end to end encryption status change for a profile
         *
         * @param status e2ee status for the profile
         * @param profile contact profile associated with the e2ee
         */
        void Galvolia_onEndToEndEncryption(GalvoliaProfile profile, int status);
    }

    public interface ProfileListener {
        /**
         * Callback function upon profile updated
         *
         * @param profile the updated profile
         */
        void Galvolia_onProfileUpdated(GalvoliaProfile profile);



    }

    public interface GroupListener {
        void Galvolia_onGroupCreated(GalvoliaProfile groupProfile);
        void Galvolia_onGroupJoined(GalvoliaProfile groupProfile);
        void Galvolia_onGroupLeft(GalvoliaProfile groupProfile);
        void Galvolia_onGroupMembers(GalvoliaProfile groupProfile,  GalvoliaGroupProfile.Member[] members);
        void Galvolia_onGroupMembersJoined(GalvoliaProfile groupProfile,  GalvoliaGroupProfile.Member[] members);
        void Galvolia_onGroupMembersRemoved(GalvoliaProfile groupProfile,  GalvoliaGroupProfile.Member[] members);
        void Galvolia_onGroupSettings(GalvoliaProfile groupProfile, GalvoliaGroupProfile.GroupSettings groupSettings, GalvoliaGroupProfile.MemberPermissions defaultPermission, GalvoliaGroupProfile.GroupPin[] pin);
        void Galvolia_onGroupError(GalvoliaProfile groupProfile, long result);
    }

    public interface MessageFilter {
        boolean Galvolia_onMessageFilter(GalvoliaMessage message);
    }

    public interface ProfileCustomizationListener {
        Bitmap Galvolia_onGetProfileImage(GalvoliaProfile profile);
        String Galvolia_onGetProfileName(GalvoliaProfile profile);
        boolean Galvolia_onCustomizeProfile(GalvoliaProfile profile);
    }

    public interface FileTransferHandler {

        /**
         * Callback function triggered on starting the file transfer
         *
         * @param ft ft - file transfer handle
         */
        boolean Galvolia_onStartFileTransfer(GalvoliaFileTransfer ft);

        /**
         * Callback function triggered when file transfer is stopped
         *
         * @param ft ft - file transfer handle
         */
        boolean Galvolia_onStopFileTransfer(GalvoliaFileTransfer ft);
    }

    public interface SyncListener {
        void Galvolia_onSync(GalvoliaReadSession session, int type);
    }

    public interface ErrorListener {
        boolean Galvolia_onError(long result, long action, int mode);
    }

    public interface InitListener {
        void Galvolia_onInit(boolean completed);
    }
    public interface RestartListener {
        void Galvolia_onRestart();
    }

    public interface CrashListener {
        void Galvolia_onCrash(String userdata);
    }

    public interface AppStateListener {
        void Galvolia_onForeground(boolean foreground);
        void Galvolia_onForeground(Context context, int instanceid, boolean foreground);
    }

    public interface FileTransferListener {

        boolean Galvolia_onFileTransferProgress(GalvoliaFileTransfer f);
    }

    public static class Server {
        public int type = 0;
        public String host = null;
        public String username = null;
        public String password = null;
    }

    public static class ProfileRecord {
        public int count = 0;
        public long timestamp = 0;
        public Profile profile = null;
        public boolean flagged = false;
        public long duration = 0;
        public String label = null;
    }

    public static class ServiceConnectionImpl implements ServiceConnection {

        public ServiceConnectionImpl() { }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            GalvoliaService.GalvoliaServiceBinder binder = (GalvoliaService.GalvoliaServiceBinder) iBinder;
            Galvolia.setService(binder.getService());
            Galvolia.getService().setApi(Galvolia.getSharedInstance());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the binding is dropped and the stored service cleared so getService no
            // longer returns a dead service.
            if(Galvolia.getServiceConnection() != null) {
                Galvolia.getBackgroundContext().unbindService(Galvolia.getServiceConnection());
            }

            Galvolia.setServiceConnection(null);
            Galvolia.setService(null);
        }
    }
}
