/*
 * galvolia.c - a stand-in for the native engine "galvolia" (engine and server link).
 *
 * It keeps all state in memory and exists for the tests and the example: it lets the Java
 * layer in com.galvolia.api run unchanged on a desktop JVM (e.g. under Robolectric).
 * There is no media engine and no server here: init_webrtc() fails and is_account_paid()
 * answers "unpaid".
 *
 * What is real: time, random, CRC-32, the file_* helpers, paths, the key store, the database
 * file (created at the path given to set_database), date decoding, and http_request, a plain
 * HTTP/1.1 client over TCP (http:// only, no TLS) that answers through Galvolia.on_http_*.
 * The engine's own work on the device is real too: phone numbers are parsed by libphonenumber
 * through JNI (a number without a prefix is read in the country set last, by ISO code, own
 * number or MCC through the platform's MccTable, else in the default Locale's); the profile image
 * cache keeps each image url's image and thumbnail as JPEG files under <data path>/Profiles/,
 * scaled, encoded and decoded by android.graphics through JNI; distance tracking adds up the
 * great-circle distance between successive device locations; deleting messages takes them out of
 * later reads.
 * The "server" is plain: messages are kept and reported sent, then delivered (a message with a
 * file is kept rich and waiting for its upload, whose progress the file transfer reports); read
 * sessions hand the kept messages back; profiles are kept and echoed; presence comes back as the
 * peer's, and is_online, is_typing, is_joined and get_lastseen answer what was last reported;
 * groups are kept with their settings, members and pins and answer with their records; a peer
 * with a key or password set while encryption is enabled is reported encrypted; the last custom
 * and device locations are kept, no other user's, so a profile search ends with no results;
 * calls and group calls only report their status. start() without an access token reports
 * STATUS_AUTHFAIL.
 *
 * Callbacks into Java run on one native worker thread, in FIFO order, after the Java call
 * that caused them has returned, as with the real engine. The lock below is never held
 * while Java code runs.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libgalvolia.so galvolia.c -lpthread -lm
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <langinfo.h>
#include <locale.h>
#include <math.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define API(name) JNICALL Java_com_galvolia_api_JNIAPI_##name

/* Values the Java side uses (Galvolia.java constants). */
#define STATUS_ONLINE 1
#define STATUS_AUTHFAIL 4
#define STATUS_STOPPED 5
#define MSGSTATUS_OUTBOX 0
#define MSGSTATUS_SENT 1
#define MSGSTATUS_DELIVERED 2
#define ORIGIN_DBMESSAGE 1
#define ORIGIN_DBSUMMARY 2
#define FLAG_DELIVERYRECEIPT 0x1LL
#define FLAG_PRESENCE 0x8LL
#define FLAG_RICH 0x100LL
#define FLAG_EORS (1LL << 26)            /* end of read session */
#define LOCALFLAG_PROGRESS (1LL << 19)   /* progress-only update, see Galvolia.on_message */
#define RESULT_FAIL 128
#define RESULT_TIMEOUT 176
#define RESULT_CONNECTFAIL 177
/* Call status codes, see Galvolia.on_call and GalvoliaDefaultCallFragment. */
#define CALL_CALLING 2
#define CALL_RINGING 3
#define CALL_ANSWERED 5
#define CALL_CONNECTED 48
#define CALL_ENDED 64
/* on_native_callback types */
#define CB_GROUP_MEMBERS 11
#define CB_GROUP_EVENT 12
#define CB_CONF_CALL 15
#define CB_CONF_PARTICIPANT 16
/* GalvoliaReadSession flags */
#define RS_FIFO 4
#define RS_CHAT_LIST 16
#define RS_NO_MESSAGES 32
#define RS_CLOSE 512
/* GalvoliaPhoneContact.PHONETYPE_* */
#define PHONETYPE_INVALID (-1)
#define PHONETYPE_MAYBE 0
#define PHONETYPE_VALID 1
#define PHONETYPE_MOBILE 2
#define PHONETYPE_FIXED 3
#define PHONETYPE_TOLLFREE 4
#define PHONETYPE_PREMIUM 5
#define PHONETYPE_VOIP 6
#define PHONETYPE_PRIVATE 7
#define PHONETYPE_COUNTRY 10

/* ------------------------------------------------------------------ globals */

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static int g_worker_started;

static struct {
    jclass cb, string, bytearray, jbytesarray;
    jmethodID on_status, on_messagestatus, on_message, on_profile, on_call, on_native, on_http_status, on_http_data,
              on_activity, on_e2e_status, on_profile_search;
    jobject templates[8];
} J;

static jlong g_next_id;            /* message, call and conference ids */
static jlong g_next_rs;            /* read session handles */
static int g_conn_status;          /* 0 until start(), then what was last reported */
static int g_token_set;            /* a non-empty access token was set */
static int g_new_install, g_mute;
static long g_retract_interval;
static char *g_priv_path, *g_tmp_path, *g_db_path, *g_self_address;
static char g_phone_country[8];    /* ISO code numbers without a prefix are read in; "" until set */

/* ------------------------------------------------------------------ small helpers */

static jlong now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jlong next_id(void)
{
    pthread_mutex_lock(&g_lock);
    jlong id = ++g_next_id;
    pthread_mutex_unlock(&g_lock);
    return id;
}

static char *xstrdup(const char *s) { return s ? strdup(s) : NULL; }

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Java String (UTF-16) to a malloc'd standard UTF-8 string; NULL for NULL. */
static char *jstr(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (!u) return NULL;
    char *out = malloc((size_t)n * 3 + 1), *p = out;
    for (jsize i = 0; out && i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) *p++ = (char)c;
        else if (c < 0x800) { *p++ = (char)(0xC0 | c >> 6); *p++ = (char)(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) { *p++ = (char)(0xE0 | c >> 12); *p++ = (char)(0x80 | ((c >> 6) & 0x3F)); *p++ = (char)(0x80 | (c & 0x3F)); }
        else { *p++ = (char)(0xF0 | c >> 18); *p++ = (char)(0x80 | ((c >> 12) & 0x3F)); *p++ = (char)(0x80 | ((c >> 6) & 0x3F)); *p++ = (char)(0x80 | (c & 0x3F)); }
    }
    if (out) *p = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return out;
}

/* UTF-8 to a new Java String; NULL for NULL. Invalid bytes become U+FFFD. */
static jstring jnew(JNIEnv *env, const char *s)
{
    if (!s) return NULL;
    size_t n = strlen(s), k = 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    if (!u) return NULL;
    const unsigned char *p = (const unsigned char *)s, *end = p + n;
    while (p < end) {
        uint32_t c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (c >= 0x80 && (c < 0xC0 || c >= 0xF8)) { u[k++] = 0xFFFD; continue; }
        c &= more == 3 ? 0x07 : more == 2 ? 0x0F : more == 1 ? 0x1F : 0x7F;
        int ok = 1;
        for (int i = 0; i < more; i++) {
            if (p >= end || (*p & 0xC0) != 0x80) { ok = 0; break; }
            c = (c << 6) | (*p++ & 0x3F);
        }
        if (!ok || c > 0x10FFFF) { u[k++] = 0xFFFD; continue; }
        if (c >= 0x10000) { c -= 0x10000; u[k++] = (jchar)(0xD800 + (c >> 10)); u[k++] = (jchar)(0xDC00 + (c & 0x3FF)); }
        else u[k++] = (jchar)c;
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

static jbyteArray jbytes(JNIEnv *env, const void *data, size_t len)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
    if (a && len) (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)data);
    return a;
}

/* printf into a malloc'd string */
static char *fmt(const char *f, ...)
{
    va_list ap;
    va_start(ap, f);
    char *s = NULL;
    if (vasprintf(&s, f, ap) < 0) s = NULL;
    va_end(ap);
    return s;
}

static int mkdirs(const char *path)
{
    if (!path || !*path) return -1;
    char *p = strdup(path);
    if (!p) return -1;
    for (char *c = p + 1; ; c++) {
        if (*c == '/' || *c == 0) {
            char save = *c;
            *c = 0;
            if (mkdir(p, 0700) != 0 && errno != EEXIST) { free(p); return -1; }
            *c = save;
            if (!save) break;
        }
    }
    free(p);
    return 0;
}

/* dir + "/" + name, without doubling the slash */
static char *join(const char *dir, const char *name)
{
    size_t n = strlen(dir);
    return fmt("%s%s%s", dir, (n && dir[n - 1] != '/') ? "/" : "", name);
}

static void mkdir_parent(const char *file)
{
    char *p = xstrdup(file), *slash = p ? strrchr(p, '/') : NULL;
    if (slash && slash != p) { *slash = 0; mkdirs(p); }
    free(p);
}

static int copy_file(const char *src, const char *dst)
{
    if (!src || !dst) return -1;
    int in = open(src, O_RDONLY), out = -1, rc = -1;
    if (in < 0) return -1;
    out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (out >= 0) {
        char buf[65536];
        ssize_t n;
        rc = 0;
        while ((n = read(in, buf, sizeof buf)) > 0)
            if (write(out, buf, (size_t)n) != n) { rc = -1; break; }
        if (n < 0) rc = -1;
        if (close(out) != 0) rc = -1;
    }
    close(in);
    return rc;
}

static uint32_t crc32(const unsigned char *p, size_t n)
{
    uint32_t c = 0xFFFFFFFFu;
    while (n--) {
        c ^= *p++;
        for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1)));
    }
    return c ^ 0xFFFFFFFFu;
}

/* The layout GalvoliaDateTime.setEncodedTimestamp reads: one byte per field. */
static jlong encode_ts(jlong ms)
{
    if (ms <= 0) return 0;
    time_t t = (time_t)(ms / 1000);
    struct tm tm;
    if (!localtime_r(&t, &tm)) return 0;
    return (jlong)tm.tm_wday | (jlong)tm.tm_sec << 16 | (jlong)tm.tm_min << 24 | (jlong)tm.tm_hour << 32 |
           (jlong)tm.tm_mday << 40 | (jlong)(tm.tm_mon + 1) << 48 | (jlong)((tm.tm_year - 100) & 0xFF) << 56;
}

/* ------------------------------------------------------------------ Java objects */

/* The fields of the JNIAPI.Jni* classes that are copied, looked up once in setup(). */
typedef struct { const char *name, *sig; jfieldID id; } Field;
typedef struct { jclass cls; jmethodID ctor; Field *f; } Kind;

#define S_STR "Ljava/lang/String;"
#define S_JBYTES "Lcom/galvolia/api/JNIAPI$JniBytes;"
static Field f_params[] = {
    {"channel", "I"}, {"type", "I"}, {"expiry", "I"}, {"status", "I"}, {"origin", "I"},
    {"mid", "J"}, {"refid", "J"}, {"threadid", "J"}, {"syncid", "J"}, {"uid", "J"}, {"groupid", "J"},
    {"flags", "J"}, {"agesent", "J"}, {"agerecv", "J"}, {"ageread", "J"}, {"userdata", "J"},
    {"sensitivity", "J"}, {"statusFlags", "J"}, {"when", "J"}, {"date", "J"}, {"rs", "J"},
    {"uflags", "J"}, {"callDuration", "J"}, {"peer", S_STR}, {NULL, NULL}};
static Field f_bundle[] = {
    {"params", "Lcom/galvolia/api/JNIAPI$JniMessageParams;"},
    {"title", S_STR}, {"subtitle", S_STR}, {"message", S_STR}, {"footer", S_STR}, {"fileurl", S_STR},
    {"filepath", S_STR}, {"filename", S_STR}, {"mimetype", S_STR}, {"custom", S_STR},
    {"data", "[B"}, {"tndata", "[B"}, {"tnside", "I"}, {"maxaspect", "D"}, {"filesize", "J"},
    {"fileflags", "J"}, {"localflags", "J"}, {"passthrough_size", "J"}, {"url_transfer_size", "J"},
    {"url_preview_expiry", "J"}, {"filetype", "I"}, {"filesubtype", "I"}, {"rating", "I"},
    {"transfer_mode", "I"}, {"progress", "I"}, {"source", "I"}, {"lat", "D"}, {"lon", "D"}, {NULL, NULL}};
static Field f_profile[] = {
    {"name", S_JBYTES}, {"address", S_JBYTES}, {"imageUrl", S_JBYTES}, {"localProfileData", S_JBYTES},
    {"groupAdmin", S_JBYTES}, {"status", S_JBYTES}, {"info", S_JBYTES}, {"custom", S_JBYTES},
    {"data", "[" S_JBYTES}, {"uid", "J"}, {"groupid", "J"}, {"flags", "J"}, {"syncFlags", "J"},
    {"syncType", "J"}, {"groupFlags", "J"}, {"groupAdminFlags", "J"}, {"visibility", "I"},
    {"accessLevel", "I"}, {NULL, NULL}};
static Field f_jbytes[] = {{"data", "[B"}, {NULL, NULL}};
static Field f_file[] = {{"url", S_STR}, {"path", S_STR}, {"bitmap", "Landroid/graphics/Bitmap;"}, {"size", "J"}, {NULL, NULL}};
static Field f_phone[] = {
    {"type", "I"}, {"code", "I"}, {"phone", S_STR}, {"national", S_STR}, {"formatted", S_STR},
    {"name", S_STR}, {"country", S_STR}, {"isoCode", S_STR}, {NULL, NULL}};

static Kind K_params = {0, 0, f_params}, K_bundle = {0, 0, f_bundle}, K_profile = {0, 0, f_profile},
            K_jbytes = {0, 0, f_jbytes}, K_file = {0, 0, f_file}, K_phone = {0, 0, f_phone};

/* Class from the template object Java passed to setup(), else by name (works in setup()). */
static void init_kind(JNIEnv *env, Kind *k, jobject tmpl, const char *name, const char *ctor_sig)
{
    jclass c = tmpl ? (*env)->GetObjectClass(env, tmpl) : (*env)->FindClass(env, name);
    (*env)->ExceptionClear(env);
    if (!c) return;
    k->cls = (*env)->NewGlobalRef(env, c);   /* a previous ref is kept: the worker may use it */
    k->ctor = (*env)->GetMethodID(env, c, "<init>", ctor_sig);
    (*env)->ExceptionClear(env);
    for (Field *f = k->f; f->name; f++) {
        f->id = (*env)->GetFieldID(env, c, f->name, f->sig);
        (*env)->ExceptionClear(env);          /* a field the Java side dropped is skipped */
    }
}

static jfieldID fid(Kind *k, const char *name)
{
    for (Field *f = k->f; f->name; f++)
        if (!strcmp(f->name, name)) return f->id;
    return NULL;
}

static jobject new_obj(JNIEnv *env, Kind *k)
{
    if (!k->cls || !k->ctor) return NULL;
    if (k == &K_jbytes) return (*env)->NewObject(env, k->cls, k->ctor, (jbyteArray)NULL);
    return (*env)->NewObject(env, k->cls, k->ctor);
}

static jlong get_j(JNIEnv *env, jobject o, Kind *k, const char *n)
{
    jfieldID id = fid(k, n);
    return (o && id) ? (*env)->GetLongField(env, o, id) : 0;
}
static jobject get_o(JNIEnv *env, jobject o, Kind *k, const char *n)
{
    jfieldID id = fid(k, n);
    return (o && id) ? (*env)->GetObjectField(env, o, id) : NULL;
}
static void set_j(JNIEnv *env, jobject o, Kind *k, const char *n, jlong v)
{
    jfieldID id = fid(k, n);
    if (o && id) (*env)->SetLongField(env, o, id, v);
}
static void set_i(JNIEnv *env, jobject o, Kind *k, const char *n, jint v)
{
    jfieldID id = fid(k, n);
    if (o && id) (*env)->SetIntField(env, o, id, v);
}
static void set_o(JNIEnv *env, jobject o, Kind *k, const char *n, jobject v)
{
    jfieldID id = fid(k, n);
    if (o && id) (*env)->SetObjectField(env, o, id, v);
}

static int is_a(JNIEnv *env, jobject o, jclass c) { return o && c && (*env)->IsInstanceOf(env, o, c); }

/* o.name(...) by signature, on the caller's thread; a Java exception (e.g. NumberParseException
   for text that is no number) is cleared and answers 0 or NULL. */
static jvalue call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jvalue r;
    memset(&r, 0, sizeof r);
    jclass c = o ? (*env)->GetObjectClass(env, o) : NULL;
    jmethodID m = c ? (*env)->GetMethodID(env, c, name, sig) : NULL;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        switch (strchr(sig, ')')[1]) {
        case 'Z': r.z = (*env)->CallBooleanMethodV(env, o, m, ap); break;
        case 'I': r.i = (*env)->CallIntMethodV(env, o, m, ap); break;
        default: r.l = (*env)->CallObjectMethodV(env, o, m, ap);
        }
        va_end(ap);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); memset(&r, 0, sizeof r); }
    return r;
}

/* A static method returning an object; NULL when the class is missing or it throws. */
static jobject call_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    jobject r = NULL;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        r = (*env)->CallStaticObjectMethodV(env, c, m, ap);
        va_end(ap);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r = NULL; }
    return r;
}

static jobject clone_kind(JNIEnv *env, Kind *k, jobject src);

/* Deep copy of byte arrays and Jni* objects; other values (String, Bitmap) are shared. */
static jobject clone_value(JNIEnv *env, jobject v)
{
    if (!v) return NULL;
    if (is_a(env, v, K_params.cls)) return clone_kind(env, &K_params, v);
    if (is_a(env, v, K_jbytes.cls)) return clone_kind(env, &K_jbytes, v);
    if (is_a(env, v, J.bytearray)) {
        jsize n = (*env)->GetArrayLength(env, v);
        jbyteArray a = (*env)->NewByteArray(env, n);
        jbyte *p = a ? (*env)->GetByteArrayElements(env, v, NULL) : NULL;
        if (p) {
            (*env)->SetByteArrayRegion(env, a, 0, n, p);
            (*env)->ReleaseByteArrayElements(env, v, p, JNI_ABORT);
        }
        return a;
    }
    if (is_a(env, v, J.jbytesarray)) {
        jsize n = (*env)->GetArrayLength(env, v);
        jobjectArray a = (*env)->NewObjectArray(env, n, K_jbytes.cls, NULL);
        for (jsize i = 0; a && i < n; i++) {
            jobject e = (*env)->GetObjectArrayElement(env, v, i), c = clone_value(env, e);
            (*env)->SetObjectArrayElement(env, a, i, c);
            if (e) (*env)->DeleteLocalRef(env, e);
            if (c) (*env)->DeleteLocalRef(env, c);
        }
        return a;
    }
    return (*env)->NewLocalRef(env, v);
}

static jobject clone_kind(JNIEnv *env, Kind *k, jobject src)
{
    jobject dst = src ? new_obj(env, k) : NULL;
    if (!dst) return NULL;
    for (Field *f = k->f; f->name; f++) {
        if (!f->id) continue;
        switch (f->sig[0]) {
        case 'I': (*env)->SetIntField(env, dst, f->id, (*env)->GetIntField(env, src, f->id)); break;
        case 'J': (*env)->SetLongField(env, dst, f->id, (*env)->GetLongField(env, src, f->id)); break;
        case 'D': (*env)->SetDoubleField(env, dst, f->id, (*env)->GetDoubleField(env, src, f->id)); break;
        default: {
            jobject v = (*env)->GetObjectField(env, src, f->id), c = clone_value(env, v);
            (*env)->SetObjectField(env, dst, f->id, c);
            if (v) (*env)->DeleteLocalRef(env, v);
            if (c) (*env)->DeleteLocalRef(env, c);
        }
        }
    }
    return dst;
}

static jobject global_of(JNIEnv *env, jobject local)
{
    if (!local) return NULL;
    jobject g = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return g;
}

/* ------------------------------------------------------------------ key store */

typedef struct { char *key; unsigned char *val; size_t len; } Key;
static Key *g_keys;
static int g_nkeys;

static Key *key_find(const char *k)
{
    for (int i = 0; k && i < g_nkeys; i++)
        if (!strcmp(g_keys[i].key, k)) return &g_keys[i];
    return NULL;
}

static void key_put(const char *k, const void *v, size_t len)   /* call with g_lock held */
{
    Key *e = key_find(k);
    if (!e) {
        Key *n = realloc(g_keys, sizeof(Key) * (g_nkeys + 1));
        if (!n) return;
        g_keys = n;
        e = &g_keys[g_nkeys++];
        e->key = strdup(k);
        e->val = NULL;
    }
    free(e->val);
    e->val = malloc(len + 1);
    if (e->val) { memcpy(e->val, v, len); e->val[len] = 0; }
    e->len = e->val ? len : 0;
}

static int key_del(const char *k)
{
    Key *e = key_find(k);
    if (!e) return 0;
    free(e->key);
    free(e->val);
    *e = g_keys[--g_nkeys];
    return 1;
}

static void key_put_num(const char *k, jlong v)
{
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", (long long)v);
    key_put(k, buf, strlen(buf));
}

/* ------------------------------------------------------------------ messages and read sessions */

typedef struct {
    jlong mid, gid, sent_ts, delivered_ts;
    char *peer;
    jint status;
    jobject bundle;   /* global ref to our own copy of the JniMessageBundle */
} Msg;
static Msg *g_msgs;
static int g_nmsgs;

typedef struct { jlong id, gid; char *peer; int flags, done; } Session;
static Session *g_sessions;
static int g_nsessions;

static int msg_find(jlong mid)
{
    for (int i = 0; i < g_nmsgs; i++)
        if (g_msgs[i].mid == mid) return i;
    return -1;
}

/* Same rule as GalvoliaMessageProperties.compare; no peer and no group matches everything. */
static int conv_match(const char *peer, jlong gid, const char *p2, jlong g2)
{
    if (gid > 0 || g2 > 0) return gid == g2;
    if (!peer || !p2) return !peer && !p2;
    return !strcasecmp(peer, p2);
}

static void msg_remove(JNIEnv *env, int i)
{
    (*env)->DeleteGlobalRef(env, g_msgs[i].bundle);
    free(g_msgs[i].peer);
    memmove(&g_msgs[i], &g_msgs[i + 1], sizeof(Msg) * (g_nmsgs - i - 1));
    g_nmsgs--;
}

static void msgs_clear(JNIEnv *env, const char *peer, jlong gid, int all)
{
    for (int i = g_nmsgs - 1; i >= 0; i--)
        if (all || conv_match(peer, gid, g_msgs[i].peer, g_msgs[i].gid)) msg_remove(env, i);
}

/* A fresh copy of a kept message as the database would hand it out. */
static jobject msg_bundle(JNIEnv *env, Msg *m, int origin, jlong rs, jlong extra_flags)
{
    jobject b = clone_kind(env, &K_bundle, m->bundle);
    jobject p = get_o(env, b, &K_bundle, "params");
    if (!p) return b;
    set_i(env, p, &K_params, "origin", origin);
    set_j(env, p, &K_params, "rs", rs);
    set_j(env, p, &K_params, "flags", get_j(env, p, &K_params, "flags") | extra_flags);
    set_j(env, b, &K_bundle, "localflags", get_j(env, b, &K_bundle, "localflags") & ~LOCALFLAG_PROGRESS);
    set_i(env, b, &K_bundle, "source", 0);
    (*env)->DeleteLocalRef(env, p);
    return b;
}

static Session *session_find(jlong id)
{
    for (int i = 0; i < g_nsessions; i++)
        if (g_sessions[i].id == id) return &g_sessions[i];
    return NULL;
}

/* Indexes of the messages a session sees, in reading order. Call with g_lock held. */
static int session_list(Session *s, int *out)
{
    int n = 0;
    if (s->flags & RS_NO_MESSAGES) return 0;
    for (int k = 0; k < g_nmsgs; k++) {
        int i = (s->flags & RS_FIFO) ? k : g_nmsgs - 1 - k;
        Msg *m = &g_msgs[i];
        if (s->flags & RS_CHAT_LIST) {    /* the latest message of each conversation */
            int seen = 0;
            for (int j = 0; j < n && !seen; j++)
                seen = conv_match(m->peer, m->gid, g_msgs[out[j]].peer, g_msgs[out[j]].gid);
            if (!seen) out[n++] = i;
        } else if (conv_match(s->peer, s->gid, m->peer, m->gid)) {
            out[n++] = i;
        }
    }
    return n;
}

/* ------------------------------------------------------------------ profiles */

typedef struct { jlong gid; char *address; jobject profile; } Prof;
static Prof *g_profiles;
static int g_nprofiles;

static char *jbytes_str(JNIEnv *env, jobject jb)   /* JniBytes -> malloc'd string */
{
    jbyteArray a = jb ? get_o(env, jb, &K_jbytes, "data") : NULL;
    if (!a) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    char *s = malloc((size_t)n + 1);
    if (s) { (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s); s[n] = 0; }
    (*env)->DeleteLocalRef(env, a);
    return s;
}

static jobject profile_copy(JNIEnv *env, jobject p)
{
    jobject c = clone_kind(env, &K_profile, p);
    jobject data = get_o(env, c, &K_profile, "data");
    if (c && !data && K_jbytes.cls)   /* createProfileFromJni reads data[0..7] */
        set_o(env, c, &K_profile, "data", data = (*env)->NewObjectArray(env, 8, K_jbytes.cls, NULL));
    if (data) (*env)->DeleteLocalRef(env, data);
    return c;
}

/* ------------------------------------------------------------------ worker queue */

enum { J_STATUS, J_MSGSTATUS, J_READ, J_PROFILE, J_CALL, J_NATIVE, J_HTTP, J_ACTIVITY, J_E2E, J_PROGRESS, J_SEARCH };

typedef struct Http Http;
typedef struct Job {
    struct Job *next;
    int kind, a;          /* a: status or callback type */
    jlong v[9];           /* numbers, meaning per kind */
    int nv;
    char *s1, *s2, *s3;   /* peer; or the blobs of a native callback */
    jobject obj;          /* global ref */
    jlong *ids;           /* J_READ: message ids */
    int nids;
    Http *http;
} Job;
static Job *g_head, *g_tail;

static void *worker(void *arg);
static void http_run(JNIEnv *env, Http *h);
static void http_free(Http *h);

static Job *job_new(int kind)
{
    Job *j = calloc(1, sizeof(Job));
    if (j) j->kind = kind;
    return j;
}

static void job_push(Job *j)
{
    if (!j) return;
    pthread_mutex_lock(&g_lock);
    if (g_tail) g_tail->next = j; else g_head = j;
    g_tail = j;
    pthread_cond_signal(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

static void push_status(int status)
{
    Job *j = job_new(J_STATUS);
    if (j) j->a = status;
    job_push(j);
}

static void push_msgstatus(jlong mid, int status)
{
    Job *j = job_new(J_MSGSTATUS);
    if (j) { j->a = status; j->v[0] = mid; }
    job_push(j);
}

static void push_call(jlong callid, jlong gid, int status, const char *peer, jlong duration)
{
    Job *j = job_new(J_CALL);
    if (!j) return;
    j->a = status;
    j->v[0] = callid; j->v[1] = gid; j->v[2] = duration;
    j->s1 = xstrdup(peer);
    job_push(j);
}

/* on_native_callback(type, null, {blob1, blob2[, blob3]}, longs) */
static void push_native(int type, const char *b1, const char *b2, const char *b3, const jlong *v, int nv)
{
    Job *j = job_new(J_NATIVE);
    if (!j) return;
    j->a = type;
    j->nv = nv;
    memcpy(j->v, v, sizeof(jlong) * nv);
    j->s1 = xstrdup(b1);
    j->s2 = xstrdup(b2);
    j->s3 = xstrdup(b3);
    job_push(j);
}

static void start_worker(void)
{
    pthread_mutex_lock(&g_lock);
    if (!g_worker_started) {
        pthread_t t;
        if (pthread_create(&t, NULL, worker, NULL) == 0) {
            pthread_detach(t);
            g_worker_started = 1;
        }
    }
    pthread_mutex_unlock(&g_lock);
}

static void run_msgstatus(JNIEnv *env, Job *j)
{
    jobject p = NULL;
    pthread_mutex_lock(&g_lock);
    int i = msg_find(j->v[0]);
    if (i >= 0 && (p = new_obj(env, &K_params))) {
        Msg *m = &g_msgs[i];
        jlong now = now_ms();
        m->status = j->a;
        if (j->a == MSGSTATUS_SENT) m->sent_ts = now;
        if (j->a == MSGSTATUS_DELIVERED) m->delivered_ts = now;
        jobject kp = get_o(env, m->bundle, &K_bundle, "params");
        set_i(env, kp, &K_params, "status", j->a);
        if (kp) (*env)->DeleteLocalRef(env, kp);
        set_j(env, p, &K_params, "mid", m->mid);
        set_i(env, p, &K_params, "status", j->a);
        set_j(env, p, &K_params, "groupid", m->gid);
        set_j(env, p, &K_params, "when", now);
        set_j(env, p, &K_params, "date", encode_ts(now));
        set_o(env, p, &K_params, "peer", jnew(env, m->peer));
    }
    pthread_mutex_unlock(&g_lock);
    if (p) (*env)->CallStaticVoidMethod(env, J.cb, J.on_messagestatus, p, (jint)0);
}

static void run_read(JNIEnv *env, Job *j)
{
    for (int k = 0; k < j->nids; k++) {
        jobject b = NULL;
        pthread_mutex_lock(&g_lock);
        int i = msg_find(j->ids[k]);
        if (i >= 0) b = msg_bundle(env, &g_msgs[i], j->a, j->v[0], (j->v[1] && k == j->nids - 1) ? FLAG_EORS : 0);
        pthread_mutex_unlock(&g_lock);
        if (!b) continue;
        jint r = (*env)->CallStaticIntMethod(env, J.cb, J.on_message, b);
        clear_exception(env);
        (*env)->DeleteLocalRef(env, b);
        if (r < 0) break;   /* session or its listener is gone */
    }
}

static void run_native(JNIEnv *env, Job *j)
{
    int nb = j->s3 ? 3 : 2;
    jobjectArray blobs = (*env)->NewObjectArray(env, nb, J.bytearray, NULL);
    jlongArray longs = (*env)->NewLongArray(env, j->nv);
    if (!blobs || !longs) return;
    const char *b[3] = {j->s1, j->s2, j->s3};
    for (int i = 0; i < nb; i++)
        if (b[i]) (*env)->SetObjectArrayElement(env, blobs, i, jbytes(env, b[i], strlen(b[i])));
    (*env)->SetLongArrayRegion(env, longs, 0, j->nv, j->v);
    (*env)->CallStaticIntMethod(env, J.cb, J.on_native, j->a, (jobjectArray)NULL, blobs, longs);
}

/* A progress-only update of a kept message (Galvolia.on_message, local flag bit 19). */
static void run_progress(JNIEnv *env, Job *j)
{
    pthread_mutex_lock(&g_lock);
    int i = msg_find(j->v[0]);
    jobject b = i >= 0 ? msg_bundle(env, &g_msgs[i], 0, 0, 0) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!b) return;
    set_j(env, b, &K_bundle, "localflags", get_j(env, b, &K_bundle, "localflags") | LOCALFLAG_PROGRESS);
    (*env)->CallStaticIntMethod(env, J.cb, J.on_message, b);
}

/* The presence reported of each peer: online, last seen (ms), typing and joined in a group. */
typedef struct { char *peer; int online, typing, joined; jlong lastseen, typing_gid, joined_gid; } Peer;
static Peer *g_peers;
static int g_npeers;

static int peer_find(const char *peer, int add)   /* call with g_lock held */
{
    for (int i = 0; i < g_npeers; i++)
        if (!strcasecmp(g_peers[i].peer, peer)) return i;
    Peer *n = add ? realloc(g_peers, sizeof(Peer) * (g_npeers + 1)) : NULL;
    if (!n) return -1;
    g_peers = n;
    g_peers[g_npeers] = (Peer){strdup(peer)};
    return g_npeers++;
}

/* GalvoliaPresence: 1 online (value 2: offline), 2 offline, 3 typing, 4 typing cleared, 10 joined,
   11 left; 0 is a request and changes nothing. */
static void peer_presence(const char *peer, jlong gid, jlong presence, jlong value)
{
    pthread_mutex_lock(&g_lock);
    int i = peer && presence ? peer_find(peer, 1) : -1;
    if (i >= 0) {
        Peer *p = &g_peers[i];
        p->lastseen = now_ms();
        if (presence == 1 || presence == 2) p->online = presence == 1 && value != 2;
        if (presence == 3 || presence == 4) { p->typing = presence == 3; p->typing_gid = gid; }
        if (presence == 10 || presence == 11) { p->joined = presence == 10; p->joined_gid = gid; }
    }
    pthread_mutex_unlock(&g_lock);
}

static void run_job(JNIEnv *env, Job *j)
{
    switch (j->kind) {
    case J_STATUS:
        pthread_mutex_lock(&g_lock);
        g_conn_status = j->a;
        pthread_mutex_unlock(&g_lock);
        if (J.on_status) (*env)->CallStaticVoidMethod(env, J.cb, J.on_status, j->a, (jlong)0, (jint)0, (jstring)NULL);
        break;
    case J_MSGSTATUS: if (J.on_messagestatus) run_msgstatus(env, j); break;
    case J_READ: if (J.on_message) run_read(env, j); break;
    case J_PROFILE: if (J.on_profile && j->obj) (*env)->CallStaticVoidMethod(env, J.cb, J.on_profile, j->obj); break;
    case J_CALL:
        if (J.on_call)
            (*env)->CallStaticVoidMethod(env, J.cb, J.on_call, j->v[0], j->v[1], j->a, jnew(env, j->s1), j->v[2], (jlong)0, (jlong)0);
        break;
    case J_NATIVE: if (J.on_native) run_native(env, j); break;
    case J_HTTP: if (J.on_http_status && J.on_http_data) http_run(env, j->http); break;
    case J_ACTIVITY:
        peer_presence(j->s1, j->v[0], j->v[1], j->v[2]);
        if (J.on_activity)
            (*env)->CallStaticVoidMethod(env, J.cb, J.on_activity, (jint)j->a, j->v[0], jnew(env, j->s1), j->v[1], j->v[2]);
        break;
    case J_E2E: if (J.on_e2e_status) (*env)->CallStaticVoidMethod(env, J.cb, J.on_e2e_status, jnew(env, j->s1), (jint)j->a); break;
    case J_PROGRESS: if (J.on_message) run_progress(env, j); break;
    case J_SEARCH: if (J.on_profile_search) (*env)->CallStaticVoidMethod(env, J.cb, J.on_profile_search, j->v[0], (jobject)NULL); break;
    }
}

static void *worker(void *arg)
{
    JNIEnv *env = NULL;
    (void)arg;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) return NULL;
    for (;;) {
        pthread_mutex_lock(&g_lock);
        while (!g_head) pthread_cond_wait(&g_cond, &g_lock);
        Job *j = g_head;
        g_head = j->next;
        if (!g_head) g_tail = NULL;
        pthread_mutex_unlock(&g_lock);

        if ((*env)->PushLocalFrame(env, 64) == 0) {
            if (J.cb) run_job(env, j);
            clear_exception(env);
            (*env)->PopLocalFrame(env, NULL);
        }
        clear_exception(env);
        if (j->obj) (*env)->DeleteGlobalRef(env, j->obj);
        if (j->http) http_free(j->http);
        free(j->s1);
        free(j->s2);
        free(j->s3);
        free(j->ids);
        free(j);
    }
    return NULL;
}

/* ------------------------------------------------------------------ HTTP client */

/* The order of the String[] that HttpDispatcher.startRequest passes. */
enum { HP_URL, HP_PROXY, HP_CONTENT_TYPE, HP_COOKIE, HP_CA_FILE, HP_DOWNLOAD_FILE, HP_UPLOAD_FILE,
       HP_UPLOAD_FIELD, HP_UPLOAD_OFFSET_FIELD, HP_UPLOAD_NAME, HP_UPLOAD_TYPE, HP_UPLOAD_CHECK_URL,
       HP_EXTRA_HEADERS, HP_USER_AGENT, HP_REFERRER, HP_ORIGIN, HP_ENCODING, HP_CACHE_CONTROL,
       HP_ACCEPT, HP_COUNT };
/* HttpDispatcher flag bits */
#define HF_HEADER_ONLY 1
#define HF_RESUME 4
#define HF_PUT 0x80

struct Http {
    jlong handle, flags, conn_timeout, header_timeout, body_timeout, dl_offset, dl_end, ims;
    int bufsize;
    char *p[HP_COUNT];
    unsigned char *body;
    size_t body_len;
    int has_body;
};

static void http_free(Http *h)
{
    for (int i = 0; i < HP_COUNT; i++) free(h->p[i]);
    free(h->body);
    free(h);
}

/* HttpDispatcher.onHttpResponse(id, result, respCode, flags, offset, contentLength, error,
   respEncoding, respDisposition, respETag, contentAge) */
static int cb_status(JNIEnv *env, Http *h, int result, int code, jlong offset, jlong clen, const char *error,
                     const char *enc, const char *disp, const char *etag, int age)
{
    jint r = (*env)->CallStaticIntMethod(env, J.cb, J.on_http_status, h->handle, result, code, (jlong)0, offset, clen,
                                         jnew(env, error), jnew(env, enc), jnew(env, disp), jnew(env, etag), age);
    clear_exception(env);
    return r;
}

/* HttpDispatcher.onHttpData(id, code, percent, data): code 2/3 download, 4 or percent < 0 failure. */
static int cb_data(JNIEnv *env, Http *h, int code, int percent, const void *data, size_t len)
{
    jbyteArray a = data ? jbytes(env, data, len) : NULL;
    jint r = (*env)->CallStaticIntMethod(env, J.cb, J.on_http_data, h->handle, code, percent, a);
    clear_exception(env);
    if (a) (*env)->DeleteLocalRef(env, a);
    return r;
}

static void cb_fail(JNIEnv *env, Http *h, int result, const char *msg)
{
    cb_data(env, h, 4, -result, msg, strlen(msg));
}

typedef struct { int fd; size_t pos, len; char buf[16384]; } Reader;

static int rd_fill(Reader *r)   /* 1 data, 0 eof, -1 error */
{
    if (r->pos < r->len) return 1;
    ssize_t n;
    do n = recv(r->fd, r->buf, sizeof r->buf, 0); while (n < 0 && errno == EINTR);
    if (n <= 0) return n == 0 ? 0 : -1;
    r->pos = 0;
    r->len = (size_t)n;
    return 1;
}

static int rd_line(Reader *r, char *out, size_t max)   /* length without CRLF, or -1 */
{
    size_t n = 0;
    for (;;) {
        if (rd_fill(r) <= 0) return -1;
        char c = r->buf[r->pos++];
        if (c == '\n') break;
        if (n + 1 >= max) return -1;
        out[n++] = c;
    }
    if (n && out[n - 1] == '\r') n--;
    out[n] = 0;
    return (int)n;
}

static long rd_some(Reader *r, char *dst, size_t max)
{
    int f = rd_fill(r);
    if (f <= 0) return f;
    size_t n = r->len - r->pos < max ? r->len - r->pos : max;
    memcpy(dst, r->buf + r->pos, n);
    r->pos += n;
    return (long)n;
}

static int send_all(int fd, const char *p, size_t n)
{
    while (n) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        p += k;
        n -= (size_t)k;
    }
    return 0;
}

static void set_timeouts(int fd, jlong ms)
{
    struct timeval tv = {(time_t)(ms / 1000), (suseconds_t)((ms % 1000) * 1000)};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

static int tcp_connect(const char *host, const char *port, jlong timeout_ms)
{
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    int fd = -1;
    for (struct addrinfo *ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        set_timeouts(fd, timeout_ms);   /* SO_SNDTIMEO bounds connect() on Linux */
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) { close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    return fd;
}

/* "http://host[:port][/path]" (host may be [v6]); 0 on success. */
static int parse_url(const char *url, char *host, size_t hmax, char *port, size_t pmax, const char **path)
{
    if (!url || strncasecmp(url, "http://", 7)) return -1;
    const char *h = url + 7, *end = h + strcspn(h, "/?#"), *colon = NULL;
    if (*h == '[') {
        const char *rb = memchr(h, ']', (size_t)(end - h));
        if (!rb) return -1;
        colon = (rb + 1 < end && rb[1] == ':') ? rb + 1 : NULL;
        if ((size_t)(rb - h - 1) >= hmax) return -1;
        memcpy(host, h + 1, (size_t)(rb - h - 1));
        host[rb - h - 1] = 0;
    } else {
        colon = memchr(h, ':', (size_t)(end - h));
        const char *he = colon ? colon : end;
        if (he == h || (size_t)(he - h) >= hmax) return -1;
        memcpy(host, h, (size_t)(he - h));
        host[he - h] = 0;
    }
    if (colon && colon + 1 < end) {
        if ((size_t)(end - colon - 1) >= pmax) return -1;
        memcpy(port, colon + 1, (size_t)(end - colon - 1));
        port[end - colon - 1] = 0;
    } else {
        snprintf(port, pmax, "80");
    }
    *path = *end ? end : "/";
    return 0;
}

static char *build_request(Http *h, const char *method, const char *host, const char *port, const char *path,
                           int with_body)
{
    char *req = NULL;
    size_t size = 0;
    FILE *f = open_memstream(&req, &size);
    if (!f) return NULL;
    int ipv6 = strchr(host, ':') != NULL;
    fprintf(f, "%s %s HTTP/1.1\r\n", method, path);
    fprintf(f, "Host: %s%s%s%s%s\r\nConnection: close\r\n", ipv6 ? "[" : "", host, ipv6 ? "]" : "",
            strcmp(port, "80") ? ":" : "", strcmp(port, "80") ? port : "");
    static const struct { int i; const char *name; } hdr[] = {
        {HP_USER_AGENT, "User-Agent"}, {HP_ACCEPT, "Accept"}, {HP_ENCODING, "Accept-Encoding"},
        {HP_CACHE_CONTROL, "Cache-Control"}, {HP_COOKIE, "Cookie"}, {HP_REFERRER, "Referer"},
        {HP_ORIGIN, "Origin"}, {HP_CONTENT_TYPE, "Content-Type"}};
    for (size_t i = 0; i < sizeof hdr / sizeof hdr[0]; i++)
        if (h->p[hdr[i].i] && *h->p[hdr[i].i]) fprintf(f, "%s: %s\r\n", hdr[i].name, h->p[hdr[i].i]);
    if (h->dl_offset > 0 || h->dl_end > 0) {
        fprintf(f, "Range: bytes=%lld-", (long long)h->dl_offset);
        if (h->dl_end > 0) fprintf(f, "%lld", (long long)h->dl_end);
        fprintf(f, "\r\n");
    }
    if (h->ims > 0) {
        char date[64];
        time_t t = (time_t)(h->ims / 1000);
        struct tm tm;
        gmtime_r(&t, &tm);
        strftime(date, sizeof date, "%a, %d %b %Y %H:%M:%S GMT", &tm);
        fprintf(f, "If-Modified-Since: %s\r\n", date);
    }
    for (char *s = h->p[HP_EXTRA_HEADERS]; s && *s;) {   /* one header per line */
        size_t n = strcspn(s, "\r\n");
        if (n) fprintf(f, "%.*s\r\n", (int)n, s);
        s += n;
        s += strspn(s, "\r\n");
    }
    if (with_body) fprintf(f, "Content-Length: %zu\r\n", h->body_len);
    fprintf(f, "\r\n");
    fclose(f);
    return req;
}

/* Hands the body to Java in chunks, or writes it to downloadFile. 0 done, else an error was reported. */
static int http_body(JNIEnv *env, Http *h, Reader *rd, long long total, int chunked)
{
    size_t cap = h->bufsize > 0 && h->bufsize < (1 << 20) ? (size_t)h->bufsize : 16384;
    char *buf = malloc(cap), line[256];
    FILE *out = NULL;
    long long got = 0, left = 0;
    int rc = 0;
    if (!buf) { cb_fail(env, h, RESULT_FAIL, "out of memory"); return -1; }
    if (h->p[HP_DOWNLOAD_FILE] && *h->p[HP_DOWNLOAD_FILE]) {
        out = fopen(h->p[HP_DOWNLOAD_FILE], (h->flags & HF_RESUME) && h->dl_offset > 0 ? "ab" : "wb");
        if (!out) { free(buf); cb_fail(env, h, RESULT_FAIL, "cannot open download file"); return -1; }
    }
    for (;;) {
        if (chunked && left == 0) {
            if (got > 0 && rd_line(rd, line, sizeof line) < 0) { rc = -1; break; }   /* CRLF after a chunk */
            if (rd_line(rd, line, sizeof line) < 0) { rc = -1; break; }
            left = strtoll(line, NULL, 16);
            if (left <= 0) {   /* last chunk: skip trailers */
                while (rd_line(rd, line, sizeof line) > 0) {}
                break;
            }
        }
        size_t want = cap;
        if (chunked && (long long)want > left) want = (size_t)left;
        if (!chunked && total >= 0 && (long long)want > total - got) want = (size_t)(total - got);
        if (!chunked && total >= 0 && want == 0) break;
        long n = rd_some(rd, buf, want);
        if (n == 0 && !chunked && total < 0) break;   /* body ends at close */
        if (n <= 0) { rc = -1; break; }
        got += n;
        if (chunked) left -= n;
        int pct = total > 0 ? (int)(got * 100 / total) : 0;
        if (pct > 99) pct = 99;
        if (out ? fwrite(buf, 1, (size_t)n, out) != (size_t)n : 0) { rc = -2; break; }
        if (cb_data(env, h, 2, pct, out ? NULL : buf, out ? 0 : (size_t)n) < 0) { rc = -3; break; }
    }
    free(buf);
    if (out && fclose(out) != 0 && rc == 0) rc = -2;
    if (rc == -1) cb_fail(env, h, errno == EAGAIN ? RESULT_TIMEOUT : RESULT_FAIL, "connection lost while reading the body");
    else if (rc == -2) cb_fail(env, h, RESULT_FAIL, "cannot write download file");
    else if (rc == -3) cb_fail(env, h, RESULT_FAIL, "cancelled");
    else cb_data(env, h, 3, 100, NULL, 0);
    return rc;
}

static void http_run(JNIEnv *env, Http *h)
{
    const char *method = (h->flags & HF_HEADER_ONLY) ? "HEAD" : (h->flags & HF_PUT) ? "PUT" : h->has_body ? "POST" : "GET";
    int with_body = h->has_body || !strcmp(method, "PUT");
    char host[256], port[16], line[8192], *enc = NULL, *disp = NULL, *etag = NULL;
    const char *path;
    if (parse_url(h->p[HP_URL], host, sizeof host, port, sizeof port, &path) != 0) {
        cb_status(env, h, RESULT_FAIL, 0, 0, -1, "unsupported or malformed url (only http:// is available)", NULL, NULL, NULL, 0);
        return;
    }
    Reader *rd = calloc(1, sizeof(Reader));
    if (!rd) return;
    rd->fd = tcp_connect(host, port, h->conn_timeout > 0 ? h->conn_timeout : 10000);
    if (rd->fd < 0) {
        cb_status(env, h, RESULT_CONNECTFAIL, 0, 0, -1, "connection failed", NULL, NULL, NULL, 0);
        free(rd);
        return;
    }
    set_timeouts(rd->fd, h->header_timeout > 0 ? h->header_timeout : 30000);
    char *req = build_request(h, method, host, port, path, with_body);
    if (!req || send_all(rd->fd, req, strlen(req)) != 0 ||
        (with_body && h->body_len && send_all(rd->fd, (const char *)h->body, h->body_len) != 0)) {
        cb_status(env, h, RESULT_FAIL, 0, 0, -1, "cannot send the request", NULL, NULL, NULL, 0);
        goto done;
    }

    /* status line and headers */
    int code = 0, chunked = 0, age = 0;
    long long clen = -1, offset = 0;
    int ok = rd_line(rd, line, sizeof line) >= 0 && sscanf(line, "HTTP/%*s %d", &code) == 1;
    while (ok) {
        int n = rd_line(rd, line, sizeof line);
        if (n < 0) ok = 0;
        if (n <= 0) break;
        char *v = strchr(line, ':');
        if (!v) continue;
        *v++ = 0;
        v += strspn(v, " \t");
        if (!strcasecmp(line, "Content-Length")) clen = strtoll(v, NULL, 10);
        else if (!strcasecmp(line, "Transfer-Encoding")) chunked = strcasestr(v, "chunked") != NULL;
        else if (!strcasecmp(line, "Content-Encoding")) { free(enc); enc = strdup(v); }
        else if (!strcasecmp(line, "Content-Disposition")) { free(disp); disp = strdup(v); }
        else if (!strcasecmp(line, "ETag")) { free(etag); etag = strdup(v); }
        else if (!strcasecmp(line, "Age")) age = atoi(v);
        else if (!strcasecmp(line, "Content-Range")) sscanf(v, "bytes %lld", &offset);
    }
    if (!ok) {
        cb_status(env, h, errno == EAGAIN ? RESULT_TIMEOUT : RESULT_FAIL, 0, 0, -1, "no valid HTTP response", NULL, NULL, NULL, 0);
    } else if (cb_status(env, h, 0, code, offset, chunked ? -1 : clen, NULL, enc, disp, etag, age) < 0) {
        cb_fail(env, h, RESULT_FAIL, "cancelled");
    } else if (!strcmp(method, "HEAD") || code == 204 || code == 304 || code / 100 == 1) {
        cb_data(env, h, 3, 100, NULL, 0);
    } else {
        set_timeouts(rd->fd, h->body_timeout > 0 ? h->body_timeout : 30000);
        http_body(env, h, rd, chunked ? -1 : clen, chunked);
    }
done:
    free(req); free(enc); free(disp); free(etag);
    close(rd->fd);
    free(rd);
}

/* ================================================================== JNI */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static jmethodID static_method(JNIEnv *env, jclass c, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (!m) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "galvolia: callback %s%s not found\n", name, sig);
    }
    return m;
}

/* setup(context, appName, callbackClass, token, cbParams, bundle, mediaProperties, phoneContact,
   selfProfile, file, callerVersion, appPath): Galvolia.init passes the callback class name as the
   third argument. Classes are looked up here because FindClass on the worker thread would use
   the system class loader. */
JNIEXPORT jboolean API(setup)(JNIEnv *env, jobject self, jobject ctx, jstring appName, jstring cbName, jobject token,
                              jobject params, jobject bundle, jobject mp, jobject contact, jobject profile,
                              jobject file, jint version, jstring appPath)
{
    char *name = jstr(env, cbName);
    jclass cb = (*env)->FindClass(env, name && *name ? name : "com/galvolia/api/Galvolia");
    free(name);
    if (!cb) {
        (*env)->ExceptionClear(env);
        cb = (*env)->FindClass(env, "com/galvolia/api/Galvolia");
        (*env)->ExceptionClear(env);
        if (!cb) return JNI_FALSE;
    }
    pthread_mutex_lock(&g_lock);
    init_kind(env, &K_params, params, "com/galvolia/api/JNIAPI$JniMessageParams", "()V");
    init_kind(env, &K_bundle, bundle, "com/galvolia/api/JNIAPI$JniMessageBundle", "()V");
    init_kind(env, &K_profile, profile, "com/galvolia/api/JNIAPI$JniProfile", "()V");
    init_kind(env, &K_jbytes, token, "com/galvolia/api/JNIAPI$JniBytes", "([B)V");
    init_kind(env, &K_file, file, "com/galvolia/api/JNIAPI$JniFile", "()V");
    init_kind(env, &K_phone, contact, "com/galvolia/api/JNIAPI$JniPhoneContact", "()V");
    J.bytearray = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "[B"));
    J.jbytesarray = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "[Lcom/galvolia/api/JNIAPI$JniBytes;"));
    (*env)->ExceptionClear(env);
    jobject t[8] = {token, params, bundle, mp, contact, profile, file, ctx};
    for (int i = 0; i < 8; i++) {
        if (J.templates[i]) (*env)->DeleteGlobalRef(env, J.templates[i]);
        J.templates[i] = t[i] ? (*env)->NewGlobalRef(env, t[i]) : NULL;
    }
    J.on_status = static_method(env, cb, "on_status", "(IJILjava/lang/String;)V");
    J.on_messagestatus = static_method(env, cb, "on_messagestatus", "(Lcom/galvolia/api/JNIAPI$JniMessageParams;I)V");
    J.on_message = static_method(env, cb, "on_message", "(Lcom/galvolia/api/JNIAPI$JniMessageBundle;)I");
    J.on_profile = static_method(env, cb, "on_profile", "(Lcom/galvolia/api/JNIAPI$JniProfile;)V");
    J.on_call = static_method(env, cb, "on_call", "(JJILjava/lang/String;JJJ)V");
    J.on_native = static_method(env, cb, "on_native_callback", "(I[Ljava/lang/String;[[B[J)I");
    J.on_http_status = static_method(env, cb, "on_http_status",
        "(JIIJJJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I");
    J.on_http_data = static_method(env, cb, "on_http_data", "(JII[B)I");
    J.on_activity = static_method(env, cb, "on_activity", "(IJLjava/lang/String;JJ)V");
    J.on_e2e_status = static_method(env, cb, "on_e2e_status", "(Ljava/lang/String;I)V");
    J.on_profile_search = static_method(env, cb, "on_profile_search", "(JLcom/galvolia/api/JNIAPI$JniProfile;)V");
    J.cb = (*env)->NewGlobalRef(env, cb);   /* set last: the worker checks J.cb */
    pthread_mutex_unlock(&g_lock);
    start_worker();
    return g_worker_started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint API(start)(JNIEnv *env, jobject self)
{
    if (!J.cb) return -1;
    if (!g_token_set) { push_status(STATUS_AUTHFAIL); return -1; }
    push_status(STATUS_ONLINE);
    return 0;
}

JNIEXPORT jint API(stop)(JNIEnv *env, jobject self)
{
    push_status(STATUS_STOPPED);
    return 0;
}

JNIEXPORT jint API(get_1connectionstatus)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    int s = g_conn_status;
    pthread_mutex_unlock(&g_lock);
    return s;
}

JNIEXPORT jint API(init_1webrtc)(JNIEnv *env, jobject self) { return -1; }      /* no media engine */
JNIEXPORT jint API(is_1account_1paid)(JNIEnv *env, jobject self) { return 0; }  /* unpaid */

/* ------------------------------------------------------------------ utilities */

JNIEXPORT jlong API(timestamp)(JNIEnv *env, jobject self) { return now_ms(); }

JNIEXPORT jlong API(random)(JNIEnv *env, jobject self)
{
    uint64_t v = 0;
    if (getrandom(&v, sizeof v, 0) != sizeof v) v = (uint64_t)now_ms() * 6364136223846793005ULL + (uint64_t)next_id();
    v &= INT64_MAX;
    return v ? (jlong)v : 1;   /* positive and non-zero: HttpDispatcher uses it as a handle */
}

JNIEXPORT jlong API(crc)(JNIEnv *env, jobject self, jstring s)
{
    char *u = jstr(env, s);
    jlong r = u ? (jlong)crc32((const unsigned char *)u, strlen(u)) : 0;
    free(u);
    return r;
}

JNIEXPORT jlong API(get_1message_1id)(JNIEnv *env, jobject self) { return next_id(); }

JNIEXPORT jlong API(decode_1timestamp)(JNIEnv *env, jobject self, jlong ts) { return encode_ts(ts); }

JNIEXPORT jstring API(decode_1lastseen)(JNIEnv *env, jobject self, jlong ts, jint flags)
{
    if (ts <= 0) return jnew(env, "");
    long long s = (now_ms() - ts) / 1000;
    char buf[64];
    if (s < 60) snprintf(buf, sizeof buf, "just now");
    else if (s < 3600) snprintf(buf, sizeof buf, "%lld minute%s ago", s / 60, s < 120 ? "" : "s");
    else if (s < 86400) snprintf(buf, sizeof buf, "%lld hour%s ago", s / 3600, s < 7200 ? "" : "s");
    else if (s < 2 * 86400) snprintf(buf, sizeof buf, "yesterday");
    else {
        time_t t = (time_t)(ts / 1000);
        struct tm tm;
        localtime_r(&t, &tm);
        strftime(buf, sizeof buf, "%d %b %Y", &tm);
    }
    return jnew(env, buf);
}

/* Bits as in Galvolia.instanceFlags: 1 day-first dates, 2 twelve-hour time; from LC_TIME. */
JNIEXPORT jint API(get_1date_1format)(JNIEnv *env, jobject self)
{
    locale_t loc = newlocale(LC_TIME_MASK, "", (locale_t)0);
    if (!loc) loc = newlocale(LC_TIME_MASK, "C", (locale_t)0);
    if (!loc) return 0;
    const char *d = nl_langinfo_l(D_FMT, loc), *t = nl_langinfo_l(T_FMT, loc);
    const char *day = strpbrk(d, "de"), *mon = strpbrk(d, "mbB");
    int code = (day && mon && day < mon) ? 1 : 0;
    if (strstr(t, "%I") || strstr(t, "%l") || strstr(t, "%r")) code |= 2;
    freelocale(loc);
    return code;
}

JNIEXPORT jstring API(get_1firstname)(JNIEnv *env, jobject self, jstring name)
{
    char *s = jstr(env, name);
    if (!s) return NULL;
    char *p = s + strspn(s, " \t");
    p[strcspn(p, " \t")] = 0;
    jstring r = jnew(env, p);
    free(s);
    return r;
}

JNIEXPORT void API(log)(JNIEnv *env, jobject self, jstring msg)
{
    char *s = jstr(env, msg);
    fprintf(stderr, "galvolia: %s\n", s ? s : "(null)");
    free(s);
}

JNIEXPORT jobject API(bitmap_1test)(JNIEnv *env, jobject self, jobject bitmap, jint flags) { return bitmap; }

JNIEXPORT jobject API(bundle_1test)(JNIEnv *env, jobject self, jobject b, jint flags)
{
    return clone_kind(env, &K_bundle, b);   /* a round trip through native code */
}

/* ------------------------------------------------------------------ files and paths */

JNIEXPORT jint API(file_1write)(JNIEnv *env, jobject self, jstring path, jbyteArray data)
{
    char *p = jstr(env, path);
    FILE *f = p ? fopen(p, "wb") : NULL;
    free(p);
    if (!f) return -1;
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *b = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    size_t w = b ? fwrite(b, 1, (size_t)n, f) : 0;
    if (b) (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return (fclose(f) == 0 && w == (size_t)n) ? n : -1;
}

/* Last path component of a path or URL (query and fragment dropped); without extension if noext. */
JNIEXPORT jstring API(file_1basename)(JNIEnv *env, jobject self, jstring path, jint noext)
{
    char *s = jstr(env, path);
    if (!s) return NULL;
    if (strstr(s, "://")) s[strcspn(s, "?#")] = 0;
    char *base = strrchr(s, '/') ? strrchr(s, '/') + 1 : s, *dot = strrchr(base, '.');
    if (noext && dot && dot > base) *dot = 0;
    jstring r = jnew(env, base);
    free(s);
    return r;
}

JNIEXPORT jstring API(file_1extension)(JNIEnv *env, jobject self, jstring path)
{
    char *s = jstr(env, path);
    if (!s) return jnew(env, "");
    if (s[0]) s[1 + strcspn(s + 1, "?#")] = 0;   /* like GalvoliaUtils.getExtension: index 0 is kept */
    char *base = strrchr(s, '/') ? strrchr(s, '/') + 1 : s, *dot = strrchr(base, '.');
    jstring r = jnew(env, dot ? dot + 1 : "");
    free(s);
    return r;
}

JNIEXPORT jint API(file_1copy)(JNIEnv *env, jobject self, jstring src, jstring dst)
{
    char *s = jstr(env, src), *d = jstr(env, dst);
    int r = copy_file(s, d);
    free(s);
    free(d);
    return r;
}

/* An empty new file "<prefix>XXXXXX.<ext>" in dir (if absolute) or in the temp path. */
JNIEXPORT jstring API(create_1temp_1file)(JNIEnv *env, jobject self, jstring dir, jstring ext)
{
    char *d = jstr(env, dir), *e = jstr(env, ext);
    pthread_mutex_lock(&g_lock);
    char *base = (d && d[0] == '/') ? strdup(d) : xstrdup(g_tmp_path && *g_tmp_path ? g_tmp_path : "/tmp/");
    pthread_mutex_unlock(&g_lock);
    char *name = fmt("%s_XXXXXX%s%s", (d && *d && d[0] != '/') ? d : "tmp", e && *e ? "." : "", e && *e ? e : "");
    char *tmpl = base && name ? join(base, name) : NULL;
    jstring r = NULL;
    free(name);
    if (tmpl && mkdirs(base) == 0) {
        int fd = mkstemps(tmpl, e && *e ? (int)strlen(e) + 1 : 0);
        if (fd >= 0) { close(fd); r = jnew(env, tmpl); }
    }
    free(d); free(e); free(base); free(tmpl);
    return r;
}

JNIEXPORT jint API(set_1paths)(JNIEnv *env, jobject self, jstring priv, jstring tmp, jlong ipc)
{
    char *p = jstr(env, priv), *t = jstr(env, tmp);
    if (p) mkdirs(p);
    if (t) mkdirs(t);
    pthread_mutex_lock(&g_lock);
    free(g_priv_path); g_priv_path = p;
    free(g_tmp_path); g_tmp_path = t;
    pthread_mutex_unlock(&g_lock);
    return p ? 0 : -1;
}

/* Directory for a file type (1 image, 2 video, 3 audio, 10 document), created on demand. */
JNIEXPORT jstring API(get_1path)(JNIEnv *env, jobject self, jint type, jint tmp)
{
    const char *sub = type == 1 ? "Images/" : type == 2 ? "Videos/" : type == 3 ? "Audio/" : type == 10 ? "Documents/" : "Files/";
    pthread_mutex_lock(&g_lock);
    const char *base = tmp && g_tmp_path ? g_tmp_path : g_priv_path;
    char *path = base && *base ? join(base, sub) : NULL;
    pthread_mutex_unlock(&g_lock);
    jstring r = (path && mkdirs(path) == 0) ? jnew(env, path) : NULL;
    free(path);
    return r;
}

/* ------------------------------------------------------------------ key store and database */

/* The numeric value of a key, or def when the key is not set. */
JNIEXPORT jlong API(get_1key)(JNIEnv *env, jobject self, jstring key, jlong def)
{
    char *k = jstr(env, key);
    pthread_mutex_lock(&g_lock);
    Key *e = key_find(k);
    jlong v = e && e->val ? strtoll((const char *)e->val, NULL, 10) : def;
    pthread_mutex_unlock(&g_lock);
    free(k);
    return v;
}

JNIEXPORT jbyteArray API(read_1key)(JNIEnv *env, jobject self, jstring key)
{
    char *k = jstr(env, key);
    jbyteArray r = NULL;
    pthread_mutex_lock(&g_lock);
    Key *e = key_find(k);
    unsigned char *copy = e && e->val ? malloc(e->len + 1) : NULL;
    size_t len = copy ? e->len : 0;
    if (copy) memcpy(copy, e->val, len);
    pthread_mutex_unlock(&g_lock);
    if (copy) r = jbytes(env, copy, len);
    free(copy);
    free(k);
    return r;
}

/* mode 1 set (0 on success), 2 delete (1 if it existed), 3 compare (1 if equal), else 1 if set. */
JNIEXPORT jint API(access_1key)(JNIEnv *env, jobject self, jstring key, jstring value, jint mode)
{
    char *k = jstr(env, key), *v = jstr(env, value);
    int r = -1;
    if (k) {
        pthread_mutex_lock(&g_lock);
        Key *e = key_find(k);
        if (mode == 1) { if (v) key_put(k, v, strlen(v)); else key_del(k); r = 0; }
        else if (mode == 2) r = key_del(k);
        else if (mode == 3) r = e && v && e->len == strlen(v) && !memcmp(e->val, v, e->len);
        else r = e != NULL;
        pthread_mutex_unlock(&g_lock);
    }
    free(k);
    free(v);
    return r;
}

/* Creates (or opens) the database file; the data itself stays in memory. */
JNIEXPORT jint API(set_1database)(JNIEnv *env, jobject self, jstring dbpath)
{
    char *p = jstr(env, dbpath);
    if (!p || !*p) { free(p); return -1; }
    mkdir_parent(p);
    int existed = access(p, F_OK) == 0;
    int fd = open(p, O_RDWR | O_CREAT, 0600);
    if (fd < 0) { free(p); return -1; }
    static const char header[] = "galvolia stand-in database\n";
    int bad = !existed && write(fd, header, sizeof header - 1) != (ssize_t)(sizeof header - 1);
    close(fd);
    if (bad) { free(p); return -1; }
    pthread_mutex_lock(&g_lock);
    free(g_db_path);
    g_db_path = p;
    g_new_install = !existed;
    if (!key_find("initts")) key_put_num("initts", now_ms());
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint API(backup_1database)(JNIEnv *env, jobject self, jstring path, jint type)
{
    char *dst = jstr(env, path);
    pthread_mutex_lock(&g_lock);
    char *src = xstrdup(g_db_path);
    pthread_mutex_unlock(&g_lock);
    if (dst) mkdir_parent(dst);
    int r = (src && dst) ? copy_file(src, dst) : -1;
    if (r == 0) {
        pthread_mutex_lock(&g_lock);
        key_put_num("backupts", now_ms());
        pthread_mutex_unlock(&g_lock);
    }
    free(src);
    free(dst);
    return r;
}

/* Bits as Galvolia.DBTABLE_*: 1 messages, 2 profiles, 4 keys. */
JNIEXPORT jint API(reset_1database)(JNIEnv *env, jobject self, jint tables)
{
    pthread_mutex_lock(&g_lock);
    if (tables & 1) msgs_clear(env, NULL, 0, 1);
    if (tables & 2) {
        for (int i = 0; i < g_nprofiles; i++) { (*env)->DeleteGlobalRef(env, g_profiles[i].profile); free(g_profiles[i].address); }
        g_nprofiles = 0;
    }
    if (tables & 4) while (g_nkeys) key_del(g_keys[0].key);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint API(is_1new_1install)(JNIEnv *env, jobject self) { return g_new_install; }

/* ------------------------------------------------------------------ messaging */

/* Keeps the message and reports it sent, then delivered (if a delivery receipt was asked for).
   A message with a file is kept rich, its upload required (transfer mode 1). Returns the message
   id (one is assigned when mid is 0), or -1, also for a message with neither peer nor group. */
JNIEXPORT jint API(send_1message)(JNIEnv *env, jobject self, jobject b)
{
    jobject copy = clone_kind(env, &K_bundle, b);
    jobject p = get_o(env, copy, &K_bundle, "params");
    if (!p) return -1;
    jstring to = get_o(env, p, &K_params, "peer");
    if ((!to || !(*env)->GetStringLength(env, to)) && get_j(env, p, &K_params, "groupid") <= 0) return -1;
    jlong mid = get_j(env, p, &K_params, "mid"), flags = get_j(env, p, &K_params, "flags"), now = now_ms();
    if (get_o(env, copy, &K_bundle, "filepath")) {
        set_j(env, p, &K_params, "flags", flags |= FLAG_RICH);
        set_i(env, copy, &K_bundle, "transfer_mode", 1);
    }
    if (mid == 0) set_j(env, p, &K_params, "mid", mid = next_id());
    set_i(env, p, &K_params, "status", MSGSTATUS_OUTBOX);
    set_i(env, p, &K_params, "origin", 0);
    set_j(env, p, &K_params, "when", now);
    set_j(env, p, &K_params, "date", encode_ts(now));
    jobject data = get_o(env, copy, &K_bundle, "data");
    jstring text = get_o(env, copy, &K_bundle, "message");
    if (!(flags & FLAG_RICH) && !data && text) {   /* plain text travels as UTF-8 bytes */
        char *t = jstr(env, text);
        if (t) set_o(env, copy, &K_bundle, "data", jbytes(env, t, strlen(t)));
        free(t);
    }
    if (flags & FLAG_PRESENCE) return (jint)mid;   /* presence is not kept and has no status */

    char *peer = jstr(env, get_o(env, p, &K_params, "peer"));
    jlong gid = get_j(env, p, &K_params, "groupid");
    jobject g = (*env)->NewGlobalRef(env, copy);
    pthread_mutex_lock(&g_lock);
    int i = msg_find(mid);
    if (i >= 0) msg_remove(env, i);   /* an update replaces the message */
    Msg *n = realloc(g_msgs, sizeof(Msg) * (g_nmsgs + 1));
    if (n) {
        g_msgs = n;
        g_msgs[g_nmsgs++] = (Msg){mid, gid, 0, 0, peer, MSGSTATUS_OUTBOX, g};
    }
    pthread_mutex_unlock(&g_lock);
    if (!n) { (*env)->DeleteGlobalRef(env, g); free(peer); return -1; }
    push_msgstatus(mid, MSGSTATUS_SENT);
    if (flags & FLAG_DELIVERYRECEIPT) push_msgstatus(mid, MSGSTATUS_DELIVERED);
    return (jint)mid;
}

JNIEXPORT jobject API(get_1message)(JNIEnv *env, jobject self, jlong mid)
{
    pthread_mutex_lock(&g_lock);
    int i = msg_find(mid);
    jobject b = i >= 0 ? msg_bundle(env, &g_msgs[i], ORIGIN_DBMESSAGE, 0, 0) : NULL;
    pthread_mutex_unlock(&g_lock);
    return b;
}

/* status 0: when it was delivered, otherwise when it was read (never, here). */
JNIEXPORT jlong API(get_1message_1status_1ts)(JNIEnv *env, jobject self, jlong mid, jstring peer, jint status)
{
    pthread_mutex_lock(&g_lock);
    int i = msg_find(mid);
    jlong ts = (i >= 0 && status == 0) ? g_msgs[i].delivered_ts : 0;
    pthread_mutex_unlock(&g_lock);
    return ts;
}

JNIEXPORT jint API(delete_1message_1ids)(JNIEnv *env, jobject self, jlongArray ids, jint count, jint flags)
{
    jsize n = ids ? (*env)->GetArrayLength(env, ids) : 0;
    if (count < n) n = count;
    jlong *v = n > 0 ? (*env)->GetLongArrayElements(env, ids, NULL) : NULL;
    int deleted = 0;
    pthread_mutex_lock(&g_lock);
    for (jsize k = 0; v && k < n; k++) {
        int i = msg_find(v[k]);
        if (i >= 0) { msg_remove(env, i); deleted++; }
    }
    pthread_mutex_unlock(&g_lock);
    if (v) (*env)->ReleaseLongArrayElements(env, ids, v, JNI_ABORT);
    return deleted;
}

JNIEXPORT jint API(clear_1messages)(JNIEnv *env, jobject self, jstring peer, jlong gid, jlong type)
{
    char *p = jstr(env, peer);
    pthread_mutex_lock(&g_lock);
    if (p || gid > 0) msgs_clear(env, p, gid, 0);
    pthread_mutex_unlock(&g_lock);
    free(p);
    return 0;
}

/* set_readsession(handle, flags, threadId, address, groupId, query, listenerHash), as
   GalvoliaReadSession calls it: handle 0 opens a session, RS_CLOSE closes it. */
JNIEXPORT jlong API(set_1readsession)(JNIEnv *env, jobject self, jlong handle, jint flags, jlong thread, jstring peer,
                                      jlong gid, jstring query, jint hash)
{
    jlong r = 0;
    pthread_mutex_lock(&g_lock);
    Session *s = handle ? session_find(handle) : NULL;
    if (!handle) {
        Session *n = realloc(g_sessions, sizeof(Session) * (g_nsessions + 1));
        if (n) {
            g_sessions = n;
            g_sessions[g_nsessions++] = (Session){r = ++g_next_rs, gid, jstr(env, peer), flags, 0};
        }
    } else if (s && (flags & RS_CLOSE)) {
        free(s->peer);
        *s = g_sessions[--g_nsessions];
    } else if (s) {
        s->flags = (s->flags & ~1) | (flags & 1);   /* read receipts on or off */
        r = handle;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* Hands up to count kept messages of the session to Java through on_message. */
JNIEXPORT jint API(read)(JNIEnv *env, jobject self, jlong rs, jint count)
{
    Job *j = job_new(J_READ);
    if (!j) return -1;
    pthread_mutex_lock(&g_lock);
    Session *s = session_find(rs);
    int *idx = malloc(sizeof(int) * (g_nmsgs + 1)), total = 0, n = 0;
    if (s && idx) {
        total = session_list(s, idx);
        n = total > s->done ? total - s->done : 0;
        if (count > 0 && n > count) n = count;
        j->ids = malloc(sizeof(jlong) * (n + 1));
        for (int k = 0; j->ids && k < n; k++) j->ids[k] = g_msgs[idx[s->done + k]].mid;
        if (!j->ids) n = 0;
        s->done += n;
        j->a = (s->flags & RS_CHAT_LIST) ? ORIGIN_DBSUMMARY : ORIGIN_DBMESSAGE;
        j->v[0] = rs;
        j->v[1] = s->done >= total;   /* mark the last message with FLAG_EORS */
    }
    pthread_mutex_unlock(&g_lock);
    free(idx);
    if (!s) { free(j->ids); free(j); return -1; }
    j->nids = n;
    if (n > 0) job_push(j); else { free(j->ids); free(j); }
    return n;
}

static int count_messages(Session *s, const char *peer, jlong gid, int which)
{
    int n = 0;
    for (int i = 0; i < g_nmsgs; i++) {
        Msg *m = &g_msgs[i];
        if (s ? !conv_match(s->peer, s->gid, m->peer, m->gid) : !conv_match(peer, gid, m->peer, m->gid)) continue;
        if (which == -1 || (which == -2 && m->status <= 3) || (which == -3 && (m->status == 18 || m->status == 19)) ||
            (which == -4 && (m->status & 0x80)) || (which >= 0 && m->status == which))
            n++;
    }
    return n;
}

/* which: -1 total, -2 sent, -3 received, -4 failed, else messages with that status */
JNIEXPORT jint API(get_1rs_1message_1count)(JNIEnv *env, jobject self, jlong rs, jint which)
{
    pthread_mutex_lock(&g_lock);
    Session *s = session_find(rs);
    int n = s ? count_messages(s, NULL, 0, which) : -1;
    pthread_mutex_unlock(&g_lock);
    return n;
}

JNIEXPORT jint API(get_1message_1count)(JNIEnv *env, jobject self, jlong gid, jstring peer, jlong rs, jint flags)
{
    char *p = jstr(env, peer);
    pthread_mutex_lock(&g_lock);
    int n = count_messages(NULL, p, gid, -1);
    pthread_mutex_unlock(&g_lock);
    free(p);
    return n;
}

/* getMessageRetractionInterval reads with (-1, -1); a value >= 0 in the first argument sets it. */
JNIEXPORT jint API(delete_1policy)(JNIEnv *env, jobject self, jlong interval, jlong policy)
{
    pthread_mutex_lock(&g_lock);
    if (interval >= 0) g_retract_interval = (long)interval;
    long r = g_retract_interval;
    pthread_mutex_unlock(&g_lock);
    return (jint)r;
}

/* ------------------------------------------------------------------ profiles */

/* Keeps the profile and answers with a copy through on_profile. */
JNIEXPORT jint API(set_1profile)(JNIEnv *env, jobject self, jobject p)
{
    jobject keep = profile_copy(env, p), echo = profile_copy(env, p);
    if (!keep || !echo) return -1;
    jlong gid = get_j(env, keep, &K_profile, "groupid");
    jobject a = get_o(env, keep, &K_profile, "address");
    char *addr = jbytes_str(env, a);
    int self_profile = (get_j(env, keep, &K_profile, "flags") & 0x10) != 0;
    jobject g = (*env)->NewGlobalRef(env, keep);
    pthread_mutex_lock(&g_lock);
    if (self_profile && addr && *addr) { free(g_self_address); g_self_address = strdup(addr); }
    int i;
    for (i = 0; i < g_nprofiles; i++)
        if (gid > 0 ? g_profiles[i].gid == gid : (g_profiles[i].gid == 0 && conv_match(addr, 0, g_profiles[i].address, 0))) break;
    if (i < g_nprofiles) {
        (*env)->DeleteGlobalRef(env, g_profiles[i].profile);
        free(g_profiles[i].address);
        g_profiles[i] = (Prof){gid, addr, g};
    } else {
        Prof *n = realloc(g_profiles, sizeof(Prof) * (g_nprofiles + 1));
        if (n) { g_profiles = n; g_profiles[g_nprofiles++] = (Prof){gid, addr, g}; }
        else { (*env)->DeleteGlobalRef(env, g); free(addr); }
    }
    pthread_mutex_unlock(&g_lock);
    Job *j = job_new(J_PROFILE);
    if (j) { j->obj = (*env)->NewGlobalRef(env, echo); job_push(j); }
    return 0;
}

/* Answers with the kept profile of user/group through on_profile; no user and group: all of them. */
JNIEXPORT jint API(read_1contact)(JNIEnv *env, jobject self, jstring user, jlong gid, jint lid, jlong mid)
{
    char *u = jstr(env, user);
    pthread_mutex_lock(&g_lock);
    int n = 0;
    jobject *found = malloc(sizeof(jobject) * (g_nprofiles + 1));
    for (int i = 0; found && i < g_nprofiles; i++) {
        Prof *p = &g_profiles[i];
        if (!(u || gid > 0) || (gid > 0 ? p->gid == gid : (p->gid == 0 && conv_match(u, 0, p->address, 0))))
            found[n++] = global_of(env, profile_copy(env, p->profile));
    }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < n; i++) {
        Job *j = job_new(J_PROFILE);
        if (j) { j->obj = found[i]; job_push(j); }
        else if (found[i]) (*env)->DeleteGlobalRef(env, found[i]);
    }
    free(found);
    free(u);
    return 0;
}

JNIEXPORT jstring API(get_1address)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    char *a = xstrdup(g_self_address);
    pthread_mutex_unlock(&g_lock);
    jstring r = jnew(env, a);
    free(a);
    return r;
}

/* ------------------------------------------------------------------ profile images */

/* The engine's image cache: each image url (a key from profile_image_url, or a server url) has an
   image file and a thumbnail file under <data path>/Profiles/. Bitmaps are scaled, encoded and
   decoded by android.graphics through JNI, on the caller's thread. Sizes per profile_image_config:
   [0] the image, [1] the thumbnail, each scaled down to fit, never up. */
static struct { int w, h; } g_img[2] = {{800, 800}, {32, 32}};

/* The file of url's image (type 0) or thumbnail (else): a readable name and the url's CRC-32.
   NULL without a url or a data path. */
static char *image_file(const char *url, int type)
{
    if (!url || !*url) return NULL;
    pthread_mutex_lock(&g_lock);
    char *dir = g_priv_path && *g_priv_path ? join(g_priv_path, "Profiles/") : NULL;
    pthread_mutex_unlock(&g_lock);
    static const char keep[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.";
    char name[41];
    size_t n = 0;
    for (const char *c = url; *c && n < sizeof name - 1; c++) name[n++] = strchr(keep, *c) ? *c : '_';
    name[n] = 0;
    char *file = dir && mkdirs(dir) == 0 ? fmt("%s%s-%08x%s.jpg", dir, name,
                                               crc32((const unsigned char *)url, strlen(url)), type ? ".tn" : "") : NULL;
    free(dir);
    return file;
}

static jobject bitmap_scaled(JNIEnv *env, jobject bitmap, int type)   /* a new local ref */
{
    pthread_mutex_lock(&g_lock);
    int maxw = g_img[type].w, maxh = g_img[type].h;
    pthread_mutex_unlock(&g_lock);
    long long w = call(env, bitmap, "getWidth", "()I").i, h = call(env, bitmap, "getHeight", "()I").i, sw = w, sh = h;
    if (w <= 0 || h <= 0) return NULL;
    if (w > maxw || h > maxh) {   /* the side that limits, the other rounded */
        if (w * maxh > h * maxw) { sw = maxw; sh = (h * maxw + w / 2) / w; }
        else { sh = maxh; sw = (w * maxh + h / 2) / h; }
    }
    return sw == w && sh == h ? (*env)->NewLocalRef(env, bitmap)
        : call_static(env, "android/graphics/Bitmap", "createScaledBitmap",
                      "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;", bitmap, (jint)(sw ? sw : 1), (jint)(sh ? sh : 1), JNI_TRUE);
}

/* Bitmap.compress(JPEG) into path; 0 on success. */
static int bitmap_write(JNIEnv *env, jobject bitmap, const char *path)
{
    jclass c = bitmap && path ? (*env)->FindClass(env, "android/graphics/Bitmap") : NULL;
    jclass cf = c ? (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat") : NULL;
    jclass cs = cf ? (*env)->FindClass(env, "java/io/FileOutputStream") : NULL;
    jfieldID jpeg = cs ? (*env)->GetStaticFieldID(env, cf, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;") : NULL;
    jmethodID compress = jpeg ? (*env)->GetMethodID(env, c, "compress",
                                                    "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z") : NULL;
    jmethodID open = compress ? (*env)->GetMethodID(env, cs, "<init>", "(Ljava/lang/String;)V") : NULL;
    jmethodID close = open ? (*env)->GetMethodID(env, cs, "close", "()V") : NULL;
    jobject out = close ? (*env)->NewObject(env, cs, open, jnew(env, path)) : NULL;
    if (!out) { clear_exception(env); return -1; }
    jboolean ok = (*env)->CallBooleanMethod(env, bitmap, compress, (*env)->GetStaticObjectField(env, cf, jpeg), (jint)90, out);
    clear_exception(env);
    (*env)->CallVoidMethod(env, out, close);
    if ((*env)->ExceptionCheck(env)) ok = JNI_FALSE;
    clear_exception(env);
    if (!ok) unlink(path);
    return ok ? 0 : -1;
}

/* BitmapFactory.decodeFile(path); NULL when there is no such file. */
static jobject bitmap_read(JNIEnv *env, const char *path)
{
    return path && access(path, R_OK) == 0 ? call_static(env, "android/graphics/BitmapFactory", "decodeFile",
                                                         "(Ljava/lang/String;)Landroid/graphics/Bitmap;", jnew(env, path)) : NULL;
}

/* The key of profile image w (its index): o 1 for the own profile, mask 1 for an image kept
   locally only (a profile we cannot publish), e.g. "profiles/user/alice/0.local". */
JNIEXPORT jstring API(profile_1image_1url)(JNIEnv *env, jobject self, jstring peer, jlong gid, jint o, jint w, jint mask)
{
    char *p = jstr(env, peer), *key;
    if (gid > 0) key = fmt("profiles/group/%lld/%d%s", (long long)gid, (int)w, mask ? ".local" : "");
    else key = fmt("profiles/%s/%s/%d%s", o ? "self" : "user", p && *p ? p : "-", (int)w, mask ? ".local" : "");
    jstring r = jnew(env, key);
    free(key);
    free(p);
    return r;
}

/* (width, height, format, expiry, which) as Profile.setImageProperties (which 0) and
   setThumbnailProperties (1) pass them; only the sizes are used, images are JPEG. */
JNIEXPORT void API(profile_1image_1config)(JNIEnv *env, jobject self, jint width, jint height, jint format, jlong expiry, jint which)
{
    if (width <= 0 || height <= 0) return;
    pthread_mutex_lock(&g_lock);
    g_img[which ? 1 : 0].w = width;
    g_img[which ? 1 : 0].h = height;
    pthread_mutex_unlock(&g_lock);
}

/* Saves the bitmap (scaled to the image size) and its thumbnail as url's files; answers with the
   url, the image's path and size, and the thumbnail bitmap. The path stays null on failure. */
JNIEXPORT jobject API(profile_1image_1save)(JNIEnv *env, jobject self, jstring url, jobject bitmap)
{
    jobject f = new_obj(env, &K_file);
    char *u = jstr(env, url), *path = image_file(u, 0), *tnpath = image_file(u, 1);
    jobject image = bitmap_scaled(env, bitmap, 0), tn = bitmap_scaled(env, bitmap, 1);
    struct stat st;
    set_o(env, f, &K_file, "url", url);
    set_o(env, f, &K_file, "bitmap", tn);
    if (bitmap_write(env, image, path) == 0 && bitmap_write(env, tn, tnpath) == 0 && stat(path, &st) == 0) {
        set_o(env, f, &K_file, "path", jnew(env, path));
        set_j(env, f, &K_file, "size", (jlong)st.st_size);
    }
    free(u); free(path); free(tnpath);
    return f;
}

/* The file of url's image (type 0) or thumbnail (type 1), where it is or would be kept. */
JNIEXPORT jstring API(profile_1image_1path)(JNIEnv *env, jobject self, jstring url, jint type)
{
    char *u = jstr(env, url), *path = image_file(u, type);
    jstring r = jnew(env, path);
    free(u); free(path);
    return r;
}

/* As profile_image_path, but null while there is no such file. */
JNIEXPORT jstring API(profile_1image_1path_1existing)(JNIEnv *env, jobject self, jstring url, jint type)
{
    char *u = jstr(env, url), *path = image_file(u, type);
    jstring r = path && access(path, F_OK) == 0 ? jnew(env, path) : NULL;
    free(u); free(path);
    return r;
}

/* 1 the thumbnail file is there, 2 the image file, 3 both (ProfileImageCache downloads below 3). */
JNIEXPORT jint API(profile_1image_1exists)(JNIEnv *env, jobject self, jstring url)
{
    char *u = jstr(env, url), *path = image_file(u, 0), *tnpath = image_file(u, 1);
    int r = (tnpath && access(tnpath, F_OK) == 0 ? 1 : 0) | (path && access(path, F_OK) == 0 ? 2 : 0);
    free(u); free(path); free(tnpath);
    return r;
}

/* url's image (type 0) or thumbnail (type 1) decoded from its file; null without one. */
JNIEXPORT jobject API(profile_1image_1get)(JNIEnv *env, jobject self, jstring url, jint type)
{
    char *u = jstr(env, url), *path = image_file(u, type);
    jobject r = bitmap_read(env, path);
    free(u); free(path);
    return r;
}

/* The bitmap scaled down to the thumbnail size (not saved). */
JNIEXPORT jobject API(profile_1image_1create_1thumbnail)(JNIEnv *env, jobject self, jobject bitmap)
{
    return bitmap_scaled(env, bitmap, 1);
}

/* The thumbnail of url's image file (as after a download), saved as url's thumbnail file. */
JNIEXPORT jobject API(profile_1image_1create_1thumbnail_1url)(JNIEnv *env, jobject self, jstring url)
{
    char *u = jstr(env, url), *path = image_file(u, 0), *tnpath = image_file(u, 1);
    jobject image = bitmap_read(env, path), tn = bitmap_scaled(env, image, 1);
    if (tn) bitmap_write(env, tn, tnpath);
    free(u); free(path); free(tnpath);
    return tn;
}

/* ------------------------------------------------------------------ calls (status only, no media) */

static struct { jlong id, start_ms, answer_ms; char *peer; } g_call;
static struct { jlong id, gid, start_ms; } g_conf;

JNIEXPORT jint API(call)(JNIEnv *env, jobject self, jstring address, jint video)
{
    char *peer = jstr(env, address);
    if (!peer || !*peer) { free(peer); return -1; }
    pthread_mutex_lock(&g_lock);
    int busy = g_call.id != 0;
    if (!busy) {
        g_call.id = ++g_next_id;
        g_call.start_ms = now_ms();
        g_call.answer_ms = 0;
        g_call.peer = peer;
        peer = xstrdup(peer);   /* g_call owns the first copy */
    }
    jlong id = g_call.id;
    pthread_mutex_unlock(&g_lock);
    if (!busy) {
        push_call(id, 0, CALL_CALLING, peer, 0);
        push_call(id, 0, CALL_RINGING, peer, 0);
    }
    free(peer);
    return busy ? -1 : 0;
}

/* answer(callid, video, flags): the active call is answered, then connected. */
JNIEXPORT jint API(answer)(JNIEnv *env, jobject self, jlong callid, jint video, jint flags)
{
    pthread_mutex_lock(&g_lock);
    int ok = g_call.id && (callid == 0 || callid == g_call.id);
    if (ok) g_call.answer_ms = now_ms();
    jlong id = g_call.id;
    char *peer = ok ? xstrdup(g_call.peer) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!ok) return -1;
    push_call(id, 0, CALL_ANSWERED, peer, 0);
    push_call(id, 0, CALL_CONNECTED, peer, 0);
    free(peer);
    return 0;
}

/* Ends the active call; duration since answer, in ms when flags & 1, else in seconds. */
JNIEXPORT jint API(hangup)(JNIEnv *env, jobject self, jlong callid, jint flags)
{
    pthread_mutex_lock(&g_lock);
    int ok = g_call.id && (callid == 0 || callid == g_call.id);
    jlong id = g_call.id, dur = ok && g_call.answer_ms ? now_ms() - g_call.answer_ms : 0;
    char *peer = ok ? g_call.peer : NULL;
    if (ok) memset(&g_call, 0, sizeof g_call);
    pthread_mutex_unlock(&g_lock);
    if (!ok) return -1;
    push_call(id, 0, CALL_ENDED, peer, (flags & 1) ? dur : dur / 1000);
    free(peer);
    return 0;
}

JNIEXPORT jstring API(get_1active_1call)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    char *p = xstrdup(g_call.peer);
    pthread_mutex_unlock(&g_lock);
    jstring r = jnew(env, p);
    free(p);
    return r;
}

JNIEXPORT jlong API(get_1call_1id)(JNIEnv *env, jobject self) { return g_call.id; }
JNIEXPORT jlong API(get_1active_1groupcall)(JNIEnv *env, jobject self) { return g_conf.gid; }

JNIEXPORT jint API(is_1call_1inprogress)(JNIEnv *env, jobject self, jlong callid, jlong gid)
{
    pthread_mutex_lock(&g_lock);
    int r = gid > 0 ? g_conf.gid == gid : (g_call.id && (callid == 0 || callid == g_call.id));
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint API(mute)(JNIEnv *env, jobject self, jint audio, jint video, jint recording)
{
    g_mute = (audio ? 1 : 0) | (video ? 2 : 0) | (recording ? 4 : 0);
    return 0;
}
JNIEXPORT jint API(mute_1status)(JNIEnv *env, jobject self) { return g_mute; }

/* Group calls answer through on_native_callback: type 15 with blobs {originKey, eoriginKey} and
   longs {callid, gid, reason, media, flags, videoresolution, start_ms, duration_ms, cbid}; type 16
   with blobs {origin, peer} and longs {callid, gid, ordoid, ordcid, flags}. Reasons use the
   call status codes. */
static void push_conf(jlong callid, jlong gid, int reason, jlong start, jlong duration)
{
    jlong v[9] = {callid, gid, reason, 0, 0, 0, start, duration, 0};
    push_native(CB_CONF_CALL, NULL, NULL, NULL, v, 9);
}

JNIEXPORT jint API(groupcall_1start)(JNIEnv *env, jobject self, jlong gid)
{
    if (gid <= 0) return -1;
    pthread_mutex_lock(&g_lock);
    int busy = g_conf.id != 0;
    if (!busy) {
        g_conf.id = ++g_next_id;
        g_conf.gid = gid;
        g_conf.start_ms = now_ms();
    }
    jlong id = g_conf.id, start = g_conf.start_ms;
    pthread_mutex_unlock(&g_lock);
    if (busy) return -1;
    push_conf(id, gid, CALL_CALLING, start, 0);
    return 0;
}

/* groupcall_call(callid, groupid, epoch, start, p2p) as Galvolia.groupcall_call passes it:
   we join (a participant with our address) and the conference is connected. */
JNIEXPORT jint API(groupcall_1call)(JNIEnv *env, jobject self, jlong callid, jlong gid, jlong epoch, jlong start, jint p2p)
{
    pthread_mutex_lock(&g_lock);
    int ok = g_conf.id && (callid == g_conf.id || gid == g_conf.gid);
    jlong id = g_conf.id, cgid = g_conf.gid, st = g_conf.start_ms;
    char *me = xstrdup(g_self_address);
    pthread_mutex_unlock(&g_lock);
    if (ok) {
        jlong v[5] = {id, cgid, 0, 0, 0};
        push_native(CB_CONF_PARTICIPANT, me, me, NULL, v, 5);
        push_conf(id, cgid, CALL_CONNECTED, st, 0);
    }
    free(me);
    return ok ? 0 : -1;
}

static jint conf_end(jlong callid, jlong gid)
{
    pthread_mutex_lock(&g_lock);
    int ok = g_conf.id && (callid == g_conf.id || gid == g_conf.gid);
    jlong id = g_conf.id, cgid = g_conf.gid, st = g_conf.start_ms;
    if (ok) memset(&g_conf, 0, sizeof g_conf);
    pthread_mutex_unlock(&g_lock);
    if (ok) push_conf(id, cgid, CALL_ENDED, st, now_ms() - st);
    return ok ? 0 : -1;
}

JNIEXPORT jint API(groupcall_1hangup)(JNIEnv *env, jobject self, jlong callid, jlong cbid) { return conf_end(callid, -1); }
JNIEXPORT jint API(groupcall_1stop)(JNIEnv *env, jobject self, jlong gid) { return conf_end(-1, gid); }

/* ------------------------------------------------------------------ HTTP */

/* http_request(handle, params[], body, bufferSize, flags, connectionTimeout, headerTimeout,
   bodyTimeout, downloadOffset, downloadEnd, uploadOffset, uploadEnd, ims, maxRedirects,
   maxRetries), as HttpDispatcher.startRequest passes them (the names in JNIAPI differ).
   Timeouts are in ms (0: 10 s connect, 30 s otherwise), ims is a ms timestamp. Returns 0 when
   the request was queued; the answer comes through on_http_status and on_http_data. */
JNIEXPORT jint API(http_1request)(JNIEnv *env, jobject self, jlong handle, jobjectArray params, jbyteArray content,
                                  jint bufsize, jlong flags, jlong ctimeout, jlong htimeout, jlong btimeout,
                                  jlong dl_offset, jlong dl_end, jlong ul_offset, jlong ul_end, jlong ims,
                                  jint max_redirects, jint max_retries)
{
    if (!params || !J.cb) return -1;
    Http *h = calloc(1, sizeof(Http));
    Job *j = job_new(J_HTTP);
    if (!h || !j) { free(h); free(j); return -1; }
    *h = (Http){handle, flags, ctimeout, htimeout, btimeout, dl_offset, dl_end, ims, bufsize, {0}, NULL, 0, content != NULL};
    jsize n = (*env)->GetArrayLength(env, params);
    for (jsize i = 0; i < n && i < HP_COUNT; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, params, i);
        h->p[i] = jstr(env, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    if (content) {
        h->body_len = (size_t)(*env)->GetArrayLength(env, content);
        h->body = malloc(h->body_len + 1);
        if (h->body) (*env)->GetByteArrayRegion(env, content, 0, (jsize)h->body_len, (jbyte *)h->body);
    }
    if (!h->p[HP_URL] || (content && !h->body)) {
        http_free(h);
        free(j);
        return -1;
    }
    j->http = h;
    job_push(j);
    return 0;
}

/* ------------------------------------------------------------------ phone numbers */

/* Numbers are parsed by libphonenumber (com.google.i18n.phonenumbers, on the test classpath),
 * called through JNI on the caller's thread, whose class loader (the SDK's) finds it. A number
 * without a prefix is read in the country set last by phone_set_countrycode,
 * phone_set_localnumber or phone_set_mcc, before that in the default Locale's country. Text that
 * is no number, or not even a possible one, answers PHONETYPE_INVALID with the text as phone. */
#define PNU "com/google/i18n/phonenumbers/PhoneNumberUtil"
#define S_PN "Lcom/google/i18n/phonenumbers/Phonenumber$PhoneNumber;"
#define S_PNF "L" PNU "$PhoneNumberFormat;"

static jobject phone_util(JNIEnv *env) { return call_static(env, PNU, "getInstance", "()L" PNU ";"); }

static void upper(char *s) { for (; s && *s; s++) if (*s >= 'a' && *s <= 'z') *s -= 'a' - 'A'; }

/* libphonenumber knows the region (an upper-case ISO code). */
static int known_country(JNIEnv *env, jobject util, const char *iso)
{
    return iso && *iso && call(env, util, "getCountryCodeForRegion", "(Ljava/lang/String;)I", jnew(env, iso)).i > 0;
}

static int set_phone_country(JNIEnv *env, jobject util, const char *iso)
{
    if (!known_country(env, util, iso) || strlen(iso) >= sizeof g_phone_country) return -1;
    pthread_mutex_lock(&g_lock);
    strcpy(g_phone_country, iso);
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* The country numbers without a prefix are read in: the one set, else the default Locale's,
   else "ZZ" (unknown: then only numbers with a prefix parse). */
static void phone_country(JNIEnv *env, jobject util, char out[8])
{
    pthread_mutex_lock(&g_lock);
    strcpy(out, g_phone_country);
    pthread_mutex_unlock(&g_lock);
    if (*out) return;
    jobject loc = call_static(env, "java/util/Locale", "getDefault", "()Ljava/util/Locale;");
    char *iso = jstr(env, call(env, loc, "getCountry", "()Ljava/lang/String;").l);
    snprintf(out, 8, "%s", known_country(env, util, iso) ? iso : "ZZ");
    free(iso);
}

/* The country's name in the default Locale's language, e.g. "Norway" for "NO". */
static jstring country_name(JNIEnv *env, const char *iso)
{
    jclass c = (*env)->FindClass(env, "java/util/Locale");
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    jobject loc = ctor ? (*env)->NewObject(env, c, ctor, jnew(env, ""), jnew(env, iso)) : NULL;
    (*env)->ExceptionClear(env);
    return call(env, loc, "getDisplayCountry", "()Ljava/lang/String;").l;
}

static jobject format_number(JNIEnv *env, jobject util, jobject num, const char *how)
{
    jclass c = (*env)->FindClass(env, PNU "$PhoneNumberFormat");
    jfieldID f = c ? (*env)->GetStaticFieldID(env, c, how, S_PNF) : NULL;
    jobject e = f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
    (*env)->ExceptionClear(env);
    return e ? call(env, util, "format", "(" S_PN S_PNF ")Ljava/lang/String;", num, e).l : NULL;
}

/* The kind of a valid number: libphonenumber's number types that have no PHONETYPE of their own
   (fixed line or mobile, shared cost, pager, UAN, voicemail, unknown) are PHONETYPE_VALID. */
static int number_kind(JNIEnv *env, jobject util, jobject num)
{
    static const struct { const char *name; int type; } kinds[] = {
        {"MOBILE", PHONETYPE_MOBILE}, {"FIXED_LINE", PHONETYPE_FIXED}, {"TOLL_FREE", PHONETYPE_TOLLFREE},
        {"PREMIUM_RATE", PHONETYPE_PREMIUM}, {"VOIP", PHONETYPE_VOIP}, {"PERSONAL_NUMBER", PHONETYPE_PRIVATE}};
    jobject t = call(env, util, "getNumberType", "(" S_PN ")L" PNU "$PhoneNumberType;", num).l;
    char *name = jstr(env, call(env, t, "name", "()Ljava/lang/String;").l);
    int type = PHONETYPE_VALID;
    for (size_t i = 0; name && i < sizeof kinds / sizeof kinds[0]; i++)
        if (!strcmp(name, kinds[i].name)) type = kinds[i].type;
    free(name);
    return type;
}

/* A PHONETYPE_COUNTRY answer for a region: its calling code (code, when not 0), name and ISO
   code; a region libphonenumber doesn't know answers PHONETYPE_INVALID. */
static jobject country_answer(JNIEnv *env, jobject util, const char *iso, int code)
{
    if ((*env)->PushLocalFrame(env, 32) < 0) return NULL;
    jobject o = new_obj(env, &K_phone);
    if (!code && iso) code = call(env, util, "getCountryCodeForRegion", "(Ljava/lang/String;)I", jnew(env, iso)).i;
    set_i(env, o, &K_phone, "type", code > 0 ? PHONETYPE_COUNTRY : PHONETYPE_INVALID);
    if (code > 0) {
        set_i(env, o, &K_phone, "code", code);
        set_o(env, o, &K_phone, "country", country_name(env, iso));
        set_o(env, o, &K_phone, "isoCode", jnew(env, iso));
    }
    return (*env)->PopLocalFrame(env, o);
}

/* The answer for text read in country: with country_only, the PHONETYPE_COUNTRY answer of the
   number's country. type gets the number's own PHONETYPE, iso (8 bytes) its country. */
static jobject number_answer(JNIEnv *env, jobject util, jstring text, const char *country, int country_only,
                             int *type, char *iso)
{
    *type = PHONETYPE_INVALID;
    *iso = 0;
    if ((*env)->PushLocalFrame(env, 32) < 0) return NULL;
    jobject num = text ? call(env, util, "parse", "(Ljava/lang/CharSequence;Ljava/lang/String;)" S_PN,
                              text, jnew(env, country)).l : NULL;
    if (num && call(env, util, "isValidNumber", "(" S_PN ")Z", num).z) *type = number_kind(env, util, num);
    else if (num && call(env, util, "isPossibleNumber", "(" S_PN ")Z", num).z) *type = PHONETYPE_MAYBE;
    jobject o = NULL;
    if (*type == PHONETYPE_INVALID) {
        o = new_obj(env, &K_phone);
        set_i(env, o, &K_phone, "type", PHONETYPE_INVALID);
        set_o(env, o, &K_phone, "phone", text);
        return (*env)->PopLocalFrame(env, o);
    }
    int code = call(env, num, "getCountryCode", "()I").i;
    jstring region = call(env, util, "getRegionCodeForNumber", "(" S_PN ")Ljava/lang/String;", num).l;
    if (!region) region = call(env, util, "getRegionCodeForCountryCode", "(I)Ljava/lang/String;", code).l;
    char *r = jstr(env, region);
    snprintf(iso, 8, "%s", r ? r : "");
    free(r);
    o = country_answer(env, util, iso, code);
    if (!country_only) {
        set_i(env, o, &K_phone, "type", *type);
        set_o(env, o, &K_phone, "phone", format_number(env, util, num, "E164"));
        set_o(env, o, &K_phone, "national", call(env, util, "getNationalSignificantNumber", "(" S_PN ")Ljava/lang/String;", num).l);
        set_o(env, o, &K_phone, "formatted", format_number(env, util, num, "INTERNATIONAL"));
    }
    return (*env)->PopLocalFrame(env, o);
}

/* 0 when libphonenumber is there. */
JNIEXPORT jlong API(phone_1init)(JNIEnv *env, jobject self) { return phone_util(env) ? 0 : -1; }

/* The country of a mobile country code, from the platform's MccTable. */
JNIEXPORT jint API(phone_1set_1mcc)(JNIEnv *env, jobject self, jint mcc)
{
    char *iso = jstr(env, call_static(env, "com/android/internal/telephony/MccTable", "countryCodeForMcc",
                                      "(I)Ljava/lang/String;", mcc));
    upper(iso);
    int rc = set_phone_country(env, phone_util(env), iso);
    free(iso);
    return rc;
}

/* iso is a country's ISO code such as "IN"; an unknown one leaves the country as it was. */
JNIEXPORT jobject API(phone_1set_1countrycode)(JNIEnv *env, jobject self, jstring iso)
{
    jobject util = phone_util(env);
    char *c = jstr(env, iso);
    upper(c);
    jobject o = country_answer(env, util, set_phone_country(env, util, c) == 0 ? c : NULL, 0);
    free(c);
    return o;
}

/* The country of the number; a null one gives the country in use. */
JNIEXPORT jobject API(phone_1get_1countrycode)(JNIEnv *env, jobject self, jstring number)
{
    jobject util = phone_util(env);
    char country[8], iso[8];
    int type;
    phone_country(env, util, country);
    if (!number || !(*env)->GetStringLength(env, number)) return country_answer(env, util, country, 0);
    return number_answer(env, util, number, country, 1, &type, iso);
}

/* The number read in the country cc (an ISO code), or the one in use when cc is null. The
   callers pass 0 as type. */
JNIEXPORT jobject API(phone_1lookup)(JNIEnv *env, jobject self, jstring address, jlong type, jstring cc)
{
    jobject util = phone_util(env);
    char country[8], iso[8], *c = jstr(env, cc);
    int kind;
    upper(c);
    if (c && *c) snprintf(country, sizeof country, "%s", c);
    else phone_country(env, util, country);
    free(c);
    return number_answer(env, util, address, country, 0, &kind, iso);
}

/* The device's own number, read in the country iso (or the one in use when null): its country
   becomes the one in use and is answered. A number of no country (e.g. +800) answers invalid. */
JNIEXPORT jobject API(phone_1set_1localnumber)(JNIEnv *env, jobject self, jstring iso, jstring number)
{
    jobject util = phone_util(env);
    char country[8], found[8], *c = jstr(env, iso);
    int type;
    upper(c);
    if (c && *c) snprintf(country, sizeof country, "%s", c);
    else phone_country(env, util, country);
    free(c);
    jobject o = number_answer(env, util, number, country, 1, &type, found);
    if (type == PHONETYPE_INVALID || set_phone_country(env, util, found) == 0) return o;
    o = new_obj(env, &K_phone);
    set_i(env, o, &K_phone, "type", PHONETYPE_INVALID);
    set_o(env, o, &K_phone, "phone", number);
    return o;
}

/* ------------------------------------------------------------------ everything else: accepted, no server behind it */

/* configuration and state reports */
JNIEXPORT jint API(set_1config)(JNIEnv *env, jobject self, jlong config, jlong value, jstring sval) { return 0; }
JNIEXPORT jint API(set_1bufferlen)(JNIEnv *env, jobject self, jint len, jint tmplen) { return 0; }
JNIEXPORT void API(set_1permissions)(JNIEnv *env, jobject self, jlong reset, jint set) {}
JNIEXPORT jint API(set_1debug)(JNIEnv *env, jobject self, jint type, jstring dir, jlong debug) { return 0; }
JNIEXPORT void API(set_1pushtoken)(JNIEnv *env, jobject self, jstring token) {}
JNIEXPORT jint API(set_1accesstoken)(JNIEnv *env, jobject self, jstring token)
{
    g_token_set = token && (*env)->GetStringLength(env, token) > 0;
    return 0;
}
JNIEXPORT void API(set_1security)(JNIEnv *env, jobject self, jint level) {}
JNIEXPORT void API(set_1loginflags)(JNIEnv *env, jobject self, jint flags) {}
JNIEXPORT void API(set_1device)(JNIEnv *env, jobject self, jint type, jint os, jstring model, jstring osver, jstring lang, jstring cver, jint sdk) {}
JNIEXPORT jint API(set_1carrier)(JNIEnv *env, jobject self, jint cid, jint mcc, jstring hos) { return 0; }
JNIEXPORT void API(set_1network)(JNIEnv *env, jobject self, jint type, jint state, jint strength, jstring hosts, jint n) {}
JNIEXPORT void API(unreachable)(JNIEnv *env, jobject self, jint code, jlong enc) {}
JNIEXPORT void API(set_1onlinestatus_1mode)(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void API(set_1onlinestatus_1target)(JNIEnv *env, jobject self, jlong target) {}
JNIEXPORT void API(set_1callprocessing)(JNIEnv *env, jobject self, jint peer, jint group) {}
JNIEXPORT void API(set_1call_1interface)(JNIEnv *env, jobject self, jint audiosinkskip, jlong cameraskip) {}
JNIEXPORT jint API(http_1cache_1config)(JNIEnv *env, jobject self, jstring path, jlong maxsize) { return 0; }
JNIEXPORT jint API(reconnect)(JNIEnv *env, jobject self, jint reset) { return 0; }
JNIEXPORT jint API(foreground)(JNIEnv *env, jobject self, jint inforeground) { return 0; }
JNIEXPORT jint API(rtc_1update)(JNIEnv *env, jobject self, jint what, jstring msg) { return 0; }

/* account and device facts */
JNIEXPORT jint API(is_1suspended)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint API(is_1emulator)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong API(get_1aid)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong API(get_1uid)(JNIEnv *env, jobject self, jstring peer) { return 0; }
JNIEXPORT jstring API(get_1appname)(JNIEnv *env, jobject self) { return jnew(env, ""); }
JNIEXPORT jstring API(get_1alert)(JNIEnv *env, jobject self, jint type) { return jnew(env, ""); }

/* presence: what was last reported of a peer (see peer_presence) */
static jlong peer_state(JNIEnv *env, jstring peer, int what, jlong gid)
{
    char *a = jstr(env, peer);
    jlong r = 0;
    pthread_mutex_lock(&g_lock);
    int i = a ? peer_find(a, 0) : -1;
    if (i >= 0) {
        Peer *p = &g_peers[i];
        r = what == 0 ? p->online : what == 1 ? p->lastseen : what == 2 ? p->typing && p->typing_gid == gid
                                                                        : p->joined && p->joined_gid == gid;
    }
    pthread_mutex_unlock(&g_lock);
    free(a);
    return r;
}
JNIEXPORT jint API(is_1online)(JNIEnv *env, jobject self, jstring peer) { return peer_state(env, peer, 0, 0); }
JNIEXPORT jlong API(get_1lastseen)(JNIEnv *env, jobject self, jstring peer) { return peer_state(env, peer, 1, 0); }
JNIEXPORT jint API(is_1joined)(JNIEnv *env, jobject self, jstring peer, jlong gid) { return peer_state(env, peer, 3, gid); }
JNIEXPORT jint API(is_1typing)(JNIEnv *env, jobject self, jstring peer, jlong gid) { return peer_state(env, peer, 2, gid); }
JNIEXPORT jint API(subscribe_1provisional)(JNIEnv *env, jobject self, jobjectArray peers, jlong gid, jint n, jint lid, jlong maxmid) { return 0; }

/* messaging extras */
JNIEXPORT jint API(send_1readreceipt)(JNIEnv *env, jobject self, jint type, jstring peer, jlong gid, jlong mid) { return 0; }
JNIEXPORT jint API(mark_1read)(JNIEnv *env, jobject self, jstring peer, jlong gid, jint flags) { return 0; }
JNIEXPORT jint API(unread)(JNIEnv *env, jobject self, jstring peer, jlong gid, jlong mid) { return 0; }
JNIEXPORT jint API(sync)(JNIEnv *env, jobject self, jlong rs, jint count) { return 0; }   /* nothing to sync: done at once */
JNIEXPORT jint API(forward_1message)(JNIEnv *env, jobject self, jobject p, jlong dest, jint copy) { return 0; }
/* GalvoliaPresence.send passes (params, presence, value, interval); the presence comes back as the
   peer's through on_activity(peeronly, gid, peer, presence, value). */
JNIEXPORT jint API(send_1activity)(JNIEnv *env, jobject self, jobject p, jlong presence, jlong value, jint interval)
{
    Job *j = p ? job_new(J_ACTIVITY) : NULL;
    if (!j) return -1;
    j->v[0] = get_j(env, p, &K_params, "groupid");
    j->a = j->v[0] <= 0;
    j->v[1] = presence;
    j->v[2] = value;
    j->s1 = jstr(env, get_o(env, p, &K_params, "peer"));
    job_push(j);
    return 0;
}
JNIEXPORT jint API(resend)(JNIEnv *env, jobject self, jlong gid) { return 0; }
JNIEXPORT jint API(cancel)(JNIEnv *env, jobject self, jint source, jlong id) { return 0; }
JNIEXPORT jlong API(is_1our_1mid)(JNIEnv *env, jobject self, jlong mid) { return 0; }
/* delete_messages(0, peer, group, before), as Galvolia.deleteMessagesByPeer calls it: the kept
   messages of that conversation (no peer and no group: of all) sent before the time in ms (0: all
   of them), so that later reads no longer hand them out. */
JNIEXPORT jint API(delete_1messages)(JNIEnv *env, jobject self, jlong what, jstring peer, jlong gid, jlong before)
{
    char *a = jstr(env, peer);
    int n = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = g_nmsgs - 1; i >= 0; i--) {
        Msg *m = &g_msgs[i];
        if ((a || gid > 0) && !conv_match(a, gid, m->peer, m->gid)) continue;
        jobject kp = get_o(env, m->bundle, &K_bundle, "params");
        jlong when = get_j(env, kp, &K_params, "when");
        if (kp) (*env)->DeleteLocalRef(env, kp);
        if (before > 0 && when >= before) continue;
        msg_remove(env, i);
        n++;
    }
    pthread_mutex_unlock(&g_lock);
    free(a);
    return n;
}
JNIEXPORT jint API(webhook)(JNIEnv *env, jobject self, jlong gid, jint enable, jstring url, jstring peer) { return 0; }
JNIEXPORT jobject API(get_1thumbnail)(JNIEnv *env, jobject self, jlong mid, jbyteArray tn, jstring url) { return NULL; }
JNIEXPORT jint API(update_1thumbnail)(JNIEnv *env, jobject self, jlong mid, jobject tn, jstring url) { return 0; }

/* file transfers: none run here; the progress a custom handler reports is passed on */
JNIEXPORT jint API(file_1transfer_1init)(JNIEnv *env, jobject self, jlong cb, jint id, jlong size, jstring url, jstring path) { return 0; }
JNIEXPORT jint API(file_1transfer_1start)(JNIEnv *env, jobject self, jlong cb, jint id, jstring url, jstring path) { return 0; }
/* Progress of a kept message's transfer (id 0) as a handler reports it: 0-99 running (mode 3),
   100 done or below 0 failed (mode 0); answered through on_message as a progress update. */
JNIEXPORT jint API(file_1transfer_1progress)(JNIEnv *env, jobject self, jlong cb, jint id, jint progress, jstring path)
{
    if (id != 0) return 0;
    pthread_mutex_lock(&g_lock);
    int i = msg_find(cb);
    if (i >= 0) {
        jobject b = g_msgs[i].bundle;
        set_i(env, b, &K_bundle, "transfer_mode", progress >= 0 && progress < 100 ? 3 : 0);
        set_i(env, b, &K_bundle, "progress", progress);
    }
    pthread_mutex_unlock(&g_lock);
    if (i < 0) return -1;
    Job *j = job_new(J_PROGRESS);
    if (j) j->v[0] = cb;
    job_push(j);
    return 0;
}
JNIEXPORT jint API(file_1transfer_1stop)(JNIEnv *env, jobject self, jlong cb, jint id) { return 0; }
JNIEXPORT jint API(file_1transfer_1count)(JNIEnv *env, jobject self) { return 0; }

/* end-to-end encryption: no ciphers; only which peers are active is kept, nothing is exported */
static int g_e2e_level;
static char **g_e2e_peers;          /* peers with a key or password */
static int g_ne2e;

static int e2e_peer(const char *peer)   /* call with g_lock held */
{
    for (int i = 0; peer && i < g_ne2e; i++)
        if (!strcasecmp(g_e2e_peers[i], peer)) return 1;
    return 0;
}

/* A key or password for a peer; while encryption is enabled the peer is reported active (1). */
static jint e2e_set_peer(JNIEnv *env, jstring peer, jstring value)
{
    char *p = jstr(env, peer);
    if (!p || !value) { free(p); return 0; }   /* no peer: own certificate or default data */
    pthread_mutex_lock(&g_lock);
    char **n = e2e_peer(p) ? NULL : realloc(g_e2e_peers, sizeof(char *) * (g_ne2e + 1));
    if (n) { g_e2e_peers = n; g_e2e_peers[g_ne2e++] = strdup(p); }
    int active = g_e2e_level > 0;
    pthread_mutex_unlock(&g_lock);
    Job *j = active ? job_new(J_E2E) : NULL;
    if (j) { j->a = 1; j->s1 = p; job_push(j); } else free(p);
    return 0;
}

static jint e2e_status(JNIEnv *env, jstring peer)
{
    char *p = jstr(env, peer);
    pthread_mutex_lock(&g_lock);
    int active = g_e2e_level > 0 && e2e_peer(p);
    pthread_mutex_unlock(&g_lock);
    free(p);
    return active;
}

JNIEXPORT jint API(set_1e2e)(JNIEnv *env, jobject self, jint enable, jint flags)
{
    pthread_mutex_lock(&g_lock);
    g_e2e_level = enable;
    pthread_mutex_unlock(&g_lock);
    return 0;
}
JNIEXPORT jint API(set_1e2e_1aad)(JNIEnv *env, jobject self, jstring peer, jstring aad) { return 0; }
JNIEXPORT jint API(set_1e2e_1key)(JNIEnv *env, jobject self, jstring peer, jstring key) { return e2e_set_peer(env, peer, key); }
JNIEXPORT jint API(set_1e2e_1export)(JNIEnv *env, jobject self, jstring path) { return -1; }
JNIEXPORT jint API(set_1e2e_1pass)(JNIEnv *env, jobject self, jstring peer, jstring pass) { return e2e_set_peer(env, peer, pass); }
JNIEXPORT jint API(set_1e2e_1reset)(JNIEnv *env, jobject self, jstring peer) { return 0; }
JNIEXPORT jint API(set_1e2e_1config)(JNIEnv *env, jobject self, jint enable, jlong aad, jlong maxl, jlong maxr, jlong otk) { return 0; }
JNIEXPORT jint API(set_1e2e_1taglen)(JNIEnv *env, jobject self, jint taglen) { return 0; }
JNIEXPORT jint API(set_1e2e_1ciphers)(JNIEnv *env, jobject self, jlong ciphers, jlong gcm) { return 0; }
JNIEXPORT jint API(is_1e2e_1active)(JNIEnv *env, jobject self, jstring peer) { return e2e_status(env, peer); }
JNIEXPORT jint API(get_1e2e_1status)(JNIEnv *env, jobject self, jstring peer) { return e2e_status(env, peer); }
JNIEXPORT jstring API(get_1e2e_1fingerprint)(JNIEnv *env, jobject self, jstring peer, jint commalen) { return NULL; }
JNIEXPORT jstring API(get_1e2e_1fingerprint_1part)(JNIEnv *env, jobject self, jstring peer, jint part) { return NULL; }
JNIEXPORT jstring API(get_1e2e_1cert_1info)(JNIEnv *env, jobject self, jstring peer, jint part) { return NULL; }

/* contacts and profile images */
JNIEXPORT jint API(add_1contacts)(JNIEnv *env, jobject self, jobjectArray list, jint sync, jint sub, jint muid, jint trunc, jint upd) { return 0; }
JNIEXPORT jint API(disable_1contact_1sync)(JNIEnv *env, jobject self, jlong mid) { return 0; }
JNIEXPORT jint API(delete_1contact)(JNIEnv *env, jobject self, jstring address, jlong gid, jint lid) { return 0; }
JNIEXPORT jint API(get_1sync_1flags)(JNIEnv *env, jobject self, jstring address) { return 0; }
JNIEXPORT jint API(auto_1sync_1contact)(JNIEnv *env, jobject self, jstring address, jint sync) { return 0; }
JNIEXPORT void API(enable_1autosync_1contact)(JNIEnv *env, jobject self, jint enable) {}
JNIEXPORT jint API(profile_1image_1failed)(JNIEnv *env, jobject self, jstring url) { return 0; }
JNIEXPORT jint API(profile_1image_1change_1url)(JNIEnv *env, jobject self, jstring peer, jstring url) { return 0; }

/* phone contact sync */
JNIEXPORT jint API(phone_1sync_1init)(JNIEnv *env, jobject self, jlong all, jlong selected, jint universal) { return 0; }
JNIEXPORT jint API(phone_1sync_1trigger)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint API(phone_1sync_1reset)(JNIEnv *env, jobject self) { return 0; }

/* groups: kept with their settings, members and pins, and answered with member records
   on_native_callback(11, {name, admin, member}, {gid, type, flags, request}); a record without a
   member ends the list. Flags as GroupEventDispatcher: 1 created, 4 removed, 8 member list, 0x40
   members joined. Settings and pins come as on_native_callback(12, -, {gid, request, part, group
   flags, member flags, admin flags, call flags, call duration}), parts as
   GalvoliaGroupProfile.setPermissions: 1 the settings, then one per pin (its number), then 0. */
typedef struct { char *addr; jlong type; } Member;
typedef struct { jlong pin, perm[4]; } Pin;   /* perm: member, admin and call flags, call duration */
typedef struct { jlong gid, flags, callflags, duration; char *name; Member *m; int nm; Pin *p; int np; } Group;
static Group *g_groups;
static int g_ngroups;

static Group *group_find(jlong gid)   /* call with g_lock held */
{
    for (int i = 0; i < g_ngroups; i++)
        if (g_groups[i].gid == gid) return &g_groups[i];
    return NULL;
}

static void push_member(const char *name, const char *member, jlong gid, jlong type, jlong flags, jlong req)
{
    pthread_mutex_lock(&g_lock);
    char *self = xstrdup(g_self_address ? g_self_address : "");
    pthread_mutex_unlock(&g_lock);
    jlong v[5] = {gid, type, flags, req, 0};
    push_native(CB_GROUP_MEMBERS, name, self, member, v, 5);
    free(self);
}

static void member_set(Group *g, const char *addr, jlong type, int remove)   /* call with g_lock held */
{
    int i = 0;
    if (!*addr) return;   /* the own user before its address is known */
    while (i < g->nm && strcasecmp(g->m[i].addr, addr)) i++;
    if (remove && i < g->nm) {
        free(g->m[i].addr);
        g->m[i] = g->m[--g->nm];
    } else if (!remove && i == g->nm) {
        Member *n = realloc(g->m, sizeof(Member) * (g->nm + 1));
        if (n) { g->m = n; g->m[g->nm++] = (Member){strdup(addr), type}; }
    }
}

/* The settings and pins of a kept group, to the listener of request req. */
static void push_settings(jlong gid, jlong req)
{
    jlong v[9][8];
    int n = 0;
    pthread_mutex_lock(&g_lock);
    Group *g = group_find(gid);
    if (g) {
        v[n][0] = gid; v[n][1] = req; v[n][2] = 1; v[n][3] = g->flags;
        v[n][4] = v[n][5] = 0; v[n][6] = g->callflags; v[n][7] = g->duration;
        n++;
        for (int i = 0; i < g->np && n < 8; i++, n++) {
            v[n][0] = gid; v[n][1] = req; v[n][2] = g->p[i].pin; v[n][3] = g->flags;
            memcpy(&v[n][4], g->p[i].perm, sizeof g->p[i].perm);
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (!n) return;
    memset(v[n], 0, sizeof v[n]);
    v[n][0] = gid; v[n][1] = req;
    for (int i = 0; i <= n; i++) push_native(CB_GROUP_EVENT, NULL, NULL, NULL, v[i], 8);
}

/* group_set(request, groupid, flags, callflags, duration, name), as Galvolia.createGroup calls it:
   groupid 0 creates a group with the own user as its owner (type 1); otherwise the settings of
   the group change (GalvoliaGroupProfile.setProperties). */
JNIEXPORT jint API(group_1set)(JNIEnv *env, jobject self, jlong req, jlong groupid, jlong flags, jlong mask, jlong expiry, jstring appdata)
{
    char *name = jstr(env, appdata);
    jlong gid = groupid > 0 ? groupid : next_id();
    pthread_mutex_lock(&g_lock);
    char *me = xstrdup(g_self_address ? g_self_address : "");
    Group *g = group_find(gid), *n = g || groupid > 0 ? NULL : realloc(g_groups, sizeof(Group) * (g_ngroups + 1));
    if (n) {
        g_groups = n;
        g = &g_groups[g_ngroups++];
        *g = (Group){gid};
        member_set(g, me, 1, 0);
    }
    if (g) {
        g->flags = flags; g->callflags = mask; g->duration = expiry;
        if (name) { free(g->name); g->name = strdup(name); }
    }
    pthread_mutex_unlock(&g_lock);
    if (groupid <= 0) {
        push_member(name ? name : "", me, gid, 1, 0x01, req);
        push_member(name ? name : "", NULL, gid, 0, 0x01 | 0x08, req);
    }
    free(me);
    free(name);
    return 0;
}

JNIEXPORT jint API(group_1set_1members)(JNIEnv *env, jobject self, jobject gi, jobjectArray members)
{
    jclass c = gi ? (*env)->GetObjectClass(env, gi) : NULL;
    jfieldID fg = c ? (*env)->GetFieldID(env, c, "gid", "J") : NULL, fr = fg ? (*env)->GetFieldID(env, c, "reqid", "J") : NULL,
             fx = fr ? (*env)->GetFieldID(env, c, "remove", "I") : NULL;
    if (!fx || !members) { (*env)->ExceptionClear(env); return -1; }
    jlong gid = (*env)->GetLongField(env, gi, fg), req = (*env)->GetLongField(env, gi, fr);
    int remove = (*env)->GetIntField(env, gi, fx);
    jlong f = remove ? 0x04 : 0x40;
    jsize n = (*env)->GetArrayLength(env, members);
    for (jsize i = 0; i < n; i++) {
        char *m = jstr(env, (*env)->GetObjectArrayElement(env, members, i));
        if (m) {
            pthread_mutex_lock(&g_lock);
            Group *g = group_find(gid);
            if (g) member_set(g, m, 0, remove);
            pthread_mutex_unlock(&g_lock);
            push_member(NULL, m, gid, 0, f, req);
        }
        free(m);
    }
    push_member(NULL, NULL, gid, 0, f, req);
    return 0;
}

/* group_get_members(request, groupid, position, max): the kept members, at most max of them. */
JNIEXPORT jint API(group_1get_1members)(JNIEnv *env, jobject self, jlong req, jlong gid, jlong flags, jint max)
{
    pthread_mutex_lock(&g_lock);
    Group *g = group_find(gid);
    int n = g ? g->nm : 0;
    if (max > 0 && n > max) n = max;
    char *name = xstrdup(g ? g->name : NULL), **addr = calloc(n + 1, sizeof(char *));
    jlong *type = calloc(n + 1, sizeof(jlong));
    for (int i = 0; i < n && addr && type; i++) { addr[i] = strdup(g->m[i].addr); type[i] = g->m[i].type; }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < n && addr && type; i++) { push_member(name, addr[i], gid, type[i], 0, req); free(addr[i]); }
    push_member(name, NULL, gid, 0, 0x08, req);
    free(addr); free(type); free(name);
    return 0;
}
/* group_get_permissions(request, groupid) */
JNIEXPORT jint API(group_1get_1permissions)(JNIEnv *env, jobject self, jlong req, jlong gid)
{
    push_settings(gid, req);
    return 0;
}
JNIEXPORT jint API(group_1delete)(JNIEnv *env, jobject self, jlong gid) { return 0; }
/* Only call 12 is kept: a group pin, as GalvoliaGroupProfile.setPin packs it ({gid, request, member
   flags, admin flags, call flags, call duration, -, pin, -, -, remove}); pin 0 adds a new one. The
   request's listener gets the settings with the pins. */
JNIEXPORT jint API(native_1function)(JNIEnv *env, jobject self, jint what, jobjectArray s, jobjectArray b, jlongArray l)
{
    jlong v[11];
    if (what != 12 || !l || (*env)->GetArrayLength(env, l) < 11) return 0;
    (*env)->GetLongArrayRegion(env, l, 0, 11, v);
    pthread_mutex_lock(&g_lock);
    Group *g = group_find(v[0]);
    int i = 0;
    while (g && i < g->np && g->p[i].pin != v[7]) i++;
    if (g && v[10] && i < g->np) g->p[i] = g->p[--g->np];
    else if (g && !v[10] && v[7] && i < g->np) memcpy(g->p[i].perm, &v[2], sizeof g->p[i].perm);
    else if (g && !v[10] && !v[7]) {
        Pin *n = realloc(g->p, sizeof(Pin) * (g->np + 1));
        uint32_t r = 0;
        getrandom(&r, sizeof r, 0);
        if (n) { g->p = n; g->p[g->np] = (Pin){100000 + r % 900000}; memcpy(g->p[g->np++].perm, &v[2], sizeof n->perm); }
    }
    pthread_mutex_unlock(&g_lock);
    if (v[1]) push_settings(v[0], v[1]);
    return 0;
}

/* calls: the parts without a status to report */
JNIEXPORT jint API(call_1ack)(JNIEnv *env, jobject self, jint video) { return 0; }
JNIEXPORT jint API(hold)(JNIEnv *env, jobject self, jint hold) { return 0; }
JNIEXPORT jint API(is_1call_1waiting)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void API(call_1info)(JNIEnv *env, jobject self, jlong peer, jint session, jint notify) {}
JNIEXPORT jint API(groupcall_1create_1participant)(JNIEnv *env, jobject self, jlong cbid, jlong muteflags) { return 0; }
/* groupcall_set_media(gid, participant, media, on): the participant is reported again (type 16)
   with the media (GALVOLIA_GROUPCALLFLAG_AUDIO 2, VIDEO 4) it now sends us; nothing else is kept. */
JNIEXPORT jint API(groupcall_1set_1media)(JNIEnv *env, jobject self, jlong gid, jlong pid, jlong media, jint on)
{
    pthread_mutex_lock(&g_lock);
    int ok = g_conf.id && gid == g_conf.gid;
    jlong id = g_conf.id;
    pthread_mutex_unlock(&g_lock);
    if (!ok) return -1;
    jlong v[5] = {id, gid, pid, 0, on ? 6 : 6 & ~media};
    push_native(CB_CONF_PARTICIPANT, NULL, NULL, NULL, v, 5);
    return 0;
}
JNIEXPORT jint API(groupcall_1sdp)(JNIEnv *env, jobject self, jlong gid, jlong cbid, jlong callid, jint what, jstring sdp, jstring cand, jint len) { return 0; }
JNIEXPORT jint API(groupcall_1mute)(JNIEnv *env, jobject self, jlong gid, jlong cbid, jint what, jint flag, jint type) { return 0; }
JNIEXPORT void API(groupcall_1fyi)(JNIEnv *env, jobject self, jlong gid, jint reason, jstring origin) {}

/* location: the last custom (source 3) and device locations are kept; no server side */
static struct { double lat, lon, acc; jlong ts; int set; } g_loc[2];   /* 0 custom, 1 device */
/* distance tracking: the metres between the successive device locations since it was started */
static struct { int on, have; double lat, lon, meters; } g_track;

static double distance_m(double lat1, double lon1, double lat2, double lon2)   /* great circle */
{
    const double rad = M_PI / 180;
    double a = pow(sin((lat2 - lat1) * rad / 2), 2) + cos(lat1 * rad) * cos(lat2 * rad) * pow(sin((lon2 - lon1) * rad / 2), 2);
    return 2 * 6371008.8 * asin(sqrt(a));
}

JNIEXPORT void API(location_1config)(JNIEnv *env, jobject self, jlong log, jlong maxpoints, jlong decimal) {}
JNIEXPORT jdouble API(location_1get_1tracked_1distance)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&g_lock);
    double m = g_track.meters;
    pthread_mutex_unlock(&g_lock);
    return m;
}
JNIEXPORT jstring API(get_1mapimage_1url)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jint pix, jstring key) { return NULL; }
JNIEXPORT void API(location_1set_1visibility)(JNIEnv *env, jobject self, jint type) {}
/* A custom location at -720/-720 resets it. */
JNIEXPORT jint API(location_1set)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble acc, jlong ts, jint provider, jlong mid)
{
    int k = provider == 3 ? 0 : 1;
    pthread_mutex_lock(&g_lock);
    g_loc[k].lat = lat; g_loc[k].lon = lon; g_loc[k].acc = acc;
    g_loc[k].ts = now_ms();
    g_loc[k].set = lat > -720 && lon > -720;
    if (k == 1 && g_track.on) {
        if (g_track.have) g_track.meters += distance_m(g_track.lat, g_track.lon, lat, lon);
        g_track.lat = lat; g_track.lon = lon; g_track.have = 1;
    }
    pthread_mutex_unlock(&g_lock);
    return 0;
}
JNIEXPORT jint API(location_1share)(JNIEnv *env, jobject self, jstring peer, jlong mid, jlong gid, jlong ts, jint type) { return 0; }
JNIEXPORT void API(location_1set_1searchable_1dist)(JNIEnv *env, jobject self, jlong distance) {}
/* type 1 starts over from 0 m, 0 stops; the total stays readable after the stop. */
JNIEXPORT void API(location_1distance_1tracking)(JNIEnv *env, jobject self, jint type, jlong meters)
{
    pthread_mutex_lock(&g_lock);
    if (type) g_track = (typeof(g_track)){1};
    else g_track.on = 0;
    pthread_mutex_unlock(&g_lock);
}
JNIEXPORT jobject API(location_1get)(JNIEnv *env, jobject self, jlong mid, jstring peer, jlong gid, jlong param, jlong ts) { return NULL; }
/* direct 1: the device location, 0: the custom one; null when none is set. */
JNIEXPORT jobject API(location_1get_1device_1location)(JNIEnv *env, jobject self, jint direct)
{
    pthread_mutex_lock(&g_lock);
    typeof(g_loc[0]) l = g_loc[direct ? 1 : 0];
    pthread_mutex_unlock(&g_lock);
    jclass c = l.set ? (*env)->FindClass(env, "com/galvolia/api/JNIAPI$JniLocation") : NULL;
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "()V") : NULL;
    jobject o = ctor ? (*env)->NewObject(env, c, ctor) : NULL;
    if (!o) { (*env)->ExceptionClear(env); return NULL; }
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, c, "lat", "D"), l.lat);
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, c, "lon", "D"), l.lon);
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, c, "accuracy", "D"), l.acc);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "ts", "J"), l.ts);
    return o;
}
JNIEXPORT jint API(location_1status)(JNIEnv *env, jobject self, jstring peer, jlong mid, jint gid) { return 0; }
/* Searches: no other user's location is kept here, so no profile is near; each search and each
   further page ends at once with the null that completes it (Galvolia.on_profile_search). */
static jint search_done(jlong id)
{
    Job *j = job_new(J_SEARCH);
    if (!j) return -1;
    j->v[0] = id;
    job_push(j);
    return 0;
}
JNIEXPORT jint API(location_1search)(JNIEnv *env, jobject self, jlong mid, jdouble lat, jdouble lon, jlong crit, jlong from, jlong upto, jint gid, jint tnmax) { return search_done(mid); }
JNIEXPORT jint API(location_1search_1more)(JNIEnv *env, jobject self, jlong mid) { return search_done(mid); }
