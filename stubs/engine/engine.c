/*
 * Stand-in for the native engine (video processing, server and GL renderer), which is not
 * rebuilt here. It takes each JNI call that the Java shell makes and appends one line, the
 * call's name and its arguments (a byte array as its length), to the file named by the
 * environment variable ENGINE_CALLS when that is set. The server counts as started from
 * nativeOnStart until nativeOnStop; a touch or key asks for one rendering.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t callsLock = PTHREAD_MUTEX_INITIALIZER;
static int serverStarted = 0;
static int renderingRequested = 0;

static void call(const char *format, ...)
{
    const char *path = getenv("ENGINE_CALLS");
    if (path == NULL || *path == '\0')
        return;

    va_list args;
    pthread_mutex_lock(&callsLock);
    FILE *file = fopen(path, "a");
    if (file != NULL)
    {
        va_start(args, format);
        vfprintf(file, format, args);
        va_end(args);
        fputc('\n', file);
        fclose(file);
    }
    pthread_mutex_unlock(&callsLock);
}

static void callWithStrings(JNIEnv *env, const char *name, jstring first, jstring second, const char *rest)
{
    const char *firstText = first != NULL ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *secondText = second != NULL ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    call("%s %s%s%s%s", name, firstText != NULL ? firstText : "null",
         second != NULL ? " " : "", secondText != NULL ? secondText : "", rest);
    if (firstText != NULL)
        (*env)->ReleaseStringUTFChars(env, first, firstText);
    if (secondText != NULL)
        (*env)->ReleaseStringUTFChars(env, second, secondText);
}

static jint arrayLength(JNIEnv *env, jbyteArray array)
{
    return array != NULL ? (*env)->GetArrayLength(env, array) : 0;
}

#define XEOMA(method) JNICALL Java_com_zenlalin_xeoma_XeomaMain_##method
#define NO_ARGUMENTS(class, method) \
    JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_##class##_##method(JNIEnv *env, jobject self) { call(#method); }
#define ONE_STRING(class, method) \
    JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_##class##_##method(JNIEnv *env, jobject self, jstring value) \
    { callWithStrings(env, #method, value, NULL, ""); }

/* XeomaMain */
JNIEXPORT void XEOMA(nativeOnCreate)(JNIEnv *env, jobject self, jint startParameter, jdouble scale, jstring deviceInfo)
{
    char name[64];
    snprintf(name, sizeof name, "nativeOnCreate %d %g", startParameter, scale);
    callWithStrings(env, name, deviceInfo, NULL, "");
}

JNIEXPORT void XEOMA(nativeOnStart)(JNIEnv *env, jobject self)
{
    serverStarted = 1;
    call("nativeOnStart");
}

JNIEXPORT void XEOMA(nativeOnStop)(JNIEnv *env, jobject self)
{
    serverStarted = 0;
    call("nativeOnStop");
}

JNIEXPORT jboolean XEOMA(nativeIsServerStarted)(JNIEnv *env, jobject self)
{
    call("nativeIsServerStarted");
    return serverStarted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean XEOMA(nativeIsRenderingRequested)(JNIEnv *env, jobject self)
{
    call("nativeIsRenderingRequested");
    return __sync_lock_test_and_set(&renderingRequested, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void XEOMA(nativeProcessPreviewFrame)(JNIEnv *env, jobject self, jbyteArray frame, jint width, jint height, jint rotation)
{
    call("nativeProcessPreviewFrame %d %d %d %d", arrayLength(env, frame), width, height, rotation);
}

JNIEXPORT void XEOMA(nativeInitOEMResources)(JNIEnv *env, jobject self, jbyteArray resources)
{
    call("nativeInitOEMResources %d", arrayLength(env, resources));
}

JNIEXPORT void XEOMA(nativeSetCloudMessagingNotificationToken)(JNIEnv *env, jobject self, jstring token, jint system)
{
    char rest[16];
    snprintf(rest, sizeof rest, " %d", system);
    callWithStrings(env, "nativeSetCloudMessagingNotificationToken", token, NULL, rest);
}

JNIEXPORT void XEOMA(nativeAddCloudMessagingNotificationData)(JNIEnv *env, jobject self, jstring key, jstring value)
{
    callWithStrings(env, "nativeAddCloudMessagingNotificationData", key, value, "");
}

JNIEXPORT void XEOMA(nativeSetLowMemory)(JNIEnv *env, jobject self, jboolean isLowMemory)
{
    call("nativeSetLowMemory %s", isLowMemory ? "true" : "false");
}

NO_ARGUMENTS(XeomaMain, nativeOnReStart)
NO_ARGUMENTS(XeomaMain, nativeOnIdle)
NO_ARGUMENTS(XeomaMain, nativeProcessCameraRequests)
NO_ARGUMENTS(XeomaMain, nativeProcessUpdateRequest)
NO_ARGUMENTS(XeomaMain, nativeProcessSMS)
NO_ARGUMENTS(XeomaMain, nativeCheckKeyboardVisibility)
NO_ARGUMENTS(XeomaMain, nativeSetNewCloudMessagingNotification)
NO_ARGUMENTS(XeomaMain, nativeClearCloudMessagingNotificationData)
ONE_STRING(XeomaMain, nativeInitLogger)
ONE_STRING(XeomaMain, nativeSendLanguage)
ONE_STRING(XeomaMain, nativeSetCurrentTimeZoneID)

/* PathsManager */
ONE_STRING(PathsManager, nativeSetInternalStorageDirPath)
ONE_STRING(PathsManager, nativeSetExternalStorageDirPath)
ONE_STRING(PathsManager, nativeSetCacheDirPath)
ONE_STRING(PathsManager, nativeSetPictureDirPath)
ONE_STRING(PathsManager, nativeSetVideoDirPath)
ONE_STRING(PathsManager, nativeSetDocumentDirPath)

/* AudioRecordProcessor */
JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_AudioRecordProcessor_nativeSendAudioBuffer(JNIEnv *env, jobject self, jbyteArray data, jint valid)
{
    call("nativeSendAudioBuffer %d %d", arrayLength(env, data), valid);
}

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_AudioRecordProcessor_nativeSendSoundInfoParameters(JNIEnv *env, jobject self, jint sampleRate, jint channels, jint bytesPerSample)
{
    call("nativeSendSoundInfoParameters %d %d %d", sampleRate, channels, bytesPerSample);
}

/* CustomGLSurfaceView and KeyEventListener: input asks for a rendering */
JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_CustomGLSurfaceView_nativeOnMouseEvent(JNIEnv *env, jobject self, jint action, jint button, jint x, jint y)
{
    call("nativeOnMouseEvent %d %d %d %d", action, button, x, y);
    renderingRequested = 1;
}

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_CustomGLSurfaceView_nativeOnIMEShow(JNIEnv *env, jobject self, jint height)
{
    call("nativeOnIMEShow %d", height);
}

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_KeyEventListener_nativeOnKey(JNIEnv *env, jobject self, jint keyCode, jboolean special)
{
    call("nativeOnKey %d %s", keyCode, special ? "true" : "false");
    renderingRequested = 1;
}

/* CustomRenderer */
NO_ARGUMENTS(CustomRenderer, nativeOnSurfaceCreated)
NO_ARGUMENTS(CustomRenderer, nativeOnDrawFrame)

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_CustomRenderer_nativeOnSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height)
{
    call("nativeOnSurfaceChanged %d %d", width, height);
}

/* XeomaFirebaseMessagingService */
JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_XeomaFirebaseMessagingService_nativeSetCloudMessagingNotificationToken(JNIEnv *env, jobject self, jstring token, jint type)
{
    Java_com_zenlalin_xeoma_XeomaMain_nativeSetCloudMessagingNotificationToken(env, self, token, type);
}
