/*
 * Stand-in for AmneziaWG's JNI bridge (libawgbridge.so): AwgBridge's natives, handed on to the
 * engine stand-in libawg.so (awg.c).
 */
#include <jni.h>

int awgTurnOn(const char *name, int tun_fd, const char *settings);
void awgTurnOff(int handle);
const char *awgVersion(void);

JNIEXPORT jstring JNICALL Java_ru_dalmera_wgate_core_AwgBridge_nativeVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, awgVersion());
}

JNIEXPORT jint JNICALL Java_ru_dalmera_wgate_core_AwgBridge_nativeTurnOn(JNIEnv *env, jclass c,
        jstring name, jint tunFd, jstring settings) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *s = (*env)->GetStringUTFChars(env, settings, NULL);
    int h = awgTurnOn(n, tunFd, s);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, settings, s);
    return h;
}

JNIEXPORT void JNICALL Java_ru_dalmera_wgate_core_AwgBridge_nativeTurnOff(JNIEnv *env, jclass c, jint handle) {
    awgTurnOff(handle);
}
