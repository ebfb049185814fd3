/*
 * Stand-in for the native part of com.jalvolix.videoplayer.VideoPlayer (GL rendering, not rebuilt
 * here). The real library makes a video texture and a framebuffer on the destination texture and
 * copies each decoded frame into it; with no GL context on the host this hands out ids, and a copy
 * does nothing.
 */
#include <jni.h>

static jint next_id = 1;

JNIEXPORT jint JNICALL Java_com_jalvolix_videoplayer_VideoPlayer_initFBO(JNIEnv *env, jobject obj, jint destTexId) {
    return next_id++;
}

JNIEXPORT jint JNICALL Java_com_jalvolix_videoplayer_VideoPlayer_initVideoTexture(JNIEnv *env, jobject obj) {
    return next_id++;
}

JNIEXPORT void JNICALL Java_com_jalvolix_videoplayer_VideoPlayer_copyTexture(JNIEnv *env, jobject obj, jint fbo,
        jint videoTextureId, jint videoWidth, jint videoHeight) {
}
