/* Stand-in for the native "fdkaacdecoder" library (FDK AAC) behind com.renvivex.libaac.Decoder: hands each call to AacStream under stubs/java. */
#include <jni.h>

#define STREAM_CLASS "com/renvivex/libaac/AacStream"

static jclass stream_class(JNIEnv *env) {
    return (*env)->FindClass(env, STREAM_CLASS);
}

JNIEXPORT jint JNICALL
Java_com_renvivex_libaac_Decoder_initDecoder(JNIEnv *env, jobject self, jint tt) {
    jclass cls = stream_class(env);
    jmethodID open = (*env)->GetStaticMethodID(env, cls, "open", "(I)I");
    return (*env)->CallStaticIntMethod(env, cls, open, tt);
}

JNIEXPORT jint JNICALL
Java_com_renvivex_libaac_Decoder_decode(JNIEnv *env, jobject self, jint handle, jbyteArray input,
                                        jint size, jbyteArray output) {
    jclass cls = stream_class(env);
    jmethodID decode = (*env)->GetStaticMethodID(env, cls, "decode", "(I[BI[B)I");
    return (*env)->CallStaticIntMethod(env, cls, decode, handle, input, size, output);
}

JNIEXPORT void JNICALL
Java_com_renvivex_libaac_Decoder_releaseDecoder(JNIEnv *env, jobject self, jint handle) {
    jclass cls = stream_class(env);
    jmethodID close = (*env)->GetStaticMethodID(env, cls, "close", "(I)V");
    (*env)->CallStaticVoidMethod(env, cls, close, handle);
}
