/*
 * Stand-in for the native fm1 emulator library: not the emulator, but a plain host with the 13
 * functions that Engine declares, so that the app can boot, show, play and save something.
 * Package: at least 32 bytes, "FWSC" then a NUL-padded ASCII identity in bytes 4-31.
 * Flash: 4 KiB, or 8 KiB with uc25Flash; its first 160 bits are the 16 x 10 cells of the panel.
 * Touch flips and paints cells, MIDI note-on holds a note, and audio plays it as a square wave.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PW 1280
#define PH 820
#define COLS 16
#define ROWS 10
#define CELL_W (PW / COLS)
#define CELL_H (PH / ROWS)
#define RATE 44100
#define POINTERS 32
#define ON_COLOUR 0xFFE8A33Du
#define OFF_COLOUR 0xFF1F3B57u

typedef struct {
  pthread_mutex_t lock;
  char identity[29];
  int mhz;
  int flashSize;
  int changed;
  unsigned char flash[8192];
  int note;                   /* held note, -1 for none */
  signed char paint[POINTERS]; /* per pointer id: the value its down set, -1 when up */
  double audioStart;          /* wall clock of the first fill, 0 before it */
  long long framesOut;
  double phase;
} Host;

static char lastError[160];

static double now(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec + ts.tv_nsec / 1e9;
}

static Host *host(jlong handle) { return (Host *) (intptr_t) handle; }

JNIEXPORT jlong JNICALL Java_dev_forest_fm1_Engine_nativeBoot(
    JNIEnv *env, jclass cls, jbyteArray fwsc, jboolean uc25Flash) {
  jsize n = fwsc == NULL ? 0 : (*env)->GetArrayLength(env, fwsc);
  unsigned char head[32];
  if (n < 32) {
    snprintf(lastError, sizeof lastError, "package too short: %d bytes", (int) n);
    return 0;
  }
  (*env)->GetByteArrayRegion(env, fwsc, 0, 32, (jbyte *) head);
  if (memcmp(head, "FWSC", 4) != 0) {
    snprintf(lastError, sizeof lastError, "not a firmware package (no FWSC magic)");
    return 0;
  }
  int len = 0;
  while (len < 28 && head[4 + len] != 0) {
    if (head[4 + len] < 0x20 || head[4 + len] > 0x7e) {
      snprintf(lastError, sizeof lastError, "package identity is not ASCII");
      return 0;
    }
    len++;
  }
  if (len == 0) {
    snprintf(lastError, sizeof lastError, "package has no identity");
    return 0;
  }
  Host *h = calloc(1, sizeof(Host));
  if (h == NULL) {
    snprintf(lastError, sizeof lastError, "out of memory");
    return 0;
  }
  pthread_mutex_init(&h->lock, NULL);
  memcpy(h->identity, head + 4, len);
  h->mhz = 240;
  h->flashSize = uc25Flash ? 8192 : 4096;
  h->note = -1;
  memset(h->paint, -1, sizeof h->paint);
  return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_dev_forest_fm1_Engine_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
  Host *h = host(handle);
  if (h == NULL) return;
  pthread_mutex_destroy(&h->lock);
  free(h);
}

JNIEXPORT void JNICALL Java_dev_forest_fm1_Engine_nativeRender(
    JNIEnv *env, jclass cls, jlong handle, jintArray out) {
  Host *h = host(handle);
  if ((*env)->GetArrayLength(env, out) < PW * PH) return;
  unsigned char bits[COLS * ROWS / 8];
  pthread_mutex_lock(&h->lock);
  memcpy(bits, h->flash, sizeof bits);
  pthread_mutex_unlock(&h->lock);
  jint *px = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
  if (px == NULL) return;
  for (int y = 0; y < PH; y++) {
    for (int x = 0; x < PW; x++) {
      int cell = (y / CELL_H) * COLS + x / CELL_W;
      px[y * PW + x] = (jint) ((bits[cell / 8] >> (cell % 8)) & 1 ? ON_COLOUR : OFF_COLOUR);
    }
  }
  (*env)->ReleasePrimitiveArrayCritical(env, out, px, 0);
}

JNIEXPORT jint JNICALL Java_dev_forest_fm1_Engine_nativeFill(
    JNIEnv *env, jclass cls, jlong handle, jshortArray out) {
  Host *h = host(handle);
  int capacity = (*env)->GetArrayLength(env, out) / 2;
  short buf[capacity > 0 ? capacity * 2 : 1];
  pthread_mutex_lock(&h->lock);
  double t = now();
  if (h->audioStart == 0) h->audioStart = t;
  long long due = (long long) ((t - h->audioStart) * RATE) - h->framesOut;
  int frames = due < capacity ? (int) due : capacity;
  double step = h->note < 0 ? 0 : 440.0 * pow(2.0, (h->note - 69) / 12.0) / RATE;
  for (int i = 0; i < frames; i++) {
    short s = step == 0 ? 0 : (h->phase < 0.5 ? 6000 : -6000);
    buf[2 * i] = buf[2 * i + 1] = s;
    h->phase = fmod(h->phase + step, 1.0);
  }
  h->framesOut += frames;
  pthread_mutex_unlock(&h->lock);
  if (frames == 0) return 0;
  (*env)->SetShortArrayRegion(env, out, 0, frames * 2, buf);
  return frames * 2;
}

/* Sets the cell under (px, py) to value, or flips it when value is -1; returns the new bit. */
static int setCell(Host *h, float px, float py, int value) {
  if (px < 0 || py < 0 || px >= PW || py >= PH) return -1;
  int cell = (int) (py / CELL_H) * COLS + (int) (px / CELL_W);
  unsigned char mask = 1 << (cell % 8);
  int bit = value < 0 ? !(h->flash[cell / 8] & mask) : value;
  if (bit) h->flash[cell / 8] |= mask; else h->flash[cell / 8] &= ~mask;
  h->changed = 1;
  return bit;
}

JNIEXPORT void JNICALL Java_dev_forest_fm1_Engine_nativePointer(
    JNIEnv *env, jclass cls, jlong handle, jint id, jint action, jfloat px, jfloat py) {
  Host *h = host(handle);
  if (id < 0 || id >= POINTERS) return;
  pthread_mutex_lock(&h->lock);
  if (action == 0) {
    h->paint[id] = setCell(h, px, py, -1);
  } else if (action == 1) {
    if (h->paint[id] >= 0) setCell(h, px, py, h->paint[id]);
  } else {
    h->paint[id] = -1;
  }
  pthread_mutex_unlock(&h->lock);
}

JNIEXPORT void JNICALL Java_dev_forest_fm1_Engine_nativeMidi(
    JNIEnv *env, jclass cls, jlong handle, jbyteArray bytes) {
  Host *h = host(handle);
  jsize n = (*env)->GetArrayLength(env, bytes);
  jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
  pthread_mutex_lock(&h->lock);
  for (int i = 0; i + 2 < n; i++) {
    int kind = b[i] & 0xF0, note = b[i + 1], velocity = b[i + 2];
    if (kind != 0x80 && kind != 0x90) continue;
    if (kind == 0x90 && velocity > 0) h->note = note;
    else if (h->note == note) h->note = -1;
    i += 2;
  }
  pthread_mutex_unlock(&h->lock);
  (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_dev_forest_fm1_Engine_nativeSetMhz(
    JNIEnv *env, jclass cls, jlong handle, jint mhz) {
  Host *h = host(handle);
  pthread_mutex_lock(&h->lock);
  h->mhz = mhz;
  pthread_mutex_unlock(&h->lock);
}

JNIEXPORT jbyteArray JNICALL Java_dev_forest_fm1_Engine_nativeFlash(JNIEnv *env, jclass cls, jlong handle) {
  Host *h = host(handle);
  pthread_mutex_lock(&h->lock);
  int size = h->changed ? h->flashSize : 0;
  jbyteArray out = (*env)->NewByteArray(env, size);
  if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) h->flash);
  pthread_mutex_unlock(&h->lock);
  return out;
}

JNIEXPORT jint JNICALL Java_dev_forest_fm1_Engine_nativeRestore(
    JNIEnv *env, jclass cls, jlong handle, jbyteArray blob) {
  Host *h = host(handle);
  jsize n = blob == NULL ? 0 : (*env)->GetArrayLength(env, blob);
  pthread_mutex_lock(&h->lock);
  int size = h->flashSize;
  if (n == size) {
    (*env)->GetByteArrayRegion(env, blob, 0, n, (jbyte *) h->flash);
    h->changed = 0;
  }
  pthread_mutex_unlock(&h->lock);
  if (n == size) return 0;
  snprintf(lastError, sizeof lastError, "flash restore failed: %d bytes, expected %d", (int) n, size);
  return 1;
}

JNIEXPORT jstring JNICALL Java_dev_forest_fm1_Engine_nativeIdentity(JNIEnv *env, jclass cls, jlong handle) {
  return (*env)->NewStringUTF(env, host(handle)->identity);
}

JNIEXPORT jstring JNICALL Java_dev_forest_fm1_Engine_nativeStatus(JNIEnv *env, jclass cls, jlong handle) {
  Host *h = host(handle);
  char line[96], note[12] = "-";
  pthread_mutex_lock(&h->lock);
  if (h->note >= 0) snprintf(note, sizeof note, "%d", h->note);
  snprintf(line, sizeof line, "%s \xC2\xB7 %d MHz \xC2\xB7 flash %d KiB \xC2\xB7 note %s",
      h->identity, h->mhz, h->flashSize / 1024, note);
  pthread_mutex_unlock(&h->lock);
  return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jstring JNICALL Java_dev_forest_fm1_Engine_nativeLastError(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, lastError);
}
