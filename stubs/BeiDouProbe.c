/* Stand-in for the receiver maker's BeiDouProbe library. */
#include <jni.h>

static unsigned char frame[3 + 255];
static int length;

JNIEXPORT void JNICALL Java_com_lanlanix_device_bdp_BDPJni_parse(JNIEnv *env, jclass cls, jbyteArray data) {
    jmethodID onFrame = (*env)->GetStaticMethodID(env, cls, "onFrame", "(I[B)V");
    jsize count = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (jsize i = 0; i < count; i++) {
        if (length > 0 || (unsigned char) bytes[i] == 0xAA) {
            frame[length++] = (unsigned char) bytes[i];
        }
        if (length >= 3 && length == 3 + frame[2]) {
            jbyteArray payload = (*env)->NewByteArray(env, frame[2]);
            (*env)->SetByteArrayRegion(env, payload, 0, frame[2], (jbyte *) frame + 3);
            (*env)->CallStaticVoidMethod(env, cls, onFrame, frame[1], payload);
            (*env)->DeleteLocalRef(env, payload);
            length = 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
