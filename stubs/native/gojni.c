/*
 * Stand-in for the Go library's native side (gomobile's libgojni.so) behind dramevik.Dramevik.
 * The joiner listens for SOCKS5 on the given port and connects directly (the WebRTC relay itself
 * can't be had here); tun2socks does the one part that can be had: it reaches the SOCKS5 server
 * it is handed and keeps the tun descriptor until it is stopped.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "socks5.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int joiner_fd = -1;
static pthread_t joiner_thread;
static jlong joiner_socks, joiner_ws;
static int tun_fd = -1;

static void log_line(JNIEnv *env, jobject cb, const char *line) {
    jclass cls = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, cb, m, (*env)->NewStringUTF(env, line));
}

static void throw_io(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

JNIEXPORT void JNICALL Java_dramevik_Dramevik__1init(JNIEnv *env, jclass c) {}

static void stop_joiner(void) {
    if (joiner_fd < 0) return;
    shutdown(joiner_fd, SHUT_RDWR);
    close(joiner_fd);
    pthread_join(joiner_thread, NULL);
    joiner_fd = -1;
    joiner_socks = joiner_ws = 0;
}

JNIEXPORT void JNICALL Java_dramevik_Dramevik_startJoiner(JNIEnv *env, jclass c, jlong socksPort,
        jlong wsPort, jstring relayHost, jstring network, jstring key, jobject cb) {
    const char *host = (*env)->GetStringUTFChars(env, relayHost, NULL);
    const char *net = (*env)->GetStringUTFChars(env, network, NULL);
    const char *link = (*env)->GetStringUTFChars(env, key, NULL);
    char line[320];
    line[0] = 0;
    if (socksPort <= 0 || socksPort > 65535) snprintf(line, sizeof line, "STATUS:ERROR:bad socks port %lld", (long long)socksPort);
    else if (!*host) snprintf(line, sizeof line, "STATUS:ERROR:no relay host");
    else if (strcmp(net, "telemost-headless-joiner") != 0) snprintf(line, sizeof line, "STATUS:ERROR:unsupported mode %.200s", net);
    else if (strncmp(link, "https://", 8) != 0 || !link[8]) snprintf(line, sizeof line, "STATUS:ERROR:bad join link");
    (*env)->ReleaseStringUTFChars(env, relayHost, host);
    (*env)->ReleaseStringUTFChars(env, network, net);
    (*env)->ReleaseStringUTFChars(env, key, link);
    if (line[0]) { log_line(env, cb, line); return; }

    pthread_mutex_lock(&lock);
    stop_joiner();
    int fd = socks5_listen((int)socksPort);
    if (fd < 0) {
        snprintf(line, sizeof line, "STATUS:ERROR:listen 127.0.0.1:%lld: %s", (long long)socksPort, strerror(errno));
    } else if (pthread_create(&joiner_thread, NULL, socks5_accept_loop, (void *)(intptr_t)fd) != 0) {
        close(fd);
        snprintf(line, sizeof line, "STATUS:ERROR:no thread");
    } else {
        joiner_fd = fd;
        joiner_socks = socksPort;
        joiner_ws = wsPort;
        snprintf(line, sizeof line, "STATUS:TUNNEL_CONNECTED");
    }
    pthread_mutex_unlock(&lock);
    log_line(env, cb, line);
}

JNIEXPORT void JNICALL Java_dramevik_Dramevik_stopJoiner(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    stop_joiner();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_dramevik_Dramevik_activeSocksPort(JNIEnv *env, jclass c) { return joiner_socks; }

JNIEXPORT jlong JNICALL Java_dramevik_Dramevik_activeWsPort(JNIEnv *env, jclass c) { return joiner_ws; }

JNIEXPORT void JNICALL Java_dramevik_Dramevik_startTun2Socks(JNIEnv *env, jclass c, jlong tunFd,
        jlong socksPort, jlong wsPort, jstring dnsServer, jstring vpnDNS) {
    char msg[128];
    int s = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in a = {0};
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)socksPort);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    unsigned char r[2];
    /* SOCKS5 greeting with "no authentication"; the server must choose it */
    int ok = s >= 0 && connect(s, (struct sockaddr *)&a, sizeof a) == 0 && write(s, "\x05\x01\x00", 3) == 3
        && read(s, r, 2) == 2 && r[0] == 5 && r[1] == 0;
    if (s >= 0) close(s);
    if (!ok) {
        snprintf(msg, sizeof msg, "tun2socks: no SOCKS5 server on 127.0.0.1:%lld", (long long)socksPort);
        throw_io(env, msg);
        return;
    }
    pthread_mutex_lock(&lock);
    if (tun_fd >= 0) close(tun_fd);
    tun_fd = (int)tunFd;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_dramevik_Dramevik_stopTun2Socks(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    if (tun_fd >= 0) close(tun_fd);
    tun_fd = -1;
    pthread_mutex_unlock(&lock);
}
