/*
 * Stand-in for libface_auth, the native face engine behind com.taldenex.face.FaceEngine, which
 * cannot be had here. nativeActive always refuses: there is no licence and no key. Behind that
 * check it does plain image work on the luma plane:
 *  - detection: the box around the pixels that stand out from the frame's border colour;
 *  - feature: 16x16 cell means of the face box, mean removed, unit length (1032 bytes);
 *  - matching: cosine similarity of two features, clamped to [0,1];
 *  - liveness and quality: the contrast inside the face box against the stored thresholds;
 *  - age, gender and 3D angles: reported as unknown.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CP_PAF_NV21 2050
#define CP_PAF_BGR24 513
#define CP_PAF_GRAY 1793
#define CP_PAF_DEPTH_U16 3074

#define OK 0
#define ERR_INVALID_PARAM 2
#define ERR_LICENCE_REFUSED 90118
#define ERR_BAD_FEATURE 81925

#define GRID 16
#define FEATURE_SIZE 1032
#define MAX_FACES 64

typedef struct {
    int maxFaceNum;
    int mask;
    float rgbThreshold;
    float irThreshold;
    int faceNum;
    int liveness[MAX_FACES];
    int irFaceNum;
    int irLiveness[MAX_FACES];
} Engine;

typedef struct {
    int left, top, right, bottom;
} Box;

static void setError(JNIEnv *env, jobject errorInfo, int code) {
    if (errorInfo == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, errorInfo);
    (*env)->SetIntField(env, errorInfo, (*env)->GetFieldID(env, cls, "code", "I"), code);
}

/* Luma plane of the frame: NV21 and GRAY give their first width*height bytes. */
static unsigned char *lumaOf(JNIEnv *env, jbyteArray data, int width, int height, int format) {
    int n = width * height;
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *y = malloc(n);
    const unsigned char *s = (const unsigned char *) src;
    for (int i = 0; i < n; i++) {
        if (format == CP_PAF_BGR24) {
            y[i] = (unsigned char) ((29 * s[3 * i] + 150 * s[3 * i + 1] + 77 * s[3 * i + 2]) >> 8);
        } else if (format == CP_PAF_DEPTH_U16) {
            y[i] = s[2 * i + 1];
        } else {
            y[i] = s[i];
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    return y;
}

/* Finds the box of the pixels that differ from the border's mean by more than 40. */
static int detect(const unsigned char *y, int width, int height, Box *box) {
    long sum = 0, count = 0;
    for (int x = 0; x < width; x++) {
        sum += y[x] + y[(height - 1) * width + x];
        count += 2;
    }
    for (int r = 0; r < height; r++) {
        sum += y[r * width] + y[r * width + width - 1];
        count += 2;
    }
    int border = (int) (sum / count);
    Box b = {width, height, -1, -1};
    for (int r = 0; r < height; r++) {
        for (int x = 0; x < width; x++) {
            if (abs(y[r * width + x] - border) > 40) {
                if (x < b.left) b.left = x;
                if (x > b.right) b.right = x;
                if (r < b.top) b.top = r;
                if (r > b.bottom) b.bottom = r;
            }
        }
    }
    int minSide = (width < height ? width : height) / 10;
    if (minSide < 8) minSide = 8;
    if (b.right - b.left + 1 < minSide || b.bottom - b.top + 1 < minSide) return 0;
    b.right++;
    b.bottom++;
    *box = b;
    return 1;
}

static Box boxOf(JNIEnv *env, jobject rect, int width, int height) {
    jclass cls = (*env)->GetObjectClass(env, rect);
    Box b;
    b.left = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "left", "I"));
    b.top = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "top", "I"));
    b.right = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "right", "I"));
    b.bottom = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, cls, "bottom", "I"));
    if (b.left < 0) b.left = 0;
    if (b.top < 0) b.top = 0;
    if (b.right > width) b.right = width;
    if (b.bottom > height) b.bottom = height;
    return b;
}

static Box faceBox(JNIEnv *env, jobject faceInfo, int width, int height) {
    jclass cls = (*env)->GetObjectClass(env, faceInfo);
    jobject rect = (*env)->GetObjectField(env, faceInfo, (*env)->GetFieldID(env, cls, "rect", "Landroid/graphics/Rect;"));
    return boxOf(env, rect, width, height);
}

/* Contrast of the inner half of the box: the standard deviation of its luma over 64, at most 1. */
static float contrast(const unsigned char *y, int width, Box b) {
    int w = b.right - b.left, h = b.bottom - b.top;
    int l = b.left + w / 4, t = b.top + h / 4, r = b.right - w / 4, bt = b.bottom - h / 4;
    if (r <= l || bt <= t) return 0;
    double sum = 0, sq = 0;
    long n = 0;
    for (int row = t; row < bt; row++) {
        for (int x = l; x < r; x++) {
            double v = y[row * width + x];
            sum += v;
            sq += v * v;
            n++;
        }
    }
    double mean = sum / n;
    double sd = sqrt(sq / n - mean * mean);
    return sd / 64 > 1 ? 1 : (float) (sd / 64);
}

static Engine *engineOf(jlong handle) {
    return (Engine *) (intptr_t) handle;
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeActive(JNIEnv *env, jobject self, jbyteArray licence) {
    return ERR_LICENCE_REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_taldenex_face_FaceEngine_nativeInitFaceEngine(JNIEnv *env, jobject self, jobject context,
        jlong detectMode, jint orientPriority, jint scale, jint maxFaceNum, jint combinedMask, jobject errorInfo) {
    if (maxFaceNum < 1 || maxFaceNum > MAX_FACES || scale < 2) {
        setError(env, errorInfo, ERR_INVALID_PARAM);
        return 0;
    }
    Engine *engine = calloc(1, sizeof(Engine));
    engine->maxFaceNum = maxFaceNum;
    engine->mask = combinedMask;
    engine->rgbThreshold = 0.5f;
    engine->irThreshold = 0.7f;
    setError(env, errorInfo, OK);
    return (jlong) (intptr_t) engine;
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeUnInitFaceEngine(JNIEnv *env, jobject self, jlong handle) {
    free(engineOf(handle));
    return OK;
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeDetectFaces(JNIEnv *env, jobject self, jlong handle,
        jbyteArray data, jint width, jint height, jint format, jint detectModel, jobjectArray faces, jobject errorInfo) {
    if (faces == NULL || (*env)->GetArrayLength(env, faces) < 1) {
        setError(env, errorInfo, ERR_INVALID_PARAM);
        return 0;
    }
    unsigned char *y = lumaOf(env, data, width, height, format);
    Box b;
    int found = detect(y, width, height, &b);
    free(y);
    if (found) {
        jobject face = (*env)->GetObjectArrayElement(env, faces, 0);
        jclass cls = (*env)->GetObjectClass(env, face);
        jobject rect = (*env)->GetObjectField(env, face, (*env)->GetFieldID(env, cls, "rect", "Landroid/graphics/Rect;"));
        jclass rectCls = (*env)->GetObjectClass(env, rect);
        (*env)->CallVoidMethod(env, rect, (*env)->GetMethodID(env, rectCls, "set", "(IIII)V"), b.left, b.top, b.right, b.bottom);
        (*env)->SetIntField(env, face, (*env)->GetFieldID(env, cls, "orient", "I"), 1);
    }
    setError(env, errorInfo, OK);
    return found;
}

/* Liveness of each face: live when the contrast in its box reaches the threshold. */
static int liveness(JNIEnv *env, jbyteArray data, int width, int height, int format, jobjectArray faces,
        float threshold, int *out, int max) {
    int n = (*env)->GetArrayLength(env, faces);
    if (n > max) n = max;
    unsigned char *y = lumaOf(env, data, width, height, format);
    for (int i = 0; i < n; i++) {
        Box b = faceBox(env, (*env)->GetObjectArrayElement(env, faces, i), width, height);
        out[i] = contrast(y, width, b) >= threshold ? 1 : 0;
    }
    free(y);
    return n;
}

JNIEXPORT void JNICALL Java_com_taldenex_face_FaceEngine_nativeProcess(JNIEnv *env, jobject self, jlong handle,
        jbyteArray data, jint width, jint height, jint format, jobjectArray faces, jint combinedMask, jobject errorInfo) {
    Engine *engine = engineOf(handle);
    engine->faceNum = liveness(env, data, width, height, format, faces, engine->rgbThreshold, engine->liveness, engine->maxFaceNum);
    setError(env, errorInfo, OK);
}

JNIEXPORT void JNICALL Java_com_taldenex_face_FaceEngine_nativeProcessIr(JNIEnv *env, jobject self, jlong handle,
        jbyteArray data, jint width, jint height, jint format, jobjectArray faces, jint combinedMask, jobject errorInfo) {
    Engine *engine = engineOf(handle);
    engine->irFaceNum = liveness(env, data, width, height, format, faces, engine->irThreshold, engine->irLiveness, engine->maxFaceNum);
    setError(env, errorInfo, OK);
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeImageQualityDetect(JNIEnv *env, jobject self, jlong handle,
        jbyteArray data, jint width, jint height, jint format, jobjectArray faces, jfloatArray quality, jint detectModel,
        jobject errorInfo) {
    if (quality == NULL) {
        setError(env, errorInfo, ERR_INVALID_PARAM);
        return 0;
    }
    int n = (*env)->GetArrayLength(env, faces);
    int max = (*env)->GetArrayLength(env, quality);
    if (n > max) n = max;
    unsigned char *y = lumaOf(env, data, width, height, format);
    for (int i = 0; i < n; i++) {
        jfloat q = contrast(y, width, faceBox(env, (*env)->GetObjectArrayElement(env, faces, i), width, height));
        (*env)->SetFloatArrayRegion(env, quality, i, 1, &q);
    }
    free(y);
    setError(env, errorInfo, OK);
    return n;
}

JNIEXPORT void JNICALL Java_com_taldenex_face_FaceEngine_nativeExtractFaceFeature(JNIEnv *env, jobject self, jlong handle,
        jbyteArray data, jint width, jint height, jint format, jobject faceRect, jint orient, jint mask, jbyteArray feature,
        jobject errorInfo) {
    Box b = boxOf(env, faceRect, width, height);
    int w = b.right - b.left, h = b.bottom - b.top;
    if (w < GRID || h < GRID) {
        setError(env, errorInfo, ERR_INVALID_PARAM);
        return;
    }
    unsigned char *y = lumaOf(env, data, width, height, format);
    float cells[GRID * GRID];
    double mean = 0, norm = 0;
    for (int cy = 0; cy < GRID; cy++) {
        for (int cx = 0; cx < GRID; cx++) {
            int x0 = b.left + cx * w / GRID, x1 = b.left + (cx + 1) * w / GRID;
            int y0 = b.top + cy * h / GRID, y1 = b.top + (cy + 1) * h / GRID;
            double sum = 0;
            for (int r = y0; r < y1; r++)
                for (int x = x0; x < x1; x++) sum += y[r * width + x];
            cells[cy * GRID + cx] = (float) (sum / ((x1 - x0) * (y1 - y0)));
            mean += cells[cy * GRID + cx];
        }
    }
    free(y);
    mean /= GRID * GRID;
    for (int i = 0; i < GRID * GRID; i++) {
        cells[i] -= (float) mean;
        norm += cells[i] * cells[i];
    }
    norm = sqrt(norm);
    for (int i = 0; i < GRID * GRID; i++) cells[i] = norm > 0 ? (float) (cells[i] / norm) : 0;
    jbyte out[FEATURE_SIZE] = {'F', 'S', 'T', '1', 0, 1, 0, 0};
    memcpy(out + 8, cells, sizeof(cells));
    (*env)->SetByteArrayRegion(env, feature, 0, FEATURE_SIZE, out);
    setError(env, errorInfo, OK);
}

static int readFeature(JNIEnv *env, jbyteArray feature, float *cells) {
    if ((*env)->GetArrayLength(env, feature) < FEATURE_SIZE) return 0;
    jbyte buf[FEATURE_SIZE];
    (*env)->GetByteArrayRegion(env, feature, 0, FEATURE_SIZE, buf);
    if (memcmp(buf, "FST1", 4) != 0) return 0;
    memcpy(cells, buf + 8, GRID * GRID * sizeof(float));
    return 1;
}

JNIEXPORT jfloat JNICALL Java_com_taldenex_face_FaceEngine_nativePairMatching(JNIEnv *env, jobject self, jlong handle,
        jbyteArray feature1, jbyteArray feature2, jint compareModel, jobject errorInfo) {
    float a[GRID * GRID], b[GRID * GRID];
    if (!readFeature(env, feature1, a) || !readFeature(env, feature2, b)) {
        setError(env, errorInfo, ERR_BAD_FEATURE);
        return 0;
    }
    double dot = 0;
    for (int i = 0; i < GRID * GRID; i++) dot += a[i] * b[i];
    setError(env, errorInfo, OK);
    return dot < 0 ? 0 : (dot > 1 ? 1 : (jfloat) dot);
}

/* Sets one int field on each of the first faceNum objects: values[i], or value when values is NULL. */
static int setIntFields(JNIEnv *env, jobjectArray infos, int faceNum, const char *field, const int *values, int value,
        jobject errorInfo) {
    if (infos == NULL) {
        setError(env, errorInfo, ERR_INVALID_PARAM);
        return 0;
    }
    int n = (*env)->GetArrayLength(env, infos);
    if (faceNum < n) n = faceNum;
    for (int i = 0; i < n; i++) {
        jobject info = (*env)->GetObjectArrayElement(env, infos, i);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), field, "I"),
                values == NULL ? value : values[i]);
    }
    setError(env, errorInfo, OK);
    return n;
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeGetAge(JNIEnv *env, jobject self, jlong handle,
        jobjectArray infos, jobject errorInfo) {
    return setIntFields(env, infos, engineOf(handle)->faceNum, "age", NULL, 0, errorInfo);
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeGetGender(JNIEnv *env, jobject self, jlong handle,
        jobjectArray infos, jobject errorInfo) {
    return setIntFields(env, infos, engineOf(handle)->faceNum, "gender", NULL, -1, errorInfo);
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeGetFace3DAngle(JNIEnv *env, jobject self, jlong handle,
        jobjectArray infos, jobject errorInfo) {
    return setIntFields(env, infos, engineOf(handle)->faceNum, "status", NULL, 1, errorInfo);
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeSetLivenessParam(JNIEnv *env, jobject self, jlong handle,
        jobject param) {
    Engine *engine = engineOf(handle);
    jclass cls = (*env)->GetObjectClass(env, param);
    engine->rgbThreshold = (*env)->GetFloatField(env, param, (*env)->GetFieldID(env, cls, "rgbThreshold", "F"));
    engine->irThreshold = (*env)->GetFloatField(env, param, (*env)->GetFieldID(env, cls, "irThreshold", "F"));
    return OK;
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeGetLiveness(JNIEnv *env, jobject self, jlong handle,
        jobjectArray infos, jobject errorInfo) {
    Engine *engine = engineOf(handle);
    return setIntFields(env, infos, engine->faceNum, "liveness", engine->liveness, 0, errorInfo);
}

JNIEXPORT jint JNICALL Java_com_taldenex_face_FaceEngine_nativeGetIrLiveness(JNIEnv *env, jobject self, jlong handle,
        jobjectArray infos, jobject errorInfo) {
    Engine *engine = engineOf(handle);
    return setIntFields(env, infos, engine->irFaceNum, "liveness", engine->irLiveness, 0, errorInfo);
}

static void setString(JNIEnv *env, jobject obj, jclass cls, const char *field, const char *value) {
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), (*env)->NewStringUTF(env, value));
}

JNIEXPORT void JNICALL Java_com_taldenex_face_FaceEngine_nativeGetVersion(JNIEnv *env, jobject self, jobject version) {
    jclass cls = (*env)->GetObjectClass(env, version);
    setString(env, version, cls, "version", "face_auth stand-in 1.0");
    setString(env, version, cls, "buildDate", __DATE__);
    setString(env, version, cls, "copyRight", "stand-in for the licensed face engine, no licence");
}
