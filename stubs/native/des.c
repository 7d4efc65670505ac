/* Stand-in for the native "des" library (RegisterUtil.encrypt / decrypt): hands the DES work on to DesCipher in stubs/java. */
#include <jni.h>

static jclass des_class(JNIEnv *env) {
    return (*env)->FindClass(env, "com/renvivex/activatelib/util/DesCipher");
}

JNIEXPORT jbyteArray JNICALL Java_com_renvivex_activatelib_util_RegisterUtil_encrypt(
        JNIEnv *env, jclass clazz, jstring password, jbyteArray msg, jint length) {
    jclass c = des_class(env);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "encrypt", "(Ljava/lang/String;[BI)[B");
    if (m == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, password, msg, length);
}

JNIEXPORT jbyteArray JNICALL Java_com_renvivex_activatelib_util_RegisterUtil_decrypt(
        JNIEnv *env, jclass clazz, jstring password, jstring content) {
    jclass c = des_class(env);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "decrypt", "(Ljava/lang/String;Ljava/lang/String;)[B");
    if (m == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, password, content);
}
