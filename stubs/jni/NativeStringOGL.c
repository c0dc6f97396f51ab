/*
 * Stand-in for the native engine libNativeStringOGL, for tests and the example: its tracking and
 * drawing are not rebuilt. It holds the JNI functions that the library's Java classes declare and
 * computes their results from their inputs: the output frame's state, the screen viewport and
 * projection, a start-up clock, the EGL display/surface pair and a copy of the current camera frame.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Output frame state, set by a successful Resize. */
static int resized;
static int textureWidth, textureHeight, viewWidth, viewHeight;
static int frameLeft, frameTop, frameWidth, frameHeight;
static float fov;
static int landscape, cropToAspect;

/* Start-up clock. */
static double splashTotal, splashStart;
static int splashRunning;

/* EGL display and surface in use. */
static jobject eglDisplay, eglSurface;

/* Current camera frame (NV21). */
static jbyte *frame;
static jsize frameCapacity;

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec * 1e-9;
}

JNIEXPORT jboolean JNICALL Java_com_string_core_CameraController_Resize(JNIEnv *env, jclass cls,
		jint texW, jint texH, jfloat FOV, jboolean Landscape, jint viewW, jint viewH, jboolean Crop,
		jint left, jint top, jint width, jint height) {
	if (texW <= 0 || texH <= 0 || viewW <= 0 || viewH <= 0 || width <= 0 || height <= 0
			|| left < 0 || top < 0 || left + width > texW || top + height > texH) {
		return JNI_FALSE;
	}
	textureWidth = texW; textureHeight = texH; fov = FOV; landscape = Landscape;
	viewWidth = viewW; viewHeight = viewH; cropToAspect = Crop;
	frameLeft = left; frameTop = top; frameWidth = width; frameHeight = height;
	resized = 1;
	return JNI_TRUE;
}

/* Screen viewport {x, y, width, height}: the whole view when cropping to its aspect, otherwise the
 * frame's aspect fitted into the view and centred. */
static void viewport(jint *v) {
	memset(v, 0, 4 * sizeof(jint));
	if (!resized) {
		return;
	}
	if (cropToAspect) {
		v[2] = viewWidth; v[3] = viewHeight;
		return;
	}
	long fw = landscape ? frameHeight : frameWidth, fh = landscape ? frameWidth : frameHeight;
	if (fw * viewHeight > fh * viewWidth) {
		v[2] = viewWidth; v[3] = (jint)(viewWidth * fh / fw);
	}
	else {
		v[2] = (jint)(viewHeight * fw / fh); v[3] = viewHeight;
	}
	v[0] = (viewWidth - v[2]) / 2;
	v[1] = (viewHeight - v[3]) / 2;
}

JNIEXPORT jintArray JNICALL Java_com_string_core_RendererController_configGetScreenViewport(JNIEnv *env, jclass cls) {
	jint v[4];
	viewport(v);
	jintArray result = (*env)->NewIntArray(env, 4);
	(*env)->SetIntArrayRegion(env, result, 0, 4, v);
	return result;
}

/* Perspective projection (column-major, as android.opengl.Matrix.perspectiveM makes it) for the
 * frame's vertical field of view and the viewport's aspect; the identity before the first Resize. */
JNIEXPORT jfloatArray JNICALL Java_com_string_core_RendererController_configGetScreenProjectionMatrix(JNIEnv *env, jclass cls) {
	jfloat m[16] = { 0 };
	jint v[4];
	viewport(v);
	if (!resized || v[2] <= 0 || v[3] <= 0) {
		m[0] = m[5] = m[10] = m[15] = 1.0f;
	}
	else {
		const double nearZ = 0.1, farZ = 1000.0;
		double fovy = 2.0 * atan(tan(fov * M_PI / 360.0) * frameHeight / textureHeight);
		double f = 1.0 / tan(fovy / 2.0), range = 1.0 / (nearZ - farZ);
		m[0] = (jfloat)(f / ((double)v[2] / v[3]));
		m[5] = (jfloat)f;
		m[10] = (jfloat)((farZ + nearZ) * range);
		m[11] = -1.0f;
		m[14] = (jfloat)(2.0 * farZ * nearZ * range);
	}
	jfloatArray result = (*env)->NewFloatArray(env, 16);
	(*env)->SetFloatArrayRegion(env, result, 0, 16, m);
	return result;
}

JNIEXPORT void JNICALL Java_com_string_core_RendererController_configStartSplashTime(JNIEnv *env, jclass cls) {
	if (!splashRunning) {
		splashStart = now();
		splashRunning = 1;
	}
}

JNIEXPORT void JNICALL Java_com_string_core_RendererController_configPauseSplashTime(JNIEnv *env, jclass cls) {
	if (splashRunning) {
		splashTotal += now() - splashStart;
		splashRunning = 0;
	}
}

JNIEXPORT jboolean JNICALL Java_com_string_core_EGLController_configSetEGLDisplaySurface(JNIEnv *env, jclass cls, jobject display, jobject surface) {
	if (surface != NULL && display == NULL) {
		return JNI_FALSE;
	}
	if (eglDisplay != NULL) {
		(*env)->DeleteGlobalRef(env, eglDisplay);
	}
	if (eglSurface != NULL) {
		(*env)->DeleteGlobalRef(env, eglSurface);
	}
	eglDisplay = display != NULL ? (*env)->NewGlobalRef(env, display) : NULL;
	eglSurface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_string_core_previews_StringPreview_UpdateFrame(JNIEnv *env, jclass cls, jbyteArray data) {
	if (!resized || data == NULL) {
		return JNI_FALSE;
	}
	jsize need = textureWidth * textureHeight * 3 / 2;
	if ((*env)->GetArrayLength(env, data) < need) {
		return JNI_FALSE;
	}
	if (frameCapacity < need) {
		jbyte *grown = realloc(frame, need);
		if (grown == NULL) {
			return JNI_FALSE;
		}
		frame = grown;
		frameCapacity = need;
	}
	(*env)->GetByteArrayRegion(env, data, 0, need, frame);
	return JNI_TRUE;
}
