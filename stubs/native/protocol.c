/* Stand-in for the native "protocol" library of SWSTProtocolSdk: frames messages to and from bytes. */
/*
 * Frame (big-endian): int32 bodyLength, byte version, byte commandType, byte commandId, byte 0,
 * int32 sequence, int64 timestamp, then bodyLength bytes of UTF-8 JSON holding the fields the
 * message class adds to Message (done by the Java class ProtocolBody under stubs/java).
 * A (type, id) pair names the message class; an unknown pair gives a plain Message.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define HEADER_LENGTH 20
#define PKG "com/renvivex/easiair/protocol/"
#define MESSAGE_CLASS PKG "Message"

struct entry {
    int type;
    int id;
    const char *cls;
};

static const struct entry TABLE[] = {
    {1, 1, PKG "connect/ConnectRequest"},
    {1, 5, PKG "connect/FullScreenMessage"},
    {1, 15, PKG "connect/BaseGranted"},
    {1, 101, PKG "connect/ConnectResponse"},
    {1, 105, PKG "connect/FullScreenMessage"},
    {1, 106, PKG "connect/WindowCount"},
    {1, 109, PKG "connect/ActiveState"},
    {1, 110, PKG "connect/LockState"},
    {1, 112, PKG "connect/GrantedRequest"},
    {1, 114, PKG "connect/ReportRequest"},
    {3, 1, PKG "remotecontrol/RemoteControlRequest"},
    {3, 21, PKG "remotecontrol/UdpPoint"},
    {3, 22, PKG "remotecontrol/UdpPoint"},
    {3, 23, PKG "remotecontrol/UdpPoint"},
    {3, 24, PKG "remotecontrol/UdpPoint"},
    {3, 25, PKG "remotecontrol/UdpPoint"},
    {3, 26, PKG "remotecontrol/UdpPoint"},
    {3, 27, PKG "remotecontrol/UdpPoint"},
    {3, 28, PKG "remotecontrol/UdpPoint"},
    {3, 29, PKG "remotecontrol/UdpPoint"},
    {3, 101, PKG "remotecontrol/RemoteControlResponse"},
    {3, 102, PKG "CloseBaseResponse"},
    {4, 101, PKG "remotedesktop/RemoteDesktopResponse"},
    {4, 103, PKG "CloseBaseResponse"},
    {5, 1, PKG "airplay/BonjourRequest"},
    {5, 5, PKG "BaseResponse"},
    {5, 101, PKG "airplay/BonjourResponse"},
    {5, 104, PKG "airplay/AirplayState"},
    {6, 2, PKG "screen/ScreenShareRequest"},
    {6, 4, PKG "screen/ScreenShareWindowDirection"},
    {6, 6, PKG "screen/TouchPassBack"},
    {6, 7, PKG "screen/FullScreenRequest"},
    {6, 9, PKG "screen/PptStatusMessage"},
    {6, 102, PKG "screen/ScreenShareResponse"},
    {6, 103, PKG "CloseBaseResponse"},
    {6, 105, PKG "WindowSize"},
    {6, 106, PKG "BaseResponse"},
    {6, 110, PKG "screen/PptOperateMessage"},
    {7, 2, PKG "screen/ScreenShareRequest"},
    {7, 4, PKG "screen/ScreenShareWindowDirection"},
    {7, 6, PKG "screen/TouchPassBack"},
    {7, 7, PKG "screen/FullScreenRequest"},
    {7, 9, PKG "screen/PptStatusMessage"},
    {7, 102, PKG "screen/ScreenShareResponse"},
    {7, 103, PKG "CloseBaseResponse"},
    {7, 105, PKG "WindowSize"},
    {7, 106, PKG "BaseResponse"},
    {7, 110, PKG "screen/PptOperateMessage"},
    {8, 1, PKG "media/MediaTransformRequest"},
    {8, 3, PKG "media/MediaProgress"},
    {8, 4, PKG "media/MediaVolumn"},
    {8, 101, PKG "BaseResponse"},
    {8, 102, PKG "media/MediaPlayTime"},
    {8, 103, PKG "BaseResponse"},
    {8, 104, PKG "BaseResponse"},
    {8, 106, PKG "BaseResponse"},
    {8, 107, PKG "BaseResponse"},
    {8, 109, PKG "media/MediaIdentify"},
    {8, 112, PKG "media/MediaIdentify"},
    {8, 113, PKG "CloseBaseResponse"},
    {9, 1, PKG "image/ImageShowRequest"},
    {9, 4, PKG "image/ImageScaleBase"},
    {9, 5, PKG "image/ImageRotateBase"},
    {9, 101, PKG "BaseResponse"},
    {9, 102, PKG "CloseBaseResponse"},
    {9, 103, PKG "image/ImageLoadResponse"},
    {9, 104, PKG "image/ImageScaleBase"},
    {9, 105, PKG "image/ImageRotateBase"},
    {10, 1, PKG "screen/ScreenShareRequest"},
    {10, 3, PKG "webrtc/Sdp"},
    {10, 4, PKG "webrtc/Candidate"},
    {10, 101, PKG "BaseResponse"},
    {10, 102, PKG "CloseBaseResponse"},
    {10, 103, PKG "webrtc/Sdp"},
    {10, 104, PKG "webrtc/Candidate"},
    {10, 105, PKG "WindowSize"},
    {11, 1, PKG "file/FileUploadRequest"},
    {11, 101, PKG "BaseResponse"},
    {11, 103, PKG "BaseResponse"},
};

static const char *class_for(int type, int id) {
    size_t i;
    for (i = 0; i < sizeof(TABLE) / sizeof(TABLE[0]); i++) {
        if (TABLE[i].type == type && TABLE[i].id == id) {
            return TABLE[i].cls;
        }
    }
    return MESSAGE_CLASS;
}

/* Hands a line to SWSTProtocolSdk.printLog (levels below 3 reach the app log). */
static void print_log(JNIEnv *env, int level, const char *text) {
    jclass sdk = (*env)->FindClass(env, PKG "SWSTProtocolSdk");
    if (sdk == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, sdk, "printLog", "(ILjava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, sdk, m, (jint) level, s);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, sdk);
}

static uint32_t get32(const uint8_t *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void put32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t) (v >> 24);
    p[1] = (uint8_t) (v >> 16);
    p[2] = (uint8_t) (v >> 8);
    p[3] = (uint8_t) v;
}

/* Builds the message of one frame, or returns NULL (logged) when its body does not parse. */
static jobject parse_frame(JNIEnv *env, jclass message_class, jclass body_class, const uint8_t *frame,
                           uint32_t body_length) {
    int type = frame[5], id = frame[6];
    int64_t timestamp = ((int64_t) get32(frame + 12) << 32) | get32(frame + 16);
    jclass cls = (*env)->FindClass(env, class_for(type, id));
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        cls = (*env)->FindClass(env, MESSAGE_CLASS);
    }
    jobject message = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    if (message == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, message_class, "setVersion", "(B)V"),
                           (jbyte) frame[4]);
    (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, message_class, "buildBaseMessage", "(BBI)V"),
                           (jbyte) type, (jbyte) id, (jint) get32(frame + 8));
    (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, message_class, "setTimestamp", "(J)V"),
                           (jlong) timestamp);
    if (body_length > 0) {
        jbyteArray body = (*env)->NewByteArray(env, (jsize) body_length);
        (*env)->SetByteArrayRegion(env, body, 0, (jsize) body_length, (const jbyte *) (frame + HEADER_LENGTH));
        (*env)->CallStaticVoidMethod(env, body_class,
                                     (*env)->GetStaticMethodID(env, body_class, "read", "(L" MESSAGE_CLASS ";[B)V"),
                                     message, body);
        (*env)->DeleteLocalRef(env, body);
        if ((*env)->ExceptionCheck(env)) {
            char line[96];
            (*env)->ExceptionClear(env);
            snprintf(line, sizeof(line), "bufferToFrame: body of %d/%d does not parse, frame dropped", type, id);
            print_log(env, 1, line);
            (*env)->DeleteLocalRef(env, message);
            return NULL;
        }
    }
    return message;
}

JNIEXPORT jobjectArray JNICALL
Java_com_renvivex_easiair_protocol_SWSTProtocolSdk_bufferToFrame(JNIEnv *env, jclass clazz, jstring session,
                                                                jbyteArray buffer) {
    (void) clazz;
    (void) session;
    if (buffer == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, buffer);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    const uint8_t *data = (const uint8_t *) bytes;
    jclass message_class = (*env)->FindClass(env, MESSAGE_CLASS);
    jclass body_class = (*env)->FindClass(env, PKG "ProtocolBody");
    jobject found[256];
    int count = 0;
    jsize offset = 0;
    /* Frames follow one another (several may arrive in one datagram). */
    while (length - offset >= HEADER_LENGTH && count < 256) {
        uint32_t body_length = get32(data + offset);
        if (body_length > (uint32_t) (length - offset - HEADER_LENGTH)) {
            print_log(env, 1, "bufferToFrame: frame longer than the buffer, rest dropped");
            break;
        }
        jobject message = parse_frame(env, message_class, body_class, data + offset, body_length);
        if (message != NULL) {
            found[count++] = message;
        }
        offset += HEADER_LENGTH + (jsize) body_length;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    jobjectArray result = NULL;
    if (count > 0) {
        int i;
        result = (*env)->NewObjectArray(env, count, message_class, NULL);
        for (i = 0; i < count; i++) {
            (*env)->SetObjectArrayElement(env, result, i, found[i]);
            (*env)->DeleteLocalRef(env, found[i]);
        }
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renvivex_easiair_protocol_SWSTProtocolSdk_frameToBuffer(JNIEnv *env, jclass clazz, jobject message) {
    (void) clazz;
    if (message == NULL) {
        return NULL;
    }
    jclass message_class = (*env)->FindClass(env, MESSAGE_CLASS);
    jclass body_class = (*env)->FindClass(env, PKG "ProtocolBody");
    jbyteArray body = (jbyteArray) (*env)->CallStaticObjectMethod(env, body_class,
            (*env)->GetStaticMethodID(env, body_class, "write", "(L" MESSAGE_CLASS ";)[B"), message);
    if ((*env)->ExceptionCheck(env)) {
        return NULL; /* the Java exception goes on to the caller */
    }
    jsize body_length = (*env)->GetArrayLength(env, body);
    uint8_t header[HEADER_LENGTH];
    int64_t timestamp = (*env)->CallLongMethod(env, message,
            (*env)->GetMethodID(env, message_class, "getTimestamp", "()J"));
    put32(header, (uint32_t) body_length);
    header[4] = (uint8_t) (*env)->CallByteMethod(env, message,
            (*env)->GetMethodID(env, message_class, "getVersion", "()B"));
    header[5] = (uint8_t) (*env)->CallByteMethod(env, message,
            (*env)->GetMethodID(env, message_class, "getCommandType", "()B"));
    header[6] = (uint8_t) (*env)->CallByteMethod(env, message,
            (*env)->GetMethodID(env, message_class, "getCommandId", "()B"));
    header[7] = 0;
    put32(header + 8, (uint32_t) (*env)->CallIntMethod(env, message,
            (*env)->GetMethodID(env, message_class, "getSequence", "()I")));
    put32(header + 12, (uint32_t) ((uint64_t) timestamp >> 32));
    put32(header + 16, (uint32_t) timestamp);
    jbyteArray frame = (*env)->NewByteArray(env, HEADER_LENGTH + body_length);
    (*env)->SetByteArrayRegion(env, frame, 0, HEADER_LENGTH, (const jbyte *) header);
    jbyte *body_bytes = (*env)->GetByteArrayElements(env, body, NULL);
    (*env)->SetByteArrayRegion(env, frame, HEADER_LENGTH, body_length, body_bytes);
    (*env)->ReleaseByteArrayElements(env, body, body_bytes, JNI_ABORT);
    return frame;
}

/* Frames carry no state between calls, so a session has nothing to release. */
JNIEXPORT void JNICALL
Java_com_renvivex_easiair_protocol_SWSTProtocolSdk_release(JNIEnv *env, jclass clazz, jstring session) {
    (void) env;
    (void) clazz;
    (void) session;
}
