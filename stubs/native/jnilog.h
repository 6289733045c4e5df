/* Shared by the native stand-ins: writes a line to android.util.Log so a run (and a test) can read it. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void jni_log(JNIEnv *env, const char *tag, const char *fmt, ...) {
    char text[256];
    va_list args;
    va_start(args, fmt);
    vsnprintf(text, sizeof text, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, text));
}
