/*
 * Stand-in for libmxvideo, the maker's native video engine, which is not rebuilt here. It holds
 * only the natives that the Java side calls, keeps each provider's state under its handle, works
 * out its answers from what the Java side hands it and calls back into the Java side as the
 * engine does. It reaches no video server (a server's answer is a message posted through
 * MXJniUtils), encodes nothing and draws nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MAX_PROVIDERS 8
#define MAX_ROSTERS 64
#define MAX_VIEWS 32
#define TEXT_LEN 256

/* the status numbers of IMXAVConfig.kAVSessionStatus* */
enum { STATUS_NONE, STATUS_JOINING, STATUS_JOINED, STATUS_LEAVING, STATUS_LEFT };
/* what a server's answer completes, posted through MXJniUtils */
enum { MSG_JOINED = 1, MSG_LEFT = 2 };
/* codes of the first commit's error list */
#define ERR_NETWORK_PROXY_PASSWD 13
#define ERR_VIDEO_NO_DEVICE 301
/* android.graphics.ImageFormat.NV21 */
#define FORMAT_NV21 17

typedef struct {
    char id[TEXT_LEN];
    int acState, vcState;
} Roster;

typedef struct {
    char rosterId[TEXT_LEN];
    jobject parent, view;
} RequestedView;

typedef struct {
    int handle; /* 0 while the slot is free */
    jobject provider, context, tracer;
    int status;
    char meetId[TEXT_LEN], ownRosterId[TEXT_LEN], activeSpeaker[TEXT_LEN];
    Roster rosters[MAX_ROSTERS];
    int rosterCount;
    RequestedView views[MAX_VIEWS];
    int viewCount;
    jobject capDevice; /* the MXVideoRawCapDevice, while capture runs */
    int capCameraId, cameraId;
    int myVideoStarted, myVideoPaused;
    int capWidth, capHeight, lastWidth, lastHeight, lastRotation;
} Provider;

static Provider gProviders[MAX_PROVIDERS];
static int gLastHandle;
static jlong gLastRenderObject;
static jobject gJniUtils;

static Provider *findProvider(int handle) {
    for (int i = 0; handle != 0 && i < MAX_PROVIDERS; i++) {
        if (gProviders[i].handle == handle) {
            return &gProviders[i];
        }
    }
    return NULL;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m;
}

#define CALL_VOID(env, obj, name, sig, ...) \
    (*env)->CallVoidMethod(env, obj, method(env, obj, name, sig), ##__VA_ARGS__)

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static void copyString(JNIEnv *env, jstring s, char *out) {
    out[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, TEXT_LEN, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

static void stringField(JNIEnv *env, jobject obj, const char *name, char *out) {
    jstring s = (*env)->GetObjectField(env, obj, field(env, obj, name, "Ljava/lang/String;"));
    copyString(env, s, out);
    (*env)->DeleteLocalRef(env, s);
}

static int intField(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static int boolField(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetBooleanField(env, obj, field(env, obj, name, "Z"));
}

/* the code (getValue) of an IMXAVConfig enum constant, -1 for null */
static int enumValue(JNIEnv *env, jobject value) {
    return value == NULL ? -1 : (*env)->CallIntMethod(env, value, method(env, value, "getValue", "()I"));
}

static void serverLog(JNIEnv *env, Provider *p, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jstring s = (*env)->NewStringUTF(env, line);
    CALL_VOID(env, p->tracer, "onServerLog", "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static void notifyStatus(JNIEnv *env, Provider *p, int status) {
    CALL_VOID(env, p->provider, "onAVStatusNotification", "(IZ)V", status, JNI_FALSE);
}

/* the provider's callbacks that take a roster id last: sig lists the arguments before it */
static void notifyRoster(JNIEnv *env, Provider *p, const char *name, const char *sig, const char *id, ...) {
    char fullSig[64];
    snprintf(fullSig, sizeof fullSig, "(%sLjava/lang/String;)V", sig);
    jmethodID m = method(env, p->provider, name, fullSig);
    jvalue args[3];
    int n = 0;
    va_list list;
    va_start(list, id);
    for (const char *c = sig; *c; c++) {
        if (*c == 'Z') {
            args[n++].z = (jboolean) va_arg(list, int);
        } else {
            args[n++].i = va_arg(list, int);
        }
    }
    va_end(list);
    args[n].l = (*env)->NewStringUTF(env, id);
    (*env)->CallVoidMethodA(env, p->provider, m, args);
    (*env)->DeleteLocalRef(env, args[n].l);
}

static void notifySelfVideo(JNIEnv *env, Provider *p, int enabled) {
    CALL_VOID(env, p->provider, "onAVVideoSelfVideoEnabled", "(Z)V", enabled ? JNI_TRUE : JNI_FALSE);
}

static void postMessage(JNIEnv *env, Provider *p, int msg) {
    CALL_VOID(env, gJniUtils, "postMessage", "(JJJJ)V", (jlong) p->handle, (jlong) msg, (jlong) 0, (jlong) 0);
}

static Roster *findRoster(Provider *p, const char *id) {
    for (int i = 0; id[0] && i < p->rosterCount; i++) {
        if (strcmp(p->rosters[i].id, id) == 0) {
            return &p->rosters[i];
        }
    }
    return NULL;
}

static void dropView(JNIEnv *env, Provider *p, int i) {
    RequestedView *v = &p->views[i];
    CALL_VOID(env, v->view, "DeRegisterNativeObject", "()V");
    CALL_VOID(env, v->parent, "removeView", "(Landroid/view/View;)V", v->view);
    (*env)->DeleteGlobalRef(env, v->view);
    (*env)->DeleteGlobalRef(env, v->parent);
    *v = p->views[--p->viewCount];
}

/* every requested view of that roster, or of all rosters for NULL */
static void dropViews(JNIEnv *env, Provider *p, const char *rosterId) {
    for (int i = p->viewCount - 1; i >= 0; i--) {
        if (rosterId == NULL || strcmp(p->views[i].rosterId, rosterId) == 0) {
            dropView(env, p, i);
        }
    }
}

static void endCapture(JNIEnv *env, Provider *p) {
    if (p->capDevice != NULL) {
        CALL_VOID(env, p->capDevice, "uninit", "()V");
        (*env)->DeleteGlobalRef(env, p->capDevice);
        p->capDevice = NULL;
    }
}

/* capture on cameraId, through one MXVideoRawCapDevice that runs under the provider's handle */
static int startCapture(JNIEnv *env, Provider *p, int cameraId) {
    if (p->capDevice != NULL && p->capCameraId == cameraId) {
        return 1;
    }
    endCapture(env, p);
    jclass cls = (*env)->FindClass(env, "com/belrazo/mxvideo/capture/MXVideoRawCapDevice");
    jobject device = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(ILandroid/content/Context;I)V"),
                                       cameraId, p->context, p->handle);
    jboolean started = JNI_FALSE;
    if (!(*env)->ExceptionCheck(env)) {
        CALL_VOID(env, device, "setFormat", "(IIII)V", FORMAT_NV21, 640, 360, 24);
    }
    if (!(*env)->ExceptionCheck(env)) {
        started = (*env)->CallBooleanMethod(env, device, method(env, device, "startCapture", "()Z"));
    }
    if ((*env)->ExceptionCheck(env)) {
        /* a camera that can't be opened counts as capture not started */
        (*env)->ExceptionDescribe(env);
        started = JNI_FALSE;
    }
    if (!started) {
        if (device != NULL) {
            CALL_VOID(env, device, "uninit", "()V");
        }
        return 0;
    }
    p->capDevice = (*env)->NewGlobalRef(env, device);
    p->capCameraId = cameraId;
    p->lastWidth = p->lastHeight = 0;
    return 1;
}

static int stopMyVideo(JNIEnv *env, Provider *p) {
    if (!p->myVideoStarted) {
        return 0;
    }
    endCapture(env, p);
    p->myVideoStarted = p->myVideoPaused = 0;
    notifySelfVideo(env, p, 0);
    return 1;
}

/* com.belrazo.mxvideo.MXAVProvider */

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_MXAVProvider_CreateNativeAVProvider(
        JNIEnv *env, jobject thiz, jobject context, jstring packageName, jobject tracer) {
    Provider *p = NULL;
    for (int i = 0; p == NULL && i < MAX_PROVIDERS; i++) {
        if (gProviders[i].handle == 0) {
            p = &gProviders[i];
        }
    }
    if (p == NULL) {
        return 0;
    }
    if (gJniUtils == NULL) {
        jclass cls = (*env)->FindClass(env, "com/belrazo/mxvideo/MXJniUtils");
        jobject utils = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        gJniUtils = (*env)->NewGlobalRef(env, utils);
    }
    memset(p, 0, sizeof *p);
    p->handle = ++gLastHandle;
    p->provider = (*env)->NewGlobalRef(env, thiz);
    p->context = (*env)->NewGlobalRef(env, context);
    p->tracer = (*env)->NewGlobalRef(env, tracer);
    p->cameraId = p->capCameraId = -1;
    return p->handle;
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXAVProvider_DestroyNativeAVProvider(JNIEnv *env, jobject thiz, jint handle) {
    Provider *p = findProvider(handle);
    if (p == NULL) {
        return;
    }
    endCapture(env, p);
    dropViews(env, p, NULL);
    (*env)->DeleteGlobalRef(env, p->provider);
    (*env)->DeleteGlobalRef(env, p->context);
    (*env)->DeleteGlobalRef(env, p->tracer);
    memset(p, 0, sizeof *p);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NJoinVideo(
        JNIEnv *env, jobject thiz, jint handle, jobject cfg, jobject proxyCfg) {
    Provider *p = findProvider(handle);
    if (p == NULL || p->status == STATUS_JOINING || p->status == STATUS_JOINED) {
        return JNI_FALSE;
    }
    char meetId[TEXT_LEN], serverAddr[TEXT_LEN], token[TEXT_LEN], rosterId[TEXT_LEN], proxy[TEXT_LEN * 2] = "";
    stringField(env, cfg, "meetId", meetId);
    stringField(env, cfg, "serverAddr", serverAddr);
    stringField(env, cfg, "token", token);
    stringField(env, cfg, "rosterId", rosterId);
    if (!meetId[0] || !serverAddr[0] || !rosterId[0]) {
        return JNI_FALSE;
    }
    if (proxyCfg != NULL) {
        char host[TEXT_LEN], name[TEXT_LEN], pass[TEXT_LEN];
        stringField(env, proxyCfg, "proxy", host);
        stringField(env, proxyCfg, "name", name);
        stringField(env, proxyCfg, "pass", pass);
        if (boolField(env, proxyCfg, "authorization") && (!name[0] || !pass[0])) {
            CALL_VOID(env, p->provider, "onAVStatusErrorNotification", "(II)V", ERR_NETWORK_PROXY_PASSWD, 0);
            return JNI_FALSE;
        }
        if (boolField(env, proxyCfg, "socket5Enabled") || boolField(env, proxyCfg, "httpEnabled")
                || boolField(env, proxyCfg, "httpsEnabled")) {
            snprintf(proxy, sizeof proxy, " proxy %s:%d", host, intField(env, proxyCfg, "port"));
        }
    }
    jobject quality = (*env)->GetObjectField(env, cfg,
            field(env, cfg, "quality", "Lcom/belrazo/mxvideo/IMXAVConfig$MXAVMeetVideoQuality;"));
    strcpy(p->meetId, meetId);
    strcpy(p->ownRosterId, rosterId);
    p->status = STATUS_JOINING;
    notifyStatus(env, p, STATUS_JOINING);
    serverLog(env, p, "join meeting %s server %s tcp %d udp %d roster %s quality %d presenter %d broadcast %d token %s%s",
              meetId, serverAddr, intField(env, cfg, "tcpPort"), intField(env, cfg, "udpPort"), rosterId,
              enumValue(env, quality), boolField(env, cfg, "isPresenter"), boolField(env, cfg, "isBroadcast"),
              token[0] ? "set" : "none", proxy);
    postMessage(env, p, MSG_JOINED);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NLeaveVideo(JNIEnv *env, jobject thiz, jint handle) {
    Provider *p = findProvider(handle);
    if (p == NULL || (p->status != STATUS_JOINING && p->status != STATUS_JOINED)) {
        return JNI_FALSE;
    }
    stopMyVideo(env, p);
    dropViews(env, p, NULL);
    p->rosterCount = 0;
    p->activeSpeaker[0] = 0;
    p->status = STATUS_LEAVING;
    notifyStatus(env, p, STATUS_LEAVING);
    serverLog(env, p, "leave meeting %s roster %s", p->meetId, p->ownRosterId);
    postMessage(env, p, MSG_LEFT);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NGetVideoStatus(JNIEnv *env, jobject thiz, jint handle) {
    Provider *p = findProvider(handle);
    return p == NULL ? 0 : p->status;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NPreviewCatpure(
        JNIEnv *env, jobject thiz, jint handle, jlong windowHandle) {
    Provider *p = findProvider(handle);
    return p != NULL && p->cameraId >= 0 && startCapture(env, p, p->cameraId);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NStartMyVideo(JNIEnv *env, jobject thiz, jint handle, jint cameraId) {
    Provider *p = findProvider(handle);
    if (p == NULL || p->status != STATUS_JOINED) {
        return JNI_FALSE;
    }
    if (p->myVideoStarted) {
        return JNI_TRUE;
    }
    p->cameraId = cameraId;
    if (!startCapture(env, p, cameraId)) {
        CALL_VOID(env, p->provider, "onAVStatusErrorNotification", "(II)V", ERR_VIDEO_NO_DEVICE, 0);
        return JNI_FALSE;
    }
    p->myVideoStarted = 1;
    p->myVideoPaused = 0;
    notifySelfVideo(env, p, 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NStopMyVideo(JNIEnv *env, jobject thiz, jint handle) {
    Provider *p = findProvider(handle);
    return p != NULL && stopMyVideo(env, p);
}

static jboolean setPaused(JNIEnv *env, jint handle, int paused) {
    Provider *p = findProvider(handle);
    if (p == NULL || !p->myVideoStarted) {
        return JNI_FALSE;
    }
    p->myVideoPaused = paused;
    notifySelfVideo(env, p, !paused);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NPauseMyVideo(JNIEnv *env, jobject thiz, jint handle) {
    return setPaused(env, handle, 1);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NResumeMyVideo(JNIEnv *env, jobject thiz, jint handle) {
    return setPaused(env, handle, 0);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NIsMyVideoStarted(JNIEnv *env, jobject thiz, jint handle) {
    Provider *p = findProvider(handle);
    return p != NULL && p->myVideoStarted;
}

JNIEXPORT jint JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NGetGetCurrentCameraId(JNIEnv *env, jobject thiz, jint handle) {
    Provider *p = findProvider(handle);
    return p == NULL ? 0 : p->cameraId;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NSetCurrentCameraId(JNIEnv *env, jobject thiz, jint handle, jint cameraId) {
    Provider *p = findProvider(handle);
    if (p == NULL || cameraId < 0) {
        return JNI_FALSE;
    }
    p->cameraId = cameraId;
    return p->capDevice == NULL || startCapture(env, p, cameraId);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NRequestVideo(
        JNIEnv *env, jobject thiz, jint handle, jstring rosterID, jobject videoQuality, jobject attachedView) {
    static const int heights[] = {90, 180, 360, 720}; /* Low, Standard, High, HD */
    Provider *p = findProvider(handle);
    char id[TEXT_LEN];
    copyString(env, rosterID, id);
    Roster *r = p == NULL || p->status != STATUS_JOINED ? NULL : findRoster(p, id);
    if (r == NULL) {
        return JNI_FALSE;
    }
    if (r->vcState == 0) {
        notifyRoster(env, p, "onAVVideoBlockedStatus", "Z", id, 1);
        return JNI_FALSE;
    }
    int quality = enumValue(env, videoQuality);
    if (quality < 0 || quality > 3 || p->viewCount == MAX_VIEWS) {
        return JNI_FALSE;
    }
    jclass cls = (*env)->FindClass(env, "com/belrazo/mxvideo/render/MXGLView");
    jobject view = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Landroid/content/Context;)V"), p->context);
    CALL_VOID(env, attachedView, "addView", "(Landroid/view/View;)V", view);
    CALL_VOID(env, view, "RegisterNativeObject", "(J)V", ++gLastRenderObject);
    CALL_VOID(env, view, "RequestRender", "()V");
    RequestedView *v = &p->views[p->viewCount++];
    strcpy(v->rosterId, id);
    v->parent = (*env)->NewGlobalRef(env, attachedView);
    v->view = (*env)->NewGlobalRef(env, view);
    notifyRoster(env, p, "onAVVideoSizeChanged", "II", id, heights[quality] * 16 / 9, heights[quality]);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NUnRequestVideo(
        JNIEnv *env, jobject thiz, jint handle, jstring rosterID, jobject attachedView) {
    Provider *p = findProvider(handle);
    char id[TEXT_LEN];
    copyString(env, rosterID, id);
    for (int i = 0; p != NULL && i < p->viewCount; i++) {
        if (strcmp(p->views[i].rosterId, id) == 0 && (*env)->IsSameObject(env, p->views[i].parent, attachedView)) {
            dropView(env, p, i);
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NSetSpotlight(JNIEnv *env, jobject thiz, jint handle, jstring rosterID) {
    Provider *p = findProvider(handle);
    char id[TEXT_LEN];
    copyString(env, rosterID, id);
    if (p == NULL || p->status != STATUS_JOINED || (findRoster(p, id) == NULL && strcmp(id, p->ownRosterId) != 0)) {
        return JNI_FALSE;
    }
    notifyRoster(env, p, "onAVVideoSpotlightChanged", "", id);
    return JNI_TRUE;
}

static void readRoster(JNIEnv *env, jobject roster, Roster *out) {
    stringField(env, roster, "rosterId", out->id);
    out->acState = intField(env, roster, "acState");
    out->vcState = intField(env, roster, "vcState");
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterJoined(JNIEnv *env, jobject thiz, jint handle, jobject joinedRoster) {
    Provider *p = findProvider(handle);
    Roster roster;
    readRoster(env, joinedRoster, &roster);
    if (p == NULL || !roster.id[0] || findRoster(p, roster.id) != NULL || p->rosterCount == MAX_ROSTERS) {
        return JNI_FALSE;
    }
    p->rosters[p->rosterCount++] = roster;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterUpdated(JNIEnv *env, jobject thiz, jint handle, jobject updateRoster) {
    Provider *p = findProvider(handle);
    Roster update;
    readRoster(env, updateRoster, &update);
    Roster *r = p == NULL ? NULL : findRoster(p, update.id);
    if (r == NULL) {
        return JNI_FALSE;
    }
    Roster old = *r;
    *r = update;
    if (update.vcState != old.vcState) {
        notifyRoster(env, p, "onAVVideoBroadcasted", "Z", update.id, update.vcState != 0);
    }
    if (update.acState != 0 && old.acState == 0 && strcmp(p->activeSpeaker, update.id) != 0) {
        strcpy(p->activeSpeaker, update.id);
        notifyRoster(env, p, "onAVVideoActiveSpeakerChanged", "", update.id);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_mxvideo_MXAVProvider_NAppRosterLeft(JNIEnv *env, jobject thiz, jint handle, jobject leftRoster) {
    Provider *p = findProvider(handle);
    Roster left;
    readRoster(env, leftRoster, &left);
    Roster *r = p == NULL ? NULL : findRoster(p, left.id);
    if (r == NULL) {
        return JNI_FALSE;
    }
    dropViews(env, p, left.id);
    if (strcmp(p->activeSpeaker, left.id) == 0) {
        p->activeSpeaker[0] = 0;
    }
    *r = p->rosters[--p->rosterCount];
    return JNI_TRUE;
}

/* com.belrazo.mxvideo.MXJniUtils */

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_MXJniUtils_onPostMessageAtUiThread(
        JNIEnv *env, jobject thiz, jlong srcObj, jlong msg, jlong wParam, jlong lParam) {
    Provider *p = findProvider((int) srcObj);
    if (p == NULL) {
        return;
    }
    if (msg == MSG_JOINED && p->status == STATUS_JOINING) {
        p->status = STATUS_JOINED;
        notifyStatus(env, p, STATUS_JOINED);
    } else if (msg == MSG_LEFT && p->status == STATUS_LEAVING) {
        p->status = STATUS_LEFT;
        notifyStatus(env, p, STATUS_LEFT);
        p->status = STATUS_NONE;
    }
}

/* com.belrazo.mxvideo.capture.MXVideoRawCapDevice: nativeCap is the provider's handle */

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_capture_MXVideoRawCapDevice_SetActualCaptureFormat(
        JNIEnv *env, jobject thiz, jint nativeCap, jint width, jint height, jint videoType) {
    Provider *p = findProvider(nativeCap);
    if (p != NULL) {
        p->capWidth = width;
        p->capHeight = height;
    }
}

JNIEXPORT void JNICALL Java_com_belrazo_mxvideo_capture_MXVideoRawCapDevice_UpdateCaptureData(
        JNIEnv *env, jobject thiz, jint nativeCap, jbyteArray frame, jint width, jint height, jint videoType, jint orientation) {
    Provider *p = findProvider(nativeCap);
    if (p == NULL || p->myVideoPaused) {
        return;
    }
    int sizeChanged = width != p->lastWidth || height != p->lastHeight;
    if (sizeChanged || orientation != p->lastRotation) {
        serverLog(env, p, "capture frame %dx%d rotation %d, camera format %dx%d", width, height, orientation,
                  p->capWidth, p->capHeight);
    }
    p->lastWidth = width;
    p->lastHeight = height;
    p->lastRotation = orientation;
    if (sizeChanged) {
        notifyRoster(env, p, "onAVVideoSizeChanged", "II", p->ownRosterId, width, height);
    }
}

/* com.belrazo.mxvideo.render.MXGLRenderJNI: the renderer, which draws nothing here */

JNIEXPORT jlong JNICALL Java_com_belrazo_mxvideo_render_MXGLRenderJNI_glRenderOnSurfaceChanged(
        JNIEnv *env, jclass cls, jlong primary, jint width, jint height) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_belrazo_mxvideo_render_MXGLRenderJNI_glRenderDrawScene(
        JNIEnv *env, jclass cls, jlong primary, jlong secondary, jint width, jint height) {
    return 0;
}
