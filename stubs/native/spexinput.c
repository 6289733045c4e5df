/*
 * Stand-in for libspexinput, the native pad bridge: SDL's virtual pad device. It keeps whether the
 * pad is attached and logs every button, axis, hat and hint call that reaches it.
 */
#include "jnilog.h"

#define TAG "spexinput"

static jboolean attached = JNI_FALSE;

JNIEXPORT jboolean JNICALL Java_com_valvizo_marvelcosmic_TouchOverlay_nativeAttach(JNIEnv *env, jclass cls) {
    attached = JNI_TRUE;
    jni_log(env, TAG, "attach");
    return attached;
}

JNIEXPORT jboolean JNICALL Java_com_valvizo_marvelcosmic_TouchOverlay_nativeIsAttached(JNIEnv *env, jclass cls) {
    return attached;
}

JNIEXPORT void JNICALL Java_com_valvizo_marvelcosmic_TouchOverlay_nativeButton(JNIEnv *env, jclass cls, jint button, jboolean pressed) {
    jni_log(env, TAG, "button %d %s", button, pressed ? "down" : "up");
}

JNIEXPORT void JNICALL Java_com_valvizo_marvelcosmic_TouchOverlay_nativeAxis(JNIEnv *env, jclass cls, jint axis, jint value) {
    jni_log(env, TAG, "axis %d %d", axis, value);
}

JNIEXPORT void JNICALL Java_com_valvizo_marvelcosmic_TouchOverlay_nativeHat(JNIEnv *env, jclass cls, jint bits) {
    jni_log(env, TAG, "hat %d", bits);
}

JNIEXPORT void JNICALL Java_com_valvizo_marvelcosmic_TouchOverlay_nativeSetHints(JNIEnv *env, jclass cls) {
    jni_log(env, TAG, "hints set");
}
