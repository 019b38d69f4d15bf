/*
 * photo_api.c - a stand-in for the maker's native "photo_api" library (libphoto_api.so), which is
 * not shipped with this repository. It is built here from this file by build.sh and implements the
 * JNI methods declared in at.zenbetec.designer.mobile.PhotoApiWrapper.
 *
 * Images are decoded with stb_image (JPEG, PNG, BMP, GIF, TGA, PSD, PNM, HDR; EXIF orientation is
 * ignored). The measures are computed from the pixels:
 *   blurriness    variance of the 4-neighbour Laplacian of the 8-bit grey image (low = blurry)
 *   colorfulness  Hasler-Suesstrunk: sqrt(sd_rg^2 + sd_yb^2) + 0.3 * sqrt(mean_rg^2 + mean_yb^2)
 *   exposure      mean luminance (0.299 R + 0.587 G + 0.114 B) / 255, in 0..1
 *   fingerprint   64-bit dHash: the grey image is scaled to 9x8; the result is 64 ints, each 0 or 1,
 *                 row by row, bit = 1 when a pixel is brighter than its right neighbour. Compare two
 *                 fingerprints by counting differing elements (Hamming distance).
 *   resizeImage   image scaled (up or down, aspect kept) so its longer side is `size`, then padded
 *                 by `pad` black pixels on every side; returned as JPEG bytes (quality 90).
 * Classification: the real model cannot run here. createClassifier checks that the model file
 * exists and reads the labels file (one label per line, blank lines skipped); classification
 * returns a JSON object {"label":score,...} whose scores (0..1) are derived deterministically from
 * the image's mean R, G, B and a hash of each label. They carry no meaning.
 *
 * Handles: every image and classifier gets a small positive id (never reused) in the instance's
 * handle table, tagged by kind; getImageClassification takes (classifier, image).
 * Objects are reference counted, so unload/delete/destroy while another thread is still computing
 * frees the memory when that computation ends. Log level: 0 (default) silent, 1 errors, 2 info,
 * 3+ debug, printed to stderr.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#pragma GCC diagnostic push
#pragma GCC diagnostic ignored "-Wall"
#pragma GCC diagnostic ignored "-Wextra"
#define STB_IMAGE_STATIC
#define STB_IMAGE_WRITE_STATIC
#define STB_IMAGE_RESIZE_STATIC
#define STB_IMAGE_IMPLEMENTATION
#define STB_IMAGE_WRITE_IMPLEMENTATION
#define STB_IMAGE_RESIZE_IMPLEMENTATION
#include <stb/stb_image.h>
#include <stb/stb_image_write.h>
#include <stb/stb_image_resize.h>
#pragma GCC diagnostic pop

#define MAGIC 0x50484f54u /* "PHOT" */
enum { KIND_IMG = 1, KIND_CLS = 2 };
static const char *IAE = "java/lang/IllegalArgumentException", *ISE = "java/lang/IllegalStateException",
                  *OOM = "java/lang/OutOfMemoryError";

typedef struct {
  int kind, w, h, nlab; /* image: w x h pixels, rgb (3 bytes/pixel) and grey; classifier: nlab labels */
  atomic_int refs;
  unsigned char *rgb, *grey;
  char **lab;
} Obj;
typedef struct { jlong id; Obj *o; } Slot;
typedef struct { uint32_t magic; pthread_mutex_t mu; atomic_int loglevel; jlong next_id; int n, cap; Slot *t; } Inst;
typedef struct { char *p; size_t n, cap; int fail; } Buf;

#define JNIFN(ret, name, ...) JNIEXPORT ret JNICALL \
  Java_at_zenbetec_designer_mobile_PhotoApiWrapper_n_1##name(JNIEnv *env, jobject self __attribute__((unused)), __VA_ARGS__)
/* Instance `in` and a referenced image `o` for handle `image`, or return `fail` (exception pending). */
#define GET_IMAGE(fail) Inst *in = inst(env, ptr); Obj *o = in ? find(env, in, image, KIND_IMG, 0) : NULL; if (!o) return fail

static void buf_put(Buf *b, const void *d, size_t n) {
  if (b->fail) return;
  if (b->n + n > b->cap) {
    size_t c = b->cap ? b->cap : 256;
    while (c < b->n + n) c *= 2;
    char *p = realloc(b->p, c);
    if (!p) { b->fail = 1; return; }
    b->p = p; b->cap = c;
  }
  memcpy(b->p + b->n, d, n);
  b->n += n;
}

static void logf_(Inst *in, int lvl, const char *fmt, ...) {
  if (atomic_load(&in->loglevel) < lvl) return;
  char msg[8192];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  fprintf(stderr, "photo_api: %s\n", msg);
}

/* Java String from standard UTF-8 bytes (NewStringUTF wants modified UTF-8). */
static jstring new_utf8(JNIEnv *env, const char *s, size_t n) {
  jbyteArray b = (*env)->NewByteArray(env, (jsize)n);
  if (!b) return NULL;
  (*env)->SetByteArrayRegion(env, b, 0, (jsize)n, (const jbyte *)s);
  jclass sc = (*env)->FindClass(env, "java/lang/String");
  jmethodID m = sc ? (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V") : NULL;
  jstring cs = m ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
  return cs ? (jstring)(*env)->NewObject(env, sc, m, b, cs) : NULL;
}

static void throwf(JNIEnv *env, const char *cls, const char *fmt, ...) {
  char msg[8192];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  if ((*env)->ExceptionCheck(env)) return;
  jclass c = (*env)->FindClass(env, cls);
  jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V") : NULL;
  jstring js = m ? new_utf8(env, msg, strlen(msg)) : NULL;
  jobject ex = js ? (*env)->NewObject(env, c, m, js) : NULL;
  if (ex) (*env)->Throw(env, (jthrowable)ex);
  else if (c && !(*env)->ExceptionCheck(env)) (*env)->ThrowNew(env, c, "photo_api error");
}

/* Standard UTF-8 copy of a Java string (malloc'd), or NULL with an exception pending. */
static char *get_utf8(JNIEnv *env, jstring s, const char *what) {
  if (!s) { throwf(env, "java/lang/NullPointerException", "%s is null", what); return NULL; }
  jclass sc = (*env)->FindClass(env, "java/lang/String");
  jmethodID m = sc ? (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B") : NULL;
  jstring cs = m ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
  jbyteArray b = cs ? (jbyteArray)(*env)->CallObjectMethod(env, s, m, cs) : NULL;
  if (!b || (*env)->ExceptionCheck(env)) return NULL;
  jsize n = (*env)->GetArrayLength(env, b);
  char *r = malloc((size_t)n + 1);
  if (!r) { throwf(env, OOM, "out of memory"); return NULL; }
  (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)r);
  r[n] = 0;
  return r;
}

static void obj_release(Obj *o) {
  if (!o || atomic_fetch_sub(&o->refs, 1) != 1) return;
  free(o->rgb); free(o->grey);
  for (int i = 0; i < o->nlab; i++) free(o->lab[i]);
  free(o->lab); free(o);
}

static Inst *inst(JNIEnv *env, jlong ptr) {
  Inst *in = (Inst *)(intptr_t)ptr;
  if (!in || in->magic != MAGIC) { throwf(env, ISE, "invalid photo_api instance %lld", (long long)ptr); return NULL; }
  return in;
}

static jlong add_obj(JNIEnv *env, Inst *in, Obj *o) {
  jlong id = 0;
  pthread_mutex_lock(&in->mu);
  if (in->n == in->cap) {
    int c = in->cap ? in->cap * 2 : 16;
    Slot *t = realloc(in->t, sizeof(Slot) * (size_t)c);
    if (t) { in->t = t; in->cap = c; }
  }
  if (in->n < in->cap) { id = in->next_id++; in->t[in->n].id = id; in->t[in->n++].o = o; }
  pthread_mutex_unlock(&in->mu);
  if (!id) { obj_release(o); throwf(env, OOM, "out of memory for handle table"); }
  return id;
}

/* Looks up a handle of the given kind; takes a reference, or removes it from the table. */
static Obj *find(JNIEnv *env, Inst *in, jlong id, int kind, int remove) {
  Obj *o = NULL;
  int wrong = 0;
  pthread_mutex_lock(&in->mu);
  for (int i = 0; i < in->n; i++) {
    if (in->t[i].id != id) continue;
    if (in->t[i].o->kind != kind) { wrong = 1; break; }
    o = in->t[i].o;
    if (remove) in->t[i] = in->t[--in->n];
    else atomic_fetch_add(&o->refs, 1);
    break;
  }
  pthread_mutex_unlock(&in->mu);
  const char *kn = kind == KIND_IMG ? "image" : "classifier";
  if (wrong) throwf(env, IAE, "handle %lld is not a%s %s handle", (long long)id, kind == KIND_IMG ? "n" : "", kn);
  else if (!o) throwf(env, ISE, "unknown %s handle %lld (never created or already freed)", kn, (long long)id);
  return o;
}

JNIEXPORT jlong JNICALL Java_at_zenbetec_designer_mobile_PhotoApiWrapper_n_1init(JNIEnv *env, jobject self) {
  (void)self;
  Inst *in = calloc(1, sizeof *in);
  if (!in) { throwf(env, OOM, "out of memory"); return 0; }
  in->magic = MAGIC;
  in->next_id = 1;
  pthread_mutex_init(&in->mu, NULL);
  return (jlong)(intptr_t)in;
}

JNIFN(void, destroy, jlong ptr) {
  Inst *in = inst(env, ptr);
  if (!in) return;
  logf_(in, 2, "destroy: freeing %d remaining handle(s)", in->n);
  in->magic = 0;
  for (int i = 0; i < in->n; i++) obj_release(in->t[i].o);
  free(in->t);
  pthread_mutex_destroy(&in->mu);
  free(in);
}

JNIFN(void, setLogLevel, jlong ptr, jlong level) {
  Inst *in = inst(env, ptr);
  if (in) atomic_store(&in->loglevel, level < 0 ? 0 : level > 100 ? 100 : (int)level);
}

static unsigned char *load_rgb(JNIEnv *env, Inst *in, jstring jpath, int *w, int *h) {
  char *path = get_utf8(env, jpath, "image path");
  if (!path) return NULL;
  int n;
  unsigned char *rgb = stbi_load(path, w, h, &n, 3);
  if (!rgb) {
    logf_(in, 1, "could not load image %s: %s", path, stbi_failure_reason());
    throwf(env, IAE, "could not load image %s: %s", path, stbi_failure_reason());
  } else logf_(in, 3, "loaded %s (%dx%d, %d channel(s))", path, *w, *h, n);
  free(path);
  return rgb;
}

JNIFN(jlong, loadImage, jlong ptr, jstring jpath) {
  Inst *in = inst(env, ptr);
  Obj *o = in ? calloc(1, sizeof *o) : NULL;
  if (!in) return 0;
  if (!o) { throwf(env, OOM, "out of memory"); return 0; }
  o->kind = KIND_IMG;
  atomic_init(&o->refs, 1);
  if (!(o->rgb = load_rgb(env, in, jpath, &o->w, &o->h))) { obj_release(o); return 0; }
  size_t np = (size_t)o->w * (size_t)o->h;
  if (!(o->grey = malloc(np))) { obj_release(o); throwf(env, OOM, "out of memory for %zu pixels", np); return 0; }
  for (size_t i = 0; i < np; i++) {
    const unsigned char *p = o->rgb + 3 * i;
    o->grey[i] = (unsigned char)(0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2] + 0.5);
  }
  jlong id = add_obj(env, in, o);
  logf_(in, 3, "image handle %lld", (long long)id);
  return id;
}

JNIFN(void, unloadImage, jlong ptr, jlong image) {
  Inst *in = inst(env, ptr);
  if (in) obj_release(find(env, in, image, KIND_IMG, 1));
}

JNIFN(jdouble, calculateBlurriness, jlong ptr, jlong image) {
  GET_IMAGE(0);
  double s = 0, ss = 0, cnt = 0;
  const unsigned char *g = o->grey;
  for (int y = 1; y + 1 < o->h; y++)
    for (int x = 1; x + 1 < o->w; x++) {
      size_t i = (size_t)y * o->w + x;
      double l = (double)g[i - 1] + g[i + 1] + g[i - o->w] + g[i + o->w] - 4.0 * g[i];
      s += l; ss += l * l; cnt++;
    }
  obj_release(o);
  if (cnt == 0) return 0;
  double m = s / cnt, v = ss / cnt - m * m;
  return v < 0 ? 0 : v;
}

JNIFN(jdouble, calculateColorfulness, jlong ptr, jlong image) {
  GET_IMAGE(0);
  double a = 0, aa = 0, b = 0, bb = 0, n = (double)o->w * o->h;
  for (size_t i = 0, np = (size_t)o->w * o->h; i < np; i++) {
    const unsigned char *p = o->rgb + 3 * i;
    double rg = (double)p[0] - p[1], yb = 0.5 * ((double)p[0] + p[1]) - p[2];
    a += rg; aa += rg * rg; b += yb; bb += yb * yb;
  }
  obj_release(o);
  double ma = a / n, mb = b / n, va = fmax(0, aa / n - ma * ma), vb = fmax(0, bb / n - mb * mb);
  return sqrt(va + vb) + 0.3 * sqrt(ma * ma + mb * mb);
}

static void mean_rgb(const Obj *o, double m[3]) {
  size_t np = (size_t)o->w * o->h;
  double s[3] = {0, 0, 0};
  for (size_t i = 0; i < np; i++)
    for (int c = 0; c < 3; c++) s[c] += o->rgb[3 * i + c];
  for (int c = 0; c < 3; c++) m[c] = s[c] / (double)np / 255.0;
}

JNIFN(jdouble, calculateExposure, jlong ptr, jlong image) {
  GET_IMAGE(0);
  double m[3];
  mean_rgb(o, m);
  obj_release(o);
  return 0.299 * m[0] + 0.587 * m[1] + 0.114 * m[2];
}

JNIFN(jintArray, calculateFingerprint, jlong ptr, jlong image) {
  GET_IMAGE(NULL);
  unsigned char small[72];
  int ok = stbir_resize_uint8(o->grey, o->w, o->h, 0, small, 9, 8, 0, 1);
  obj_release(o);
  if (!ok) { throwf(env, ISE, "could not scale image %lld for fingerprint", (long long)image); return NULL; }
  jint bits[64];
  for (int y = 0; y < 8; y++)
    for (int x = 0; x < 8; x++) bits[y * 8 + x] = small[y * 9 + x] > small[y * 9 + x + 1];
  jintArray r = (*env)->NewIntArray(env, 64);
  if (r) (*env)->SetIntArrayRegion(env, r, 0, 64, bits);
  return r;
}

static void jpg_out(void *ctx, void *data, int size) { buf_put(ctx, data, (size_t)size); }

JNIFN(jbyteArray, resizeImage, jlong ptr, jstring jpath, jint size, jint pad) {
  Inst *in = inst(env, ptr);
  if (!in) return NULL;
  if (size < 1 || size > 16384 || pad < 0 || pad > 4096) {
    throwf(env, IAE, "invalid resize arguments size=%d pad=%d (need 1 <= size <= 16384, 0 <= pad <= 4096)", (int)size, (int)pad);
    return NULL;
  }
  int w, h;
  unsigned char *rgb = load_rgb(env, in, jpath, &w, &h);
  if (!rgb) return NULL;
  double sc = (double)size / (w > h ? w : h);
  int nw = (int)fmax(1, fmin(size, floor(w * sc + 0.5))), nh = (int)fmax(1, fmin(size, floor(h * sc + 0.5)));
  int ow = nw + 2 * pad, oh = nh + 2 * pad;
  unsigned char *out = calloc((size_t)ow * oh, 3), *tmp = malloc((size_t)nw * nh * 3);
  Buf b = {0};
  int ok = out && tmp && stbir_resize_uint8(rgb, w, h, 0, tmp, nw, nh, 0, 3);
  if (ok) {
    for (int y = 0; y < nh; y++) memcpy(out + ((size_t)(y + pad) * ow + pad) * 3, tmp + (size_t)y * nw * 3, (size_t)nw * 3);
    ok = stbi_write_jpg_to_func(jpg_out, &b, ow, oh, 3, out, 90) && !b.fail;
  }
  stbi_image_free(rgb); free(tmp); free(out);
  jbyteArray r = NULL;
  if (!ok) throwf(env, ISE, "could not resize/encode image to %dx%d", ow, oh);
  else if ((r = (*env)->NewByteArray(env, (jsize)b.n))) (*env)->SetByteArrayRegion(env, r, 0, (jsize)b.n, (const jbyte *)b.p);
  logf_(in, 3, "resized %dx%d -> %dx%d (+%d pad), %zu JPEG bytes", w, h, nw, nh, (int)pad, b.n);
  free(b.p);
  return r;
}

JNIFN(jlong, createClassifier, jlong ptr, jstring jmodel, jstring jlabels) {
  Inst *in = inst(env, ptr);
  if (!in) return 0;
  char *model = get_utf8(env, jmodel, "model path"), *labels = model ? get_utf8(env, jlabels, "labels path") : NULL;
  Obj *o = NULL;
  FILE *f = NULL;
  struct stat st;
  if (!labels) goto done;
  if (stat(model, &st) != 0 || !S_ISREG(st.st_mode)) { throwf(env, IAE, "model file not found: %s", model); goto done; }
  if (stat(labels, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(labels, "r"))) { throwf(env, IAE, "labels file not found: %s", labels); goto done; }
  if (!(o = calloc(1, sizeof *o))) { throwf(env, OOM, "out of memory"); goto done; }
  o->kind = KIND_CLS;
  atomic_init(&o->refs, 1);
  char line[4096];
  while (fgets(line, sizeof line, f)) {
    char *s = line, *e = line + strlen(line);
    if (!strncmp(s, "\xEF\xBB\xBF", 3)) s += 3; /* UTF-8 BOM */
    while (*s == ' ' || *s == '\t') s++;
    while (e > s && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ' || e[-1] == '\t')) e--;
    if (e == s) continue;
    char **nl = realloc(o->lab, sizeof(char *) * (size_t)(o->nlab + 1));
    char *l = malloc((size_t)(e - s) + 1);
    if (nl) o->lab = nl;
    if (!nl || !l) { free(l); obj_release(o); o = NULL; throwf(env, OOM, "out of memory"); goto done; }
    memcpy(l, s, (size_t)(e - s)); l[e - s] = 0;
    o->lab[o->nlab++] = l;
  }
  if (!o->nlab) { obj_release(o); o = NULL; throwf(env, IAE, "labels file has no labels: %s", labels); goto done; }
  logf_(in, 2, "classifier: model %s, %d label(s) from %s", model, o->nlab, labels);
done:
  if (f) fclose(f);
  free(model); free(labels);
  return o ? add_obj(env, in, o) : 0;
}

JNIFN(void, deleteClassifier, jlong ptr, jlong cls) {
  Inst *in = inst(env, ptr);
  if (in) obj_release(find(env, in, cls, KIND_CLS, 1));
}

static void json_str(Buf *b, const char *s) {
  buf_put(b, "\"", 1);
  for (; *s; s++) {
    unsigned char c = (unsigned char)*s;
    char esc[8];
    if (c == '"' || c == '\\') { esc[0] = '\\'; esc[1] = (char)c; buf_put(b, esc, 2); }
    else if (c < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", c); buf_put(b, esc, 6); }
    else buf_put(b, s, 1);
  }
  buf_put(b, "\"", 1);
}

JNIFN(jstring, getImageClassification, jlong ptr, jlong classifier, jlong image) {
  Inst *in = inst(env, ptr);
  Obj *cls = in ? find(env, in, classifier, KIND_CLS, 0) : NULL, *img = cls ? find(env, in, image, KIND_IMG, 0) : NULL;
  jstring r = NULL;
  if (!img) goto done;
  double m[3];
  mean_rgb(img, m);
  Buf out = {0};
  buf_put(&out, "{", 1);
  for (int i = 0; i < cls->nlab; i++) {
    uint32_t hsh = 2166136261u; /* FNV-1a of the label gives three weights in -1..1 */
    for (const char *p = cls->lab[i]; *p; p++) hsh = (hsh ^ (unsigned char)*p) * 16777619u;
    double s = 0;
    for (int c = 0; c < 3; c++) s += ((double)((hsh >> (c * 10)) & 1023) / 511.5 - 1.0) * (2 * m[c] - 1);
    long k = lround((s / 3 + 1) / 2 * 10000); /* score in 0..1, formatted without locale */
    char num[32];
    snprintf(num, sizeof num, ":%ld.%04ld", k / 10000, k % 10000);
    if (i) buf_put(&out, ",", 1);
    json_str(&out, cls->lab[i]);
    buf_put(&out, num, strlen(num));
  }
  buf_put(&out, "}", 1);
  if (out.fail) throwf(env, OOM, "out of memory");
  else r = new_utf8(env, out.p, out.n);
  free(out.p);
done:
  obj_release(cls); obj_release(img);
  return r;
}
