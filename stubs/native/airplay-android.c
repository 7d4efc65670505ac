// Stand-in for the AirPlay engine libairplay-android.so: gives each AirPlayServer a native instance whose engine is stubs/java AirPlayEngine.
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define ENGINE "com/evrebex/tv/airplay/engine/AirPlayEngine"
#define DESCRIPTOR "Lcom/evrebex/tv/airplay/beans/AirPlayDeviceDescriptor;"

typedef struct {
    jobject engine; /* global reference to the AirPlayEngine */
} airplay_server;

static jfieldID f_instance;
static jmethodID m_getDescriptor, m_getPublisher, m_getFactory, m_getFlag;
static jclass c_engine;
static jmethodID m_new, m_start, m_stop, m_release, m_announce, m_keyFrame, m_close, m_closeAll;

static airplay_server *server_of(JNIEnv *env, jobject thiz) {
    return (airplay_server *) (intptr_t) (*env)->GetLongField(env, thiz, f_instance);
}

JNIEXPORT void JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeInit(JNIEnv *env, jclass clazz) {
    f_instance = (*env)->GetFieldID(env, clazz, "instance", "J");
    m_getDescriptor = (*env)->GetMethodID(env, clazz, "getAirPlayDeviceDescriptor", "()" DESCRIPTOR);
    m_getPublisher = (*env)->GetMethodID(env, clazz, "getPublisher", "()Lcom/evrebex/tv/airplay/IAirPlayServicePublisher;");
    m_getFactory = (*env)->GetMethodID(env, clazz, "getServiceFactory", "()Lcom/evrebex/tv/airplay/services/IAirPlayServiceFactory;");
    jclass modifier = (*env)->FindClass(env, "com/evrebex/tv/airplay/FeatureModifier");
    m_getFlag = (*env)->GetMethodID(env, modifier, "getFlag", "()J");
    jclass engine = (*env)->FindClass(env, ENGINE);
    c_engine = (*env)->NewGlobalRef(env, engine);
    m_new = (*env)->GetMethodID(env, engine, "<init>", "(" DESCRIPTOR
            "Lcom/evrebex/tv/airplay/services/IAirPlayServiceFactory;Lcom/evrebex/tv/airplay/IAirPlayServicePublisher;IJ)V");
    m_start = (*env)->GetMethodID(env, engine, "start", "()Z");
    m_stop = (*env)->GetMethodID(env, engine, "stop", "()V");
    m_release = (*env)->GetMethodID(env, engine, "release", "()V");
    m_announce = (*env)->GetMethodID(env, engine, "announce", "(" DESCRIPTOR ")Z");
    m_keyFrame = (*env)->GetMethodID(env, engine, "requestKeyFrame", "(Ljava/lang/String;)V");
    m_close = (*env)->GetMethodID(env, engine, "closeConnection", "(Ljava/lang/String;)V");
    m_closeAll = (*env)->GetMethodID(env, engine, "closeAll", "()V");
}

JNIEXPORT void JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeNewAirPlayServer(JNIEnv *env, jobject thiz, jint limit, jobject modifier) {
    jobject descriptor = (*env)->CallObjectMethod(env, thiz, m_getDescriptor);
    jobject publisher = (*env)->CallObjectMethod(env, thiz, m_getPublisher);
    jobject factory = (*env)->CallObjectMethod(env, thiz, m_getFactory);
    jlong flag = modifier != NULL ? (*env)->CallLongMethod(env, modifier, m_getFlag) : 0;
    if (descriptor == NULL || publisher == NULL || factory == NULL || limit <= 0) {
        return; /* instance stays 0: AirPlayServer.create refuses the server */
    }
    jobject engine = (*env)->NewObject(env, c_engine, m_new, descriptor, factory, publisher, limit, flag);
    if (engine == NULL) {
        return;
    }
    airplay_server *server = malloc(sizeof(airplay_server));
    server->engine = (*env)->NewGlobalRef(env, engine);
    (*env)->SetLongField(env, thiz, f_instance, (jlong) (intptr_t) server);
}

JNIEXPORT void JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeReleaseAirPlayServer(JNIEnv *env, jobject thiz) {
    airplay_server *server = server_of(env, thiz);
    if (server == NULL) return;
    (*env)->CallVoidMethod(env, server->engine, m_release);
    (*env)->DeleteGlobalRef(env, server->engine);
    free(server);
    (*env)->SetLongField(env, thiz, f_instance, 0);
}

JNIEXPORT jboolean JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeStartAirPlayServer(JNIEnv *env, jobject thiz) {
    airplay_server *server = server_of(env, thiz);
    if (server == NULL) return JNI_FALSE;
    return (*env)->CallBooleanMethod(env, server->engine, m_start);
}

JNIEXPORT void JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeStopAirPlayServer(JNIEnv *env, jobject thiz) {
    airplay_server *server = server_of(env, thiz);
    if (server == NULL) return;
    (*env)->CallVoidMethod(env, server->engine, m_stop);
}

JNIEXPORT jboolean JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeReAnnounceServices(JNIEnv *env, jobject thiz) {
    airplay_server *server = server_of(env, thiz);
    if (server == NULL) return JNI_FALSE;
    jobject descriptor = (*env)->CallObjectMethod(env, thiz, m_getDescriptor);
    return (*env)->CallBooleanMethod(env, server->engine, m_announce, descriptor);
}

JNIEXPORT void JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_requestKeyFrame(JNIEnv *env, jobject thiz, jstring id) {
    airplay_server *server = server_of(env, thiz);
    if (server == NULL) return;
    (*env)->CallVoidMethod(env, server->engine, m_keyFrame, id);
}

JNIEXPORT void JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeCloseConnection(JNIEnv *env, jobject thiz, jstring id) {
    airplay_server *server = server_of(env, thiz);
    if (server == NULL) return;
    (*env)->CallVoidMethod(env, server->engine, m_close, id);
}

JNIEXPORT void JNICALL
Java_com_evrebex_tv_airplay_AirPlayServer_nativeCloseAllConnection(JNIEnv *env, jobject thiz) {
    airplay_server *server = server_of(env, thiz);
    if (server == NULL) return;
    (*env)->CallVoidMethod(env, server->engine, m_closeAll);
}
