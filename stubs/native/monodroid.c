/*
 * Stand-in for the Mono runtime (libmonodroid), which runs the game and is not in this repository.
 * It implements the natives the runtime registers for SpexApplication and logs what reaches them.
 */
#include "jnilog.h"

JNIEXPORT void JNICALL Java_com_valvizo_marvelcosmic_SpexApplication_n_1onCreate(JNIEnv *env, jobject app) {
    jni_log(env, "monodroid", "application created");
}

JNIEXPORT void JNICALL Java_com_valvizo_marvelcosmic_SpexApplication_n_1StartGame(JNIEnv *env, jobject app, jobject activity) {
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, type), "getName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, type, getName);
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    jni_log(env, "monodroid", "game started for %s", text);
    (*env)->ReleaseStringUTFChars(env, name, text);
}
