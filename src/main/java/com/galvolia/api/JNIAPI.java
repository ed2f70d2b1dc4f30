/*
 * Loads the native library once and declares the Java side of its JNI interface. Plain holder
 * classes carry messages, profiles, locations, groups, phone contacts and files across the
 * boundary, next to a set of integer codes and native methods grouped by area. Each constructor
 * call runs the one-shot load, and static flags record its result for isLibraryLoaded. The native
 * methods have no Java bodies, so every call goes straight into the loaded library; if loading
 * failed, such a call throws UnsatisfiedLinkError.
 */
package com.galvolia.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

/**
 * By default a native method binds to a library symbol built from this package, class and method
 * name, with an underscore in a method name written as _1. Renaming any of these therefore needs a
 * matching library change, unless the library registers its methods itself.
 */
public class JNIAPI {
    private static final String LOG_TAG = "GalvoliaJNIMain";
    /**
     * Set only after System.loadLibrary returns without error; it stays false if the single
     * attempt failed.
     */
    private static boolean libraryLoaded = false;
    // the native library is only loaded on the first attempt
    private static boolean libraryLoadAttempted = true;

    /**
     * Every instance calls initLibrary, but only the first construction in the process actually
     * loads; later ones find the attempt flag cleared and return at once.
     */
    public JNIAPI() {
        getAbi();
        initLibrary("galvolia");
    }

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    /**
     * Gives the first entry of Build.SUPPORTED_ABIS, which the platform orders by preference; a
     * null or empty list gives null.
     */
    public String getAbi() {
        String[] abis = Build.SUPPORTED_ABIS;

        if (null == abis || 0 == abis.length)
            return null;

        return abis[0];
    }

    /**
     * System.loadLibrary maps the bare name to a platform file name, so "galvolia" becomes
     * libgalvolia.so on Android. A missing or incompatible library raises UnsatisfiedLinkError,
     * which becomes false here instead of propagating.
     */
    private static boolean loadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
            return true;
        } catch (UnsatisfiedLinkError ule) {
            ule.toString();
            return false;
        }
    }

    /**
     * Returns true only for the call that loads successfully; every later call returns false, even
     * after a success, so callers that need the real state should ask isLibraryLoaded.
     */
    public static boolean initLibrary(String libName) {
        if (!libraryLoadAttempted) {
            return false;
        }
        // The flag is cleared before loading, so a failed load is never retried in this process.
        libraryLoadAttempted = false;

        if (!loadLibrary(libName)) {
            return false;
        }
        libraryLoaded = true;
        return true;
    }

    /**
     * Wraps text as raw bytes for JNI. Native code that reads these holder objects finds fields by
     * name and type signature, so renaming or retyping a public field needs a matching native
     * change.
     */
    public static class JniBytes {
        public byte[] data = null;

        public JniBytes(byte[] data) {
            this.data = data;
        }

        /**
         * A null or empty string leaves data null rather than an empty array, so the two cannot be
         * told apart later; any other string is encoded in the platform default charset, which is
         * UTF-8 on Android.
         */
        public JniBytes(String str) {
            this.data = null;
            if (TextUtils.isEmpty(str)) {
                this.data = null;
                return;
            }
            this.data = str.getBytes();
        }

        /**
         * Unlike the constructor, returns no wrapper at all for null or empty input, so a native
         * argument built this way is null rather than a wrapper with null data.
         */
        public static JniBytes createInstance(String str) {
            if (TextUtils.isEmpty(str))
                return null;

            return new JniBytes(str);
        }

        public String toString() {
            return GalvoliaUtils.byteToString(data);
        }

        public String toString(String def) {
            String str = GalvoliaUtils.byteToString(data);
            // A null from GalvoliaUtils.byteToString becomes the caller's default.
            if(null == str) return def;
            return str;
        }

        /**
         * Null-safe entry point: a missing wrapper and a wrapper whose text converts to null both
         * give def, and the one-argument form uses null as def.
         */
        public static String toString(JniBytes b, String def) {
            if(null == b) return def;
            return b.toString(def);
        }

        public static String toString(JniBytes b) {
            return toString(b, null);
        }
    }

    /**
     * No real latitude or longitude can equal the -720 default, and the -1 defaults for accuracy,
     * distance and speed are negative, so fields left untouched stand apart from real readings.
     */
    public static class JniLocation {
        public double lat = -720;
        public double lon = -720;
        public double accuracy = -1;
        public double distance = -1;
        public double speed = -1;
        public long ts = 0;
    }

    /**
     * Group record handed to group_set_members together with a member list; every numeric field
     * starts at zero.
     */
    public static class JniGroupInfo {
        public long gid = 0;
        public long reqid = 0;
        public long type = 0;
        public long expiry = 0;
        public long mexpiry = 0;
        public long flags = 0;
        public long mtype = 0;
        public long mflags = 0;
        public long aflags = 0;
        public long atype = 0;
        public long sflags = 0;
        public long sfudur = 0;
        public long pin = 0;
        public long generic = 0;
        public int remove = 0;
    }

    /**
     * Profile record sent by set_profile and passed as selfProfile to setup; its text fields are
     * JniBytes references that start null, and data is an array of further JniBytes.
     */
    public static class JniProfile {
        public JniBytes name = null, address = null, imageUrl = null;
        public JniBytes localProfileData = null, groupAdmin = null, status = null, info = null, custom = null;
        public JniBytes data[] = null;

        public long uid = 0;
        public long groupid = 0;
        public long flags = 0;
        public long syncFlags = 0;
        public long syncType = 0;
        public long groupFlags = 0;
        public long groupAdminFlags = 0;
        public int visibility = 0;
        public int accessLevel = 0;
    }

    /**
     * Message metadata used by forward_message, send_activity, the cbParams argument of setup and
     * the params field of JniMessageBundle; all numbers start at zero and peer starts null.
     */
    public static class JniMessageParams {
        public int channel = 0, type = 0, expiry = 0, status = 0;
        public long mid = 0, refid = 0, threadid = 0, syncid = 0, uid = 0, groupid = 0, flags = 0, agesent = 0, agerecv = 0,
        ageread = 0, userdata = 0, sensitivity = 0, statusFlags = 0, when = 0, date = 0, rs = 0, uflags = 0, callDuration = 0;
        public String peer = null;
        public int origin = 0;
    }

    public static class JniNativeParams {
        String strings[];
        long longs[];
        byte barrays[][];
    }

    /**
     * Full message payload for send_message and the type returned by get_message and bundle_test;
     * params starts null, so a new bundle carries no metadata until one is attached.
     */
    public static class JniMessageBundle {
        public JniMessageParams params = null;
        public String title = null, subtitle = null, message = null, footer = null;

        public byte[] data = null;
        public String fileurl = null, filepath = null, filename = null, mimetype = null;
        public String custom = null;

        public Bitmap image = null;
        public Bitmap tn = null;
        public GalvoliaMediaProperties mediaProperties = null;
        public byte[] tndata = null;

        public int tnside = 0;
        public double maxaspect = 0;
        public long filesize = 0, fileflags = 0;
        /**
         * The only protected field here, so code outside this package can reach it only through a
         * subclass.
         */
        protected long localflags = 0;

        public long passthrough_size = 0;
        public long url_transfer_size = 0;
        public long url_preview_expiry = 0;

        public int filetype = 0;
        public int filesubtype = 0;
        public int rating = 0;
        public int transfer_mode = 0;
        public int progress = 0;
        public int source = 0;
        /**
         * Same -720 defaults as JniLocation, outside any valid coordinate.
         */
        public double lat = -720, lon = -720;
    }

    /**
     * Phone number record returned by phone_lookup, phone_set_countrycode, phone_get_countrycode
     * and phone_set_localnumber, and passed as phoneContactAPI to setup.
     */
    public static class JniPhoneContact {
        public int type = 0;
        public int code = 0;
        public String phone = null;
        public String national = null;
        public String formatted = null;
        public String name = null;
        public String country = null;
        public String isoCode = null;
    }

    /**
     * File record returned by profile_image_save and passed as fileAPI to setup; size starts at
     * zero.
     */
    public static class JniFile {
        public String url = null;
        public String path = null;
        public Bitmap bitmap = null;
        public long size = 0;
    }

    /**
     * The _ALT constants repeat the values of CODE_10 to CODE_13, so a switch cannot use both
     * names of a pair as case labels, because Java rejects duplicate case labels.
     */
    public static final int CODE_10_ALT = 10;
    public static final int CODE_11_ALT = 11;
    public static final int CODE_12_ALT = 12;
    public static final int CODE_13_ALT = 13;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_1 = 1;

    public native int set_config(long config, long value, String sval);

    public native int get_rs_message_count(long rs, int flags);

    public native int get_message_count(long gid, String peer, long rs, int flags);

    public native int send_readreceipt(int type, String peer, long gid, long mid);

    public native String get_firstname(String peer);

    public native int get_date_format();

    public native long get_lastseen(String peer);

    public native String decode_lastseen(long timestamp, int profileFlags);

    public native int set_e2e(int enable, int flags);

    public native int set_e2e_aad(String peer, String aadstr);

    public native int set_e2e_key(String peer, String key);

    public native int set_e2e_export(String peer);

    public native int set_e2e_pass(String peer, String pass);

    public native int is_e2e_active(String peer);

    public native int get_e2e_status(String peer);

    public native String get_e2e_fingerprint(String peer, int commalen);

    public native String get_e2e_fingerprint_part(String peer, int part);

    public native String get_e2e_cert_info(String peer, int part);

    public native int set_e2e_config(int enable, long aad_period, long maxlnsize, long maxrnsize, long onetimekeysize);

    public native int set_e2e_taglen(int taglen);

    public native int set_e2e_ciphers(long cipherbitmask, long gcmbitmask);

    public native int set_turn_server(String host, String user, String password);

    public native int sync(long pid, int type);

    public native int unread(String peer, long gid, long mid);

    /**
     * The length comes as its own argument next to the peers array rather than from the array
     * itself, so callers keep the two in step.
     */
    public native int subscribe_provisional(String[] peers, long gid, int length, int lid, long maxmid);

    public native long timestamp();

    public native long crc(String str);

    public native int file_write(String  path, byte[] data);

    public native String file_basename(String path, int len);

    public native String file_extension(String path);

    public native int file_copy(String  src, String  dest);

    public native int file_delete(String  path, String  file);

    public native long random();

    // HTTP
    public native int http_request(long cbdata, String[] headers, byte[] content, int method, long settings, long timeout, long tls_cert_size, long tls_punch, long dscp, long flowlabel, long tlsopts, long params, long context, int authtoken, int hint);

    public native int http_cache_config(String path, long maxsize);

    // UTILITY
    public native long get_key(String key, long encode);
    /**
     * Byte-array counterpart of get_key: it takes only the key name and returns raw bytes rather
     * than a long.
     */
    public native byte[] read_key(String key);

    public native void set_key(String key, long encode);

    public native int set_paths(String privatepath, String tmppath, long temppathipc);

    public native int set_bufferlen(int buflen, int tmpbuflen);
    public native void set_permissions(long reset_permissions, int set_permissions);

    /**
     * The file_transfer calls all take the same cbdata and ft_id pair, which callers pass
     * unchanged through init, start, progress and stop.
     */
    public native int file_transfer_init(long cbdata, int ft_id, long filesize, String url, String  path);
    public native int file_transfer_start(long cbdata, int ft_id, String url, String  path);
    public native int file_transfer_progress(long cbdata, int ft_id, int progress, String  path);
    public native int file_transfer_stop(long cbdata, int ft_id);
    public native int file_transfer_count();

    // messaging
    public native int read(long gid, int profileFlags);

    public native int forward_message(JniMessageParams p, long gid, int count);

    public native int send_pending_message(long mid, int type);

    public native int reconnect(int reset);

    public native void set_network(int type, int state, int netstrength, String hosts, int nsize);

    public native void unreachable(int code, long enc);

    public native int reset_database(int dbtype);

    public native int set_debug(int logtype, String  logdir, long debugdebug);

    public native void set_pushtoken(String token);

    public native int set_uploadurl(String upurl, String myphonefrom);

    public native int set_database(String dbpath);

    public native int backup_database(String path, int type);

    public native int stop();

    public native int call(String address, int dontringuser);
    public native int call_ack(int callid);

    public native int hold(int callid);

    public native int hangup(long callid, int flags);

    public native long get_active_groupcall();

    public native String get_active_call();

    public native long get_call_id();

    public native int groupcall_start(long gid);

    public native int groupcall_create_participant(long gid, long pid);

    public native int groupcall_set_media(long gid, long pid, long sid, int params);

    public native int groupcall_call(long gid, long pid, long sid, long ctv, int params);

    public native int groupcall_sdp(long gid, long pid, long sid, int what, String sdp, String candidate, int len);

    public native int groupcall_mute(long gid, long pid, int what, int mediamuteflag, int mutemediatype);

    public native int groupcall_hangup(long gid, long pid);

    public native void groupcall_fyi(long sid, int limit, String title);

    public native int groupcall_stop(long gid);

    /**
     * Receives the app Context, the callback class as a name string, and one instance each of most
     * holder classes; JniLocation and JniGroupInfo are not among them.
     */
    public native boolean setup(Context appContext, String appName, String callbackClass, JniBytes token, JniMessageParams cbParams, JniMessageBundle b, GalvoliaMediaProperties mp, JniPhoneContact phoneContactAPI, JniProfile selfProfile, JniFile fileAPI, int callerversion, String appPath);

    public native int start();

    public native void location_config(long log, long maxpoints, long decimal);

    public native int init_webrtc();

    public native int send_message(JniMessageBundle b);

    public native int cancel(int count, long msgid);

    public native void set_call_interface(int audiosinkskip, long cameraskip);

    public native int foreground(int inforeground);

    public native int is_joined(String peer, long gid);

    public native int is_typing(String peer, long gid);

    public native long is_our_mid(long cmid);

    public native int is_call_inprogress(long callid, long gid);

    public native void log(String logMessage);

    public native long decode_timestamp(long ts);

    public native Bitmap bitmap_test(Bitmap bitmap, int flags);

    public native JniMessageBundle bundle_test(JniMessageBundle b, int flags);

    // profile
    public native int phone_sync_init(long syncall, long syncselectonly, int universalcontacts);

    public native int phone_sync_done();

    public native int phone_sync_trigger();

    public native int phone_sync_reset();

    public native void set_callprocessing(int peerbased, int groupbased);

    public native int set_profile(JniProfile p);

    public native int read_contact(String user, long cid, int lid, long mid);

    /**
     * GalvoliaContactSynchronizer.doSync fills these by position, so its access bitmask lands in
     * muid, its update flag in mtruncate and its trigger flag in asupdate. For example, contact on
     * with levels {2, 3} gives the bitmask 1 | 2 | 4 = 7. syncNow passes a null list with only the
     * last argument set to 1.
     */
    public native int add_contacts(String[] addresseslist, int sync, int subscribe, int muid, int mtruncate, int asupdate);

    public native int disable_contact_sync(long mid);

    public native int delete_contact(String address, long flags, int lid);

    public native int get_sync_flags(String address);

    public native int profile_image_exists(String peer);

    public native String profile_image_path(String peer, int type);

    public native String profile_image_path_existing(String peer, int type);

    public native int profile_image_failed(String peer);

    public native Bitmap profile_image_get(String peer, int lid);

    public native String profile_image_url(String peer, long gid, int o, int w, int mask);

    public native JniFile profile_image_save(String url, Bitmap tn);

    public native int profile_image_change_url(String peer, String url);

    public native void profile_image_config(int fullsize, int thumbnail, int maxWidth, long quality, int maxHeight);

    public native Bitmap profile_image_create_thumbnail(Bitmap bitmap);

    public native Bitmap profile_image_create_thumbnail_url(String url);

    public native String get_path(int flags, int width);

    // group
    public native int group_set(long gid, long groupid, long flags, long typemask, long expiry, String appdata);

    /**
     * Takes no count argument, so the member array's own length is the only size passed.
     */
    public native int group_set_members(JniGroupInfo gi, String[] members);

    public native int group_get_members(long gid, long groupid, long flags, int max);

    public native int group_get_permissions(long gid, long uid);

    public native int group_delete(long gid);

    // message status
    public native long set_readsession(long gid, int flags, long mid, String peer, long msgcount, String readstatus, int readstatusLen);

    public native int mark_read(String peer, long gid, int flags);

    public native int set_accesstoken(String accesstoken);

    public native long get_uid(String peer);

    public native int webhook(long gid, int enable, String url, String peer);

    // access token api
    public native int access_key(String key, String value, int mode);

    public native void set_security(int securitylevel);

    public native void set_devicestate(int devicestate);

    public native int is_user_inactive();

    public native int is_suspended();

    public native int is_account_paid();

    // location
    public native double location_get_tracked_distance();

    public native String get_address();

    public native int get_connectionstatus();

    public native void set_loginflags(int loginflags);

    public native int is_online(String peer);

    public native long get_aid();

    public native int is_me(long uid);

    public native int is_new_install();

    // shell
    public native int native_function(int what, String[] strings, byte[][] barrays, long[] longs);

    // extras
    public native String create_temp_file(String dir, String ext);

    public native int is_call_waiting();

    public native void set_device(int devicetype, int deviceOS, String devicemodel, String osversion, String lang, String cversion, int sdkversion);

    public native int answer(long callid, int accept, int flags);

    public native int mute(int audio, int mute, int cameramute);

    public native int mute_status();

    public native int set_carrier(int cid, int mcc, String hos);

    public native String get_alert(int type);

    // web rtc
    public native int rtc_update(int what, String msg);

    public native long get_message_status_ts(long gid, String peer, int status);

    public native int delete_policy(long gid, long policy);

    public native JniMessageBundle get_message(long msgid);

    public native int is_emulator();

    /**
     * GalvoliaContactSynchronizer.enableAutoSync passes 1 or 0 here after recording the same
     * choice in its static flag.
     */
    public native void enable_autosync_contact(int enableautosync);

    public native JniPhoneContact phone_set_countrycode(String isocc);

    public native JniPhoneContact phone_get_countrycode(String cc);

    public native void set_onlinestatus_mode(int mode);

    public native long phone_init();

    public native int phone_set_mcc(int v);

    public native int auto_sync_contact(String address, int sync);

    public native JniPhoneContact phone_lookup(String address, long mytype, String cc);

    public native JniPhoneContact phone_set_localnumber(String iso, String number);

    public native String phone_sync(String syncdata, String address);

    public native void set_onlinestatus_target(long pid);

    public native String get_appname();

    /**
     * The ids array and count are separate arguments; the count is not taken from the array on the
     * Java side.
     */
    public native int delete_message_ids(long ids[], int count, int flags);

    public native int delete_messages(long gid, String peer, long selectflags, long deleteflags);

    // Location
    public native String get_mapimage_url(double latitude, double longitude, int pix, String key);

    public native Bitmap get_thumbnail(long mid, byte[] tn, String url);

    public native int update_thumbnail(long mid, Bitmap tn, String url);

    public native void location_set_visibility(int type);

    /**
     * Coordinates and accuracy are doubles while the timestamp is a long, matching the field types
     * of JniLocation that location_get and location_get_device_location return.
     */
    public native int location_set(double lat, double lon, double accuracy, long ts, int provider, long mid);

    public native int location_share(String peer, long mid, long gid, long ts, int type);

    public native void location_set_searchable_dist(long distance);

    public native void location_distance_tracking(int notifyType, long minDistanceMeters);

    public native JniLocation location_get(long msgid, String p, long gid, long param, long ts);

    public native JniLocation location_get_device_location(int direct);

    public native int location_status(String peer, long mid, int gid);

    public native long get_message_id();

    public native int location_search(long msgid, double lat, double lon, long crit, long tsfrom, long tsupto, int gid, int msg_thumbnail_maxsize);

    public native int location_search_more(long mid);

    public native int clear_messages(String peer, long gid, long type);

    public native int set_e2e_reset(String peer);

    public native void call_info(long peerid, int sessionid, int notify);

    /**
     * Reuses the JniMessageParams holder for activity events, together with a group id, an opaque
     * cbdata value and an activity type.
     */
    public native int send_activity(JniMessageParams p, long gid, long cbdata, int t);

    public native int resend(long gid);

}
