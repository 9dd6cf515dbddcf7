/*
 * Stand-in for the "pelrilia_so" media engine library that org.pelrilia loads (no package serves it).
 * No camera, microphone or codec: devices are flags, and sessions run a small signalling exchange
 * over the PeerChannel the app hands in. Each message is "offer AV", "answer AV", "media AV" or "bye",
 * where A and V are 1 or 0 for whether the sender's audio and video are on. start() sends an offer,
 * or answers one that arrived earlier; a started session answers every offer. A session is connected
 * once it has sent or received an answer; it then tells its SessionObserver kConnected, the peer's
 * audio and video states and (if enabled) a volume of 0. Device changes send "media", and destroying
 * a connected session sends "bye" (the peer hears kDisconnected).
 * Sound clips are silence of the recorded length: PCM is raw 8 kHz 16-bit mono, WAV the same with a
 * 44-byte RIFF header, ISAC is "iSAC", the duration in ms (4 bytes big-endian) and one zero byte per
 * 30 ms frame. Playback waits out the duration on its own thread.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <pthread.h>

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

static int cam_status, cam_muted, mic_muted;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static jfieldID handle_field(JNIEnv *env, jobject obj) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "nativeWrapperHandle", "J");
}

/* ---- sessions ---- */

typedef struct session {
    struct session *next;
    jobject self, channel, pco;
    int audio, video;
    int started, connected, offer_pending, interrupted, volume_cb, paused_detect;
    int remote_a, remote_v, shown_a, shown_v;
    int refs;
} session_t;

static session_t *sessions;

/* Looks up the live session behind a wrapper's handle and takes a reference on it. */
static session_t *get_session(JNIEnv *env, jobject obj) {
    jlong h = (*env)->GetLongField(env, obj, handle_field(env, obj));
    pthread_mutex_lock(&g_lock);
    session_t *s = sessions;
    while (s && (jlong) (intptr_t) s != h) s = s->next;
    if (s) s->refs++;
    pthread_mutex_unlock(&g_lock);
    return s;
}

static void unref(JNIEnv *env, session_t *s) {
    pthread_mutex_lock(&g_lock);
    int last = --s->refs == 0;
    pthread_mutex_unlock(&g_lock);
    if (!last) return;
    (*env)->DeleteGlobalRef(env, s->self);
    (*env)->DeleteGlobalRef(env, s->channel);
    (*env)->DeleteGlobalRef(env, s->pco);
    free(s);
}

static void send_msg(JNIEnv *env, session_t *s, const char *kind) {
    char buf[32];
    if ((*env)->ExceptionCheck(env)) return;
    pthread_mutex_lock(&g_lock);
    int a = s->audio && !mic_muted && !s->interrupted, v = s->video && !cam_muted;
    pthread_mutex_unlock(&g_lock);
    if (kind[0] == 'b') snprintf(buf, sizeof buf, "%s", kind);
    else snprintf(buf, sizeof buf, "%s %d%d", kind, a, v);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->channel), "sendPeerMessage", "(Ljava/lang/String;)V");
    jstring str = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, s->channel, m, str);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, str);
}

static jobject enum_value(JNIEnv *env, const char *cls, const char *name) {
    char sig[96];
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return NULL;
    snprintf(sig, sizeof sig, "L%s;", cls);
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
}

static void observe(JNIEnv *env, session_t *s, const char *method, const char *cls, const char *value, int volume) {
    if ((*env)->ExceptionCheck(env)) return;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, s->self), "observer", "Lorg/pelrilia/SessionObserver;");
    jobject obs = (*env)->GetObjectField(env, s->self, f);
    if (!obs) return;
    if (cls) {
        char sig[96];
        snprintf(sig, sizeof sig, "(L%s;)V", cls);
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obs), method, sig);
        jobject e = enum_value(env, cls, value);
        if (m && e) (*env)->CallVoidMethod(env, obs, m, e);
    } else {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obs), method, "(I)V");
        if (m) (*env)->CallVoidMethod(env, obs, m, (jint) volume);
    }
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, obs);
}

#define MEDIA "org/pelrilia/SessionObserver$MediaState"
#define CONN "org/pelrilia/SessionObserver$ConnectionState"

/* Reports the peer's audio and video states that differ from what the observer last heard. */
static void report_media(JNIEnv *env, session_t *s) {
    pthread_mutex_lock(&g_lock);
    int a = s->remote_a != s->shown_a ? s->remote_a : -1;
    int v = s->remote_v != s->shown_v ? s->remote_v : -1;
    const char *vname = v ? "kEnabled" : s->paused_detect && s->shown_v == 1 ? "kPaused" : "kDisabled";
    s->shown_a = s->remote_a;
    s->shown_v = s->remote_v;
    pthread_mutex_unlock(&g_lock);
    if (a >= 0) observe(env, s, "onPeerAudioStateChanged", MEDIA, a ? "kEnabled" : "kDisabled", 0);
    if (v >= 0) observe(env, s, "onPeerVideoStateChanged", MEDIA, vname, 0);
}

static void report_connected(JNIEnv *env, session_t *s) {
    observe(env, s, "onConnectionStateChanged", CONN, "kConnected", 0);
    pthread_mutex_lock(&g_lock);
    s->shown_a = s->shown_v = -1;
    int vol = s->volume_cb;
    pthread_mutex_unlock(&g_lock);
    report_media(env, s);
    if (vol) observe(env, s, "onGotPeerVolume", NULL, NULL, 0);
}

/* start()/call() send an offer when none is waiting; waitForCall() only answers. */
static void begin(JNIEnv *env, jobject thiz, int offer) {
    session_t *s = get_session(env, thiz);
    if (!s) return;
    pthread_mutex_lock(&g_lock);
    int answer = s->offer_pending, fresh = answer && !s->connected;
    s->started = 1;
    s->offer_pending = 0;
    if (answer) s->connected = 1;
    pthread_mutex_unlock(&g_lock);
    if (answer || offer) send_msg(env, s, answer ? "answer" : "offer");
    if (fresh) report_connected(env, s);
    unref(env, s);
}

static session_t *create(JNIEnv *env, jobject channel, int audio, int video) {
    if (!channel) return NULL;
    jclass sc = (*env)->FindClass(env, "org/pelrilia/internal/InternalSession");
    jclass oc = (*env)->FindClass(env, "org/pelrilia/internal/InternalPeerChannelObserver");
    if (!sc || !oc) return NULL;
    jobject self = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "()V"));
    jobject pco = (*env)->NewObject(env, oc, (*env)->GetMethodID(env, oc, "<init>", "()V"));
    if (!self || !pco) return NULL;
    session_t *s = calloc(1, sizeof(session_t));
    s->self = (*env)->NewGlobalRef(env, self);
    s->pco = (*env)->NewGlobalRef(env, pco);
    s->channel = (*env)->NewGlobalRef(env, channel);
    s->audio = audio;
    s->video = video;
    s->remote_a = s->remote_v = s->shown_a = s->shown_v = -1;
    s->refs = 1;
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) s);
    (*env)->SetLongField(env, pco, handle_field(env, pco), (jlong) (intptr_t) s);
    pthread_mutex_lock(&g_lock);
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&g_lock);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, channel), "setObserver", "(Lorg/pelrilia/PeerChannel$Observer;)V");
    (*env)->CallVoidMethod(env, channel, m, pco);
    (*env)->ExceptionCheck(env);
    return s;
}

static void destroy(JNIEnv *env, session_t *s, int keep_capturing) {
    pthread_mutex_lock(&g_lock);
    session_t **p = &sessions;
    while (*p && *p != s) p = &(*p)->next;
    int live = *p != NULL, was = s->connected;
    if (live) *p = s->next;
    s->connected = 0;
    if (live && !keep_capturing && s->video) cam_status = 0;
    pthread_mutex_unlock(&g_lock);
    if (!live) return;
    (*env)->SetLongField(env, s->self, handle_field(env, s->self), 0);
    (*env)->SetLongField(env, s->pco, handle_field(env, s->pco), 0);
    if (was) send_msg(env, s, "bye");
    if (!(*env)->ExceptionCheck(env)) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->channel), "setObserver", "(Lorg/pelrilia/PeerChannel$Observer;)V");
        (*env)->CallVoidMethod(env, s->channel, m, NULL);
        (*env)->ExceptionCheck(env);
    }
    unref(env, s);
}

/* Sends the local media state to every connected peer (after a device change). */
static void broadcast_media(JNIEnv *env) {
    session_t *list[16];
    int n = 0;
    pthread_mutex_lock(&g_lock);
    for (session_t *s = sessions; s && n < 16; s = s->next)
        if (s->connected) { s->refs++; list[n++] = s; }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < n; i++) {
        send_msg(env, list[i], "media");
        unref(env, list[i]);
    }
}

JNIEXPORT jobject JNICALL Java_org_pelrilia_SessionFactory_nativeCreateVideoSession(JNIEnv *env, jclass cls, jobject channel) {
    session_t *s = create(env, channel, 1, 1);
    return s ? s->self : NULL;
}

JNIEXPORT jobject JNICALL Java_org_pelrilia_SessionFactory_nativeCreateVoiceSession(JNIEnv *env, jclass cls, jobject channel) {
    session_t *s = create(env, channel, 1, 0);
    return s ? s->self : NULL;
}

JNIEXPORT jobject JNICALL Java_org_pelrilia_SessionFactory_nativeCreateEmptySession(JNIEnv *env, jclass cls, jobject channel) {
    session_t *s = create(env, channel, 0, 0);
    return s ? s->self : NULL;
}

JNIEXPORT jobject JNICALL Java_org_pelrilia_SessionFactory_nativeCreateVideoOnlySession(JNIEnv *env, jclass cls, jobject channel) {
    session_t *s = create(env, channel, 0, 1);
    return s ? s->self : NULL;
}

JNIEXPORT void JNICALL Java_org_pelrilia_SessionFactory_nativeDestroySession(JNIEnv *env, jclass cls, jobject session, jboolean keep) {
    if (!session) return;
    session_t *s = get_session(env, session);
    if (!s) return;
    destroy(env, s, keep);
    unref(env, s);
}

JNIEXPORT void JNICALL Java_org_pelrilia_helper_NativeWrapper_nativeDispose(JNIEnv *env, jobject thiz, jlong handle) {
    session_t *s = get_session(env, thiz);
    if (!s) return;
    if ((*env)->IsSameObject(env, thiz, s->self)) destroy(env, s, 1);
    else (*env)->SetLongField(env, thiz, handle_field(env, thiz), 0);
    unref(env, s);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalPeerChannelObserver_nativeOnPeerMessageReceived(JNIEnv *env, jobject thiz, jstring message) {
    if (!message) return;
    session_t *s = get_session(env, thiz);
    if (!s) return;
    const char *str = (*env)->GetStringUTFChars(env, message, NULL);
    char kind[16] = "";
    int a = 0, v = 0, answer = 0, fresh = 0, lost = 0;
    sscanf(str, "%15s %1d%1d", kind, &a, &v);
    (*env)->ReleaseStringUTFChars(env, message, str);
    pthread_mutex_lock(&g_lock);
    if (!strcmp(kind, "bye")) {
        lost = s->connected;
        s->connected = s->offer_pending = 0;
    } else if (!strcmp(kind, "offer") || !strcmp(kind, "answer") || !strcmp(kind, "media")) {
        s->remote_a = a;
        s->remote_v = v;
        if (kind[0] == 'o' && !s->started) s->offer_pending = 1;
        else if (kind[0] != 'm' && s->started) {
            answer = kind[0] == 'o';
            fresh = !s->connected;
            s->connected = 1;
        }
    }
    int connected = s->connected;
    pthread_mutex_unlock(&g_lock);
    if (answer) send_msg(env, s, "answer");
    if (fresh) report_connected(env, s);
    else if (connected) report_media(env, s);
    if (lost) observe(env, s, "onConnectionStateChanged", CONN, "kDisconnected", 0);
    unref(env, s);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeCall(JNIEnv *env, jobject thiz) {
    begin(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeStart(JNIEnv *env, jobject thiz) {
    begin(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeWaitForCall(JNIEnv *env, jobject thiz) {
    begin(env, thiz, 0);
}

/* Either side may offer and offers cross safely, so the side flag changes nothing here. */
JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativePrepare(JNIEnv *env, jobject thiz, jboolean passive) {
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeSetRemoteVideoRenderer(JNIEnv *env, jobject thiz, jobject renderer) {
}

static void set_flag(JNIEnv *env, jobject thiz, int which, int value) {
    session_t *s = get_session(env, thiz);
    if (!s) return;
    pthread_mutex_lock(&g_lock);
    int send = which == 2 && s->connected && s->interrupted != value;
    if (which == 0) s->paused_detect = value;
    else if (which == 1) s->volume_cb = value;
    else s->interrupted = value;
    pthread_mutex_unlock(&g_lock);
    if (send) send_msg(env, s, "media");
    unref(env, s);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeEnableVideoPausedStateDetection(JNIEnv *env, jobject thiz, jboolean enabled) {
    set_flag(env, thiz, 0, enabled);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeEnableRemoteAudioVolumeCallback(JNIEnv *env, jobject thiz, jboolean enabled) {
    set_flag(env, thiz, 1, enabled);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeAudioInterrupted(JNIEnv *env, jobject thiz) {
    set_flag(env, thiz, 2, 1);
}

JNIEXPORT void JNICALL Java_org_pelrilia_internal_InternalSession_nativeAudioResumed(JNIEnv *env, jobject thiz) {
    set_flag(env, thiz, 2, 0);
}

/* ---- Pelrilia: devices are flags ---- */

JNIEXPORT jboolean JNICALL Java_org_pelrilia_Pelrilia_nativeGlobalInit(JNIEnv *env, jclass cls, jobject context) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_Pelrilia_nativeGlobalCleanup(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeSetLogLevel(JNIEnv *env, jclass cls, jint level) {
}

/* FRONT_ONLY and FRONT_PREFERRED give the front camera (1), the others the back one (2). */
JNIEXPORT jboolean JNICALL Java_org_pelrilia_Pelrilia_nativeOpenCamera(JNIEnv *env, jclass cls, jint type) {
    pthread_mutex_lock(&g_lock);
    int changed = cam_muted;
    cam_status = type == 0 || type == 2 ? 1 : 2;
    cam_muted = 0;
    pthread_mutex_unlock(&g_lock);
    if (changed) broadcast_media(env);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeCloseCamera(JNIEnv *env, jclass cls) {
    cam_status = 0;
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_Pelrilia_nativeSwitchCamera(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int ok = cam_status != 0;
    if (ok) cam_status = 3 - cam_status;
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeMuteCamera(JNIEnv *env, jclass cls) {
    int changed = !cam_muted;
    cam_muted = 1;
    if (changed) broadcast_media(env);
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_Pelrilia_nativeOpenMicrophone(JNIEnv *env, jclass cls) {
    int changed = mic_muted;
    mic_muted = 0;
    if (changed) broadcast_media(env);
    return JNI_TRUE;
}

/* A closed microphone opens again unmuted with the next session. */
JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeCloseMicrophone(JNIEnv *env, jclass cls) {
    mic_muted = 0;
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeMuteMicrophone(JNIEnv *env, jclass cls) {
    int changed = !mic_muted;
    mic_muted = 1;
    if (changed) broadcast_media(env);
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeSetCameraPreviewRenderer(JNIEnv *env, jclass cls, jobject renderer) {
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeInitializeForAndroid(JNIEnv *env, jclass cls, jobject context, jobject view) {
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeSetIceServers(JNIEnv *env, jclass cls, jobjectArray servers) {
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeUseCellularNetwork(JNIEnv *env, jclass cls, jboolean enabled) {
}

JNIEXPORT void JNICALL Java_org_pelrilia_Pelrilia_nativeSetVideoSourceConstraints(JNIEnv *env, jclass cls, jobject constraints) {
}

JNIEXPORT jint JNICALL Java_org_pelrilia_android_CameraHelper_nativeGetCameraStatus(JNIEnv *env, jclass cls) {
    return cam_status;
}

JNIEXPORT void JNICALL Java_org_pelrilia_android_VideoRendererHelper_nativeSetVideoHwAccelerationOptions(JNIEnv *env, jclass cls, jobject local, jobject remote) {
}

JNIEXPORT void JNICALL Java_org_pelrilia_android_VideoRendererHelper_nativeRenderBlackFrameTo(JNIEnv *env, jclass cls, jobject renderer) {
}

/* ---- sound clips ---- */

enum { FMT_PCM, FMT_WAV, FMT_ISAC };

static jobject rec_obs, play_obs;
static int recording, rec_format, rec_have;
static long long rec_start, rec_ms;

static uint32_t get_le(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static void put_le(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static int clip_duration(const unsigned char *b, int len, int fmt) {
    if (fmt == FMT_PCM) return len / 16;
    if (fmt == FMT_WAV) {
        if (len < 44 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4) || !get_le(b + 28)) return 0;
        uint32_t size = get_le(b + 40);
        if (size > (uint32_t) len - 44) size = len - 44;
        return (int) (size * 1000LL / get_le(b + 28));
    }
    if (len < 8 || memcmp(b, "iSAC", 4)) return 0;
    return (int) ((uint32_t) b[4] << 24 | b[5] << 16 | b[6] << 8 | b[7]);
}

static jbyteArray make_clip(JNIEnv *env, int fmt, int ms) {
    int head = fmt == FMT_WAV ? 44 : fmt == FMT_ISAC ? 8 : 0;
    int len = head + (fmt == FMT_ISAC ? ms / 30 : ms * 16);
    unsigned char *b = calloc(1, len + 1);
    if (fmt == FMT_WAV) {
        memcpy(b, "RIFF", 4); put_le(b + 4, len - 8);
        memcpy(b + 8, "WAVEfmt ", 8); put_le(b + 16, 16);
        b[20] = 1; b[22] = 1;                      /* PCM, mono */
        put_le(b + 24, 8000); put_le(b + 28, 16000);
        b[32] = 2; b[34] = 16;
        memcpy(b + 36, "data", 4); put_le(b + 40, len - 44);
    } else if (fmt == FMT_ISAC) {
        memcpy(b, "iSAC", 4);
        b[4] = ms >> 24; b[5] = ms >> 16; b[6] = ms >> 8; b[7] = ms;
    }
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (jbyte *) b);
    free(b);
    return arr;
}

static int array_duration(JNIEnv *env, jbyteArray clip, int fmt) {
    if (!clip) return 0;
    int len = (*env)->GetArrayLength(env, clip);
    jbyte *b = (*env)->GetByteArrayElements(env, clip, NULL);
    int ms = clip_duration((unsigned char *) b, len, fmt);
    (*env)->ReleaseByteArrayElements(env, clip, b, JNI_ABORT);
    return ms;
}

static void set_observer(JNIEnv *env, jobject *slot, jobject observer) {
    jobject ref = observer ? (*env)->NewGlobalRef(env, observer) : NULL;
    pthread_mutex_lock(&g_lock);
    jobject old = *slot;
    *slot = ref;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* Calls observer.method(args...) with up to three ints; sig picks the arity. */
static void notify(JNIEnv *env, jobject *slot, const char *method, const char *sig, int a, int b, int c) {
    if ((*env)->ExceptionCheck(env)) return;
    pthread_mutex_lock(&g_lock);
    jobject obs = *slot ? (*env)->NewLocalRef(env, *slot) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!obs) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obs), method, sig);
    if (m) (*env)->CallVoidMethod(env, obs, m, (jint) a, (jint) b, (jint) c);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, obs);
}

JNIEXPORT void JNICALL Java_org_pelrilia_SoundClip_nativeSetRecordingObserver(JNIEnv *env, jclass cls, jobject observer) {
    set_observer(env, &rec_obs, observer);
}

JNIEXPORT void JNICALL Java_org_pelrilia_SoundClip_nativeSetPlaybackObserver(JNIEnv *env, jclass cls, jobject observer) {
    set_observer(env, &play_obs, observer);
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_SoundClip_nativeStartRecording(JNIEnv *env, jclass cls, jint format) {
    if (format < FMT_PCM || format > FMT_ISAC) return JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    recording = 1;
    rec_format = format;
    rec_start = now_ms();
    pthread_mutex_unlock(&g_lock);
    notify(env, &rec_obs, "onRecordingStarted", "()V", 0, 0, 0);
    notify(env, &rec_obs, "onGotRecordingVolume", "(I)V", 0, 0, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_pelrilia_SoundClip_nativeStopRecording(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int was = recording;
    if (was) {
        rec_ms = now_ms() - rec_start;
        rec_have = 1;
        recording = 0;
    }
    pthread_mutex_unlock(&g_lock);
    if (was) notify(env, &rec_obs, "onRecordingEnded", "()V", 0, 0, 0);
}

JNIEXPORT jbyteArray JNICALL Java_org_pelrilia_SoundClip_nativeGetRecordedSoundClip(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int have = recording || rec_have, fmt = rec_format;
    long long ms = recording ? now_ms() - rec_start : rec_ms;
    pthread_mutex_unlock(&g_lock);
    return have ? make_clip(env, fmt, (int) ms) : NULL;
}

JNIEXPORT jint JNICALL Java_org_pelrilia_SoundClip_nativeGetSoundClipDuration(JNIEnv *env, jclass cls, jbyteArray clip, jint format) {
    return array_duration(env, clip, format);
}

JNIEXPORT jbyteArray JNICALL Java_org_pelrilia_SoundClip_nativeConvert(JNIEnv *env, jclass cls, jbyteArray clip, jint in, jint out) {
    if (!clip || out < FMT_PCM || out > FMT_ISAC) return NULL;
    return make_clip(env, out, array_duration(env, clip, in));
}

typedef struct play {
    struct play *next;
    int id, ms, pos, paused, stop;
} play_t;

static play_t *plays;

static play_t *find_play(int id) {
    play_t *p = plays;
    while (p && (p->id != id || p->stop)) p = p->next;
    return p;
}

static void clear(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* Waits out the clip in steps of up to 100 ms, reporting progress; pause holds the clock. */
static void *play_thread(void *arg) {
    play_t *p = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    notify(env, &play_obs, "onPlaybackStarted", "(I)V", p->id, 0, 0);
    clear(env);
    pthread_mutex_lock(&g_lock);
    while (!p->stop && p->pos < p->ms) {
        if (p->paused) { pthread_cond_wait(&g_cond, &g_lock); continue; }
        long long t0 = now_ms(), end = t0 + (p->ms - p->pos < 100 ? p->ms - p->pos : 100);
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        long long wake = ts.tv_sec * 1000LL + ts.tv_nsec / 1000000 + (end - t0);
        ts.tv_sec = wake / 1000;
        ts.tv_nsec = (wake % 1000) * 1000000;
        pthread_cond_timedwait(&g_cond, &g_lock, &ts);
        p->pos += (int) (now_ms() - t0);
        if (p->pos > p->ms) p->pos = p->ms;
        int pos = p->pos;
        pthread_mutex_unlock(&g_lock);
        notify(env, &play_obs, "onPlaybackProgressUpdated", "(III)V", p->id, pos, p->ms);
        clear(env);
        pthread_mutex_lock(&g_lock);
    }
    play_t **q = &plays;
    while (*q != p) q = &(*q)->next;
    *q = p->next;
    pthread_mutex_unlock(&g_lock);
    notify(env, &play_obs, "onPlaybackEnded", "(I)V", p->id, 0, 0);
    clear(env);
    free(p);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_SoundClip_nativePlaySoundClip(JNIEnv *env, jclass cls, jbyteArray clip, jint format, jint id) {
    int ms = array_duration(env, clip, format);
    if (ms <= 0) return JNI_FALSE;
    if (!g_vm) (*env)->GetJavaVM(env, &g_vm);
    play_t *p = calloc(1, sizeof(play_t));
    p->id = id;
    p->ms = ms;
    pthread_mutex_lock(&g_lock);
    play_t *old = find_play(id);
    if (old) old->stop = 1;
    p->next = plays;
    plays = p;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    pthread_t t;
    if (pthread_create(&t, NULL, play_thread, p) == 0) {
        pthread_detach(t);
        return JNI_TRUE;
    }
    pthread_mutex_lock(&g_lock);
    plays = p->next;
    pthread_mutex_unlock(&g_lock);
    free(p);
    return JNI_FALSE;
}

/* what: 0 stop, 1 pause, 2 resume. */
static jboolean control(JNIEnv *env, int id, int what) {
    pthread_mutex_lock(&g_lock);
    play_t *p = find_play(id);
    int ok = p && (what == 0 || p->paused == (what == 2));
    if (ok && what == 0) p->stop = 1;
    else if (ok) p->paused = what == 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    if (ok && what) notify(env, &play_obs, what == 1 ? "onPlaybackPaused" : "onPlaybackResumed", "(I)V", id, 0, 0);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_SoundClip_nativeStopPlayingSoundClip(JNIEnv *env, jclass cls, jint id) {
    return control(env, id, 0);
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_SoundClip_nativePausePlayingSoundClip(JNIEnv *env, jclass cls, jint id) {
    return control(env, id, 1);
}

JNIEXPORT jboolean JNICALL Java_org_pelrilia_SoundClip_nativeResumePlayingSoundClip(JNIEnv *env, jclass cls, jint id) {
    return control(env, id, 2);
}
