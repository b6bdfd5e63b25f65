/*
 * libgifView: the GIF decoder and frame store behind com.norraVik.widget.GifView.
 * Decode() reads a whole GIF87a/89a file, composites every frame onto the logical screen (with the
 * frames' disposal and transparency) and keeps the frames as premultiplied RGBA bytes (the order
 * Bitmap.copyPixelsFromBuffer expects on Android for ARGB_8888). Java holds a handle: an index into
 * a table, from 1 up and never reused; 0 and released handles make every call a no-op.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width, height, frames, current, paused;
    uint8_t *pixels; /* frames * width * height * 4 */
} Gif;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Gif **table;
static int used, capacity;

/* ---- reading ---- */

typedef struct {
    const uint8_t *p;
    size_t len, pos;
} Reader;

static int byte(Reader *r) { return r->pos < r->len ? r->p[r->pos++] : -1; }

static int u16(Reader *r) {
    int lo = byte(r), hi = byte(r);
    return lo < 0 || hi < 0 ? -1 : lo | hi << 8;
}

/* Concatenates data sub-blocks into *out (malloc'd); returns the length or -1 if truncated. */
static long sub_blocks(Reader *r, uint8_t **out) {
    size_t n = 0, cap = 256;
    uint8_t *buf = out ? malloc(cap) : NULL;
    for (;;) {
        int size = byte(r);
        if (size < 0 || r->pos + size > r->len) { free(buf); return -1; }
        if (size == 0) break;
        if (out) {
            if (n + size > cap) { while (n + size > cap) cap *= 2; buf = realloc(buf, cap); }
            memcpy(buf + n, r->p + r->pos, size);
        }
        r->pos += size;
        n += size;
    }
    if (out) *out = buf;
    return (long) n;
}

/* LZW-decodes data into count colour indexes (missing ones stay 0); returns 0, or -1 on a bad code size. */
static int lzw(const uint8_t *data, long len, int min_size, uint8_t *out, long count) {
    static __thread uint16_t prefix[4096];
    static __thread uint8_t suffix[4096], stack[4097];
    if (min_size < 2 || min_size > 8) return -1;
    int clear = 1 << min_size, end = clear + 1, size = min_size + 1, next = clear + 2, old = -1;
    uint8_t first = 0;
    uint32_t bits = 0;
    int nbits = 0;
    long pos = 0, o = 0;
    for (int i = 0; i < clear; i++) { prefix[i] = 0; suffix[i] = (uint8_t) i; }
    while (o < count) {
        while (nbits < size && pos < len) { bits |= (uint32_t) data[pos++] << nbits; nbits += 8; }
        if (nbits < size) break;
        int code = bits & ((1 << size) - 1);
        bits >>= size;
        nbits -= size;
        if (code == clear) { size = min_size + 1; next = clear + 2; old = -1; continue; }
        if (code == end) break;
        if (old < 0) {
            if (code >= clear) break;
            out[o++] = first = (uint8_t) code;
            old = code;
            continue;
        }
        int in = code, sp = 0;
        if (code >= next) { /* the code being defined: old's string plus its first byte */
            if (code > next) break;
            stack[sp++] = first;
            code = old;
        }
        while (code >= clear) { stack[sp++] = suffix[code]; code = prefix[code]; }
        stack[sp++] = first = suffix[code];
        while (sp > 0 && o < count) out[o++] = stack[--sp];
        if (next < 4096) {
            prefix[next] = (uint16_t) old;
            suffix[next] = first;
            next++;
            if (next == 1 << size && size < 12) size++;
        }
        old = in;
    }
    return 0;
}

static void put(uint8_t *px, const uint8_t *rgb) { px[0] = rgb[0]; px[1] = rgb[1]; px[2] = rgb[2]; px[3] = 255; }

static void gif_free(Gif *g) {
    if (g) { free(g->pixels); free(g); }
}

static Gif *decode(const uint8_t *data, size_t len) {
    Reader r = {data, len, 0};
    if (len < 13 || memcmp(data, "GIF8", 4) != 0) return NULL;
    r.pos = 6;
    int w = u16(&r), h = u16(&r), flags = byte(&r);
    byte(&r); /* background colour: frames clear to transparent instead, as browsers do */
    byte(&r); /* aspect */
    if (w <= 0 || h <= 0 || (long) w * h > 64L * 1024 * 1024) return NULL;
    uint8_t global[768];
    int global_n = 0;
    if (flags & 0x80) {
        global_n = 2 << (flags & 7);
        if (r.pos + global_n * 3 > len) return NULL;
        memcpy(global, data + r.pos, global_n * 3);
        r.pos += global_n * 3;
    }
    size_t frame_bytes = (size_t) w * h * 4;
    Gif *g = calloc(1, sizeof(Gif));
    g->width = w;
    g->height = h;
    uint8_t *canvas = calloc(1, frame_bytes), *saved = malloc(frame_bytes);
    int disposal = 0, transparent = -1;
    for (int done = 0; !done;) {
        switch (byte(&r)) {
        case 0x21: {
            int label = byte(&r);
            if (label == 0xF9) {
                uint8_t *ext;
                long n = sub_blocks(&r, &ext);
                if (n < 0) { done = 1; break; }
                if (n >= 4) {
                    disposal = ext[0] >> 2 & 7;
                    transparent = ext[0] & 1 ? ext[3] : -1;
                }
                free(ext);
            } else if (sub_blocks(&r, NULL) < 0) {
                done = 1;
            }
            break;
        }
        case 0x2C: {
            int fx = u16(&r), fy = u16(&r), fw = u16(&r), fh = u16(&r), f = byte(&r);
            if (f < 0) { done = 1; break; }
            const uint8_t *colours = global;
            int colours_n = global_n;
            if (f & 0x80) {
                colours_n = 2 << (f & 7);
                if (r.pos + colours_n * 3 > len) { done = 1; break; }
                colours = data + r.pos;
                r.pos += colours_n * 3;
            }
            int min_size = byte(&r);
            uint8_t *lzw_data;
            long n = sub_blocks(&r, &lzw_data);
            if (n < 0 || fw <= 0 || fh <= 0) { done = n < 0; free(n < 0 ? NULL : lzw_data); break; }
            uint8_t *idx = calloc(1, (size_t) fw * fh);
            int bad = lzw(lzw_data, n, min_size, idx, (long) fw * fh);
            free(lzw_data);
            if (bad) { free(idx); done = 1; break; }
            if (disposal == 3) memcpy(saved, canvas, frame_bytes);
            static const int start[] = {0, 4, 2, 1}, step[] = {8, 8, 4, 2};
            int pass = 0, row = 0;
            for (int y = 0; y < fh; y++) {
                int dy = y;
                if (f & 0x40) { /* interlaced rows: 0,8,..; 4,12,..; 2,6,..; 1,3,.. */
                    while (row >= fh) { pass++; row = start[pass]; }
                    dy = row;
                    row += step[pass];
                }
                int cy = fy + dy;
                if (cy >= h) continue;
                for (int x = 0; x < fw && fx + x < w; x++) {
                    int c = idx[(size_t) y * fw + x];
                    if (c != transparent && c < colours_n) put(canvas + ((size_t) cy * w + fx + x) * 4, colours + c * 3);
                }
            }
            free(idx);
            g->pixels = realloc(g->pixels, frame_bytes * (g->frames + 1));
            memcpy(g->pixels + frame_bytes * g->frames++, canvas, frame_bytes);
            if (disposal == 2) {
                for (int y = fy; y < fy + fh && y < h; y++)
                    if (fx < w) memset(canvas + ((size_t) y * w + fx) * 4, 0, (size_t) ((fx + fw > w ? w : fx + fw) - fx) * 4);
            } else if (disposal == 3) {
                memcpy(canvas, saved, frame_bytes);
            }
            disposal = 0;
            transparent = -1;
            break;
        }
        default: /* 0x3B trailer, end of data or an unknown block */
            done = 1;
        }
    }
    free(canvas);
    free(saved);
    if (g->frames == 0) { gif_free(g); return NULL; }
    return g;
}

/* ---- handles (the table is locked: Decode may run on any thread) ---- */

static Gif *get(jint handle) {
    return handle > 0 && handle <= used ? table[handle - 1] : NULL;
}

#define FN(name) Java_com_norraVik_widget_GifView_##name
#define WITH_GIF(handle, stmt) do { pthread_mutex_lock(&lock); Gif *g = get(handle); if (g) { stmt; } pthread_mutex_unlock(&lock); } while (0)

JNIEXPORT jint JNICALL FN(Decode)(JNIEnv *env, jobject thiz, jbyteArray in) {
    if (in == NULL) return 0;
    jsize len = (*env)->GetArrayLength(env, in);
    uint8_t *data = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) data);
    Gif *g = decode(data, (size_t) len);
    free(data);
    if (!g) return 0;
    pthread_mutex_lock(&lock);
    if (used == capacity) {
        capacity = capacity ? capacity * 2 : 16;
        table = realloc(table, sizeof(Gif *) * capacity);
    }
    table[used++] = g;
    jint handle = used;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL FN(Release)(JNIEnv *env, jobject thiz, jint handle) {
    WITH_GIF(handle, table[handle - 1] = NULL; gif_free(g));
}

JNIEXPORT jint JNICALL FN(GetDecodeWidth)(JNIEnv *env, jobject thiz, jint handle) {
    jint v = 0;
    WITH_GIF(handle, v = g->width);
    return v;
}

JNIEXPORT jint JNICALL FN(GetDecodeHeight)(JNIEnv *env, jobject thiz, jint handle) {
    jint v = 0;
    WITH_GIF(handle, v = g->height);
    return v;
}

/* The frame count. */
JNIEXPORT jint JNICALL FN(GetDecodeSize)(JNIEnv *env, jobject thiz, jint handle) {
    jint v = 0;
    WITH_GIF(handle, v = g->frames);
    return v;
}

/* Writes the current frame to the buffer's start (its position is ignored), without advancing. */
JNIEXPORT void JNICALL FN(Render)(JNIEnv *env, jobject thiz, jint handle, jobject buffer) {
    if (!buffer) return;
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity_bytes = (*env)->GetDirectBufferCapacity(env, buffer) * 2; /* a ShortBuffer */
    if (!dst || capacity_bytes <= 0) return;
    WITH_GIF(handle, {
        size_t frame_bytes = (size_t) g->width * g->height * 4;
        memcpy(dst, g->pixels + frame_bytes * g->current,
               (size_t) capacity_bytes < frame_bytes ? (size_t) capacity_bytes : frame_bytes);
    });
}

/* Next frame, looping; nothing while paused. */
JNIEXPORT void JNICALL FN(MoveFrameJni)(JNIEnv *env, jobject thiz, jint handle) {
    WITH_GIF(handle, if (!g->paused) g->current = (g->current + 1) % g->frames);
}

JNIEXPORT void JNICALL FN(SetIsPause)(JNIEnv *env, jobject thiz, jint handle, jboolean pause) {
    WITH_GIF(handle, g->paused = pause ? 1 : 0);
}

JNIEXPORT void JNICALL FN(SetCurrentFrame)(JNIEnv *env, jobject thiz, jint handle, jint frame) {
    WITH_GIF(handle, if (frame >= 0 && frame < g->frames) g->current = frame);
}
