/*
 * Stand-in for the "androidjni" native library that com.x.dauglas.jni.AFPushClient loads (no package
 * serves it). A small working push client: it connects to the first reachable push server of the
 * list, says who it is with one frame "uaid\ndeviceId", then receives frames (4-byte big-endian
 * length + a Thrift-binary Msg) and hands each to receivePushMessage(byte[], int) of the object
 * given to nativeCreate. After a dropped connection it reconnects and calls onReconnected().
 * YUV2RGB converts I420 planes to RGBA bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>

typedef struct {
    int fd;
    int count;
    char **hosts;
    int *ports;
    char *hello;
    int hello_len;
    int was_connected;
    jobject target;
} client_t;

static void free_servers(client_t *c) {
    for (int i = 0; i < c->count; i++) free(c->hosts[i]);
    free(c->hosts);
    free(c->ports);
    c->hosts = NULL; c->ports = NULL; c->count = 0;
}

static void set_servers(JNIEnv *env, client_t *c, jobjectArray addrs, jintArray ports) {
    free_servers(c);
    int n = addrs ? (*env)->GetArrayLength(env, addrs) : 0;
    c->hosts = calloc(n > 0 ? n : 1, sizeof(char *));
    c->ports = calloc(n > 0 ? n : 1, sizeof(int));
    if (n > 0) (*env)->GetIntArrayRegion(env, ports, 0, n, c->ports);
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, addrs, i);
        const char *str = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
        c->hosts[i] = strdup(str);
        if (s) (*env)->ReleaseStringUTFChars(env, s, str);
    }
    c->count = n;
}

static int write_all(int fd, const void *buf, int len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t w = send(fd, p, len, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        p += w; len -= w;
    }
    return 0;
}

static int read_all(int fd, void *buf, int len) {
    char *p = buf;
    while (len > 0) {
        ssize_t r = recv(fd, p, len, 0);
        if (r <= 0) return -1;
        p += r; len -= r;
    }
    return 0;
}

static int connect_one(const char *host, int port) {
    char service[16];
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) { close(fd); fd = -1; }
    freeaddrinfo(res);
    return fd;
}

static int try_connect(client_t *c) {
    for (int i = 0; i < c->count && c->fd < 0; i++) {
        int fd = connect_one(c->hosts[i], c->ports[i]);
        if (fd < 0) continue;
        uint32_t len = htonl(c->hello_len);
        if (write_all(fd, &len, 4) || write_all(fd, c->hello, c->hello_len)) { close(fd); continue; }
        c->fd = fd;
    }
    return c->fd;
}

JNIEXPORT void JNICALL Java_com_x_dauglas_jni_AFPushClient_nativeCreate(JNIEnv *env, jobject thiz,
        jobject target, jstring uaid, jstring deviceId, jobjectArray addrs, jintArray ports) {
    client_t *c = calloc(1, sizeof(client_t));
    c->fd = -1;
    c->target = (*env)->NewGlobalRef(env, target);
    const char *u = uaid ? (*env)->GetStringUTFChars(env, uaid, NULL) : "";
    const char *d = deviceId ? (*env)->GetStringUTFChars(env, deviceId, NULL) : "";
    c->hello_len = (int) (strlen(u) + 1 + strlen(d));
    c->hello = malloc(c->hello_len + 1);
    snprintf(c->hello, c->hello_len + 1, "%s\n%s", u, d);
    if (uaid) (*env)->ReleaseStringUTFChars(env, uaid, u);
    if (deviceId) (*env)->ReleaseStringUTFChars(env, deviceId, d);
    set_servers(env, c, addrs, ports);
    if (try_connect(c) >= 0) c->was_connected = 1;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "nativeClient", "J"), (jlong) (intptr_t) c);
}

/* One bounded round: (re)connect if needed, wait up to a second for a frame and deliver it. */
JNIEXPORT void JNICALL Java_com_x_dauglas_jni_AFPushClient_nativeRun(JNIEnv *env, jobject thiz, jlong handle) {
    client_t *c = (client_t *) (intptr_t) handle;
    if (!c) { usleep(200000); return; }
    jclass cls = (*env)->GetObjectClass(env, c->target);
    if (c->fd < 0) {
        if (try_connect(c) < 0) { usleep(500000); return; }
        if (c->was_connected) {
            jmethodID m = (*env)->GetMethodID(env, cls, "onReconnected", "()V");
            if (m) (*env)->CallVoidMethod(env, c->target, m);
        }
        c->was_connected = 1;
    }
    struct pollfd p = { c->fd, POLLIN, 0 };
    if (poll(&p, 1, 1000) <= 0) return;
    uint32_t len;
    if (read_all(c->fd, &len, 4)) { close(c->fd); c->fd = -1; return; }
    len = ntohl(len);
    if (len > (64u << 20)) { close(c->fd); c->fd = -1; return; }
    char *buf = malloc(len ? len : 1);
    if (read_all(c->fd, buf, (int) len)) { free(buf); close(c->fd); c->fd = -1; return; }
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (jbyte *) buf);
    free(buf);
    jmethodID m = (*env)->GetMethodID(env, cls, "receivePushMessage", "([BI)V");
    if (m) (*env)->CallVoidMethod(env, c->target, m, arr, (jint) len);
    (*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT void JNICALL Java_com_x_dauglas_jni_AFPushClient_nativeUpdatePushServer(JNIEnv *env, jobject thiz,
        jlong handle, jobjectArray addrs, jintArray ports) {
    client_t *c = (client_t *) (intptr_t) handle;
    if (c) set_servers(env, c, addrs, ports);
}

JNIEXPORT void JNICALL Java_com_x_dauglas_jni_AFPushClient_nativeDispose(JNIEnv *env, jobject thiz, jlong handle) {
    client_t *c = (client_t *) (intptr_t) handle;
    if (!c) return;
    if (c->fd >= 0) close(c->fd);
    free_servers(c);
    free(c->hello);
    (*env)->DeleteGlobalRef(env, c->target);
    free(c);
}

static unsigned char clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) v; }

JNIEXPORT jbyteArray JNICALL Java_com_x_dauglas_jni_AFPushClient_YUV2RGB(JNIEnv *env, jclass cls,
        jbyteArray y, jbyteArray u, jbyteArray v, jint width, jint height) {
    jbyte *py = (*env)->GetByteArrayElements(env, y, NULL);
    jbyte *pu = (*env)->GetByteArrayElements(env, u, NULL);
    jbyte *pv = (*env)->GetByteArrayElements(env, v, NULL);
    int n = width * height, cw = (width + 1) / 2;
    unsigned char *out = malloc((size_t) n * 4 + 1);
    for (int r = 0; r < height; r++) {
        for (int col = 0; col < width; col++) {
            int Y = (unsigned char) py[r * width + col] - 16;
            int U = (unsigned char) pu[(r / 2) * cw + col / 2] - 128;
            int V = (unsigned char) pv[(r / 2) * cw + col / 2] - 128;
            unsigned char *o = out + 4 * (r * width + col);
            o[0] = clamp((298 * Y + 409 * V + 128) >> 8);
            o[1] = clamp((298 * Y - 100 * U - 208 * V + 128) >> 8);
            o[2] = clamp((298 * Y + 516 * U + 128) >> 8);
            o[3] = 255;
        }
    }
    (*env)->ReleaseByteArrayElements(env, y, py, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, u, pu, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, v, pv, JNI_ABORT);
    jbyteArray arr = (*env)->NewByteArray(env, n * 4);
    (*env)->SetByteArrayRegion(env, arr, 0, n * 4, (jbyte *) out);
    free(out);
    return arr;
}
