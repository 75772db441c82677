/*
 * Stand-in for the maker's native library cmdownloaderlib (not the maker's code): the two JNI calls of
 * com.garvanix.cmromdownloader.delta.Native, working on open file descriptors and returning 1 on
 * success, 0 on any failure.
 *
 * zipcleaner(src, out, 1): copies the source build into out (mode 1 is a plain copy; other modes are
 * not supported and fail).
 * deltaprocess2(src, delta, out): rebuilds the new build into out from the source and a delta in this
 * stand-in's own format (little-endian):
 *   "CMDLDLT1"  u64 target size
 *   then ops: 'C' u64 offset u64 length (copy from the source) | 'I' u64 length, bytes (insert) | 'E' (end)
 * An unknown op, an op out of bounds or a target of another length fails.
 * Blocks of zeros are left as holes (the file is sized at the end), as cp --sparse does.
 * Built by gcc during the Maven build (pom.xml) for the machine it runs on, into target/native.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define CHUNK (1 << 20)

static int read_full(int fd, void *buf, size_t len, off_t off) {
    size_t done = 0;
    while (done < len) {
        ssize_t n = pread(fd, (char *) buf + done, len - done, off + done);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return 0;
        done += (size_t) n;
    }
    return 1;
}

static int is_zero(const char *buf, size_t len) {
    for (size_t i = 0; i < len; i++)
        if (buf[i]) return 0;
    return 1;
}

static int write_full(int fd, const char *buf, size_t len, off_t off) {
    if (is_zero(buf, len)) return 1;   /* a hole reads back as zeros */
    size_t done = 0;
    while (done < len) {
        ssize_t n = pwrite(fd, buf + done, len - done, off + done);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return 0;
        done += (size_t) n;
    }
    return 1;
}

/* copies len bytes from in at in_off to out at out_off */
static int copy_range(int in, off_t in_off, int out, off_t out_off, uint64_t len, char *buf) {
    while (len > 0) {
        size_t n = len < CHUNK ? (size_t) len : CHUNK;
        if (!read_full(in, buf, n, in_off) || !write_full(out, buf, n, out_off)) return 0;
        in_off += n;
        out_off += n;
        len -= n;
    }
    return 1;
}

static int read_u64(int fd, off_t *pos, uint64_t *value) {
    unsigned char b[8];
    if (!read_full(fd, b, 8, *pos)) return 0;
    *value = 0;
    for (int i = 7; i >= 0; i--) *value = (*value << 8) | b[i];
    *pos += 8;
    return 1;
}

static off_t size_of(int fd) {
    struct stat st;
    return fstat(fd, &st) == 0 ? st.st_size : -1;
}

/* the descriptors are duplicated, so a close of the caller's ones meanwhile does not touch the work */
static int dup_all(int *fds, int n) {
    for (int i = 0; i < n; i++) {
        fds[i] = fds[i] < 0 ? -1 : dup(fds[i]);
        if (fds[i] < 0) {
            while (--i >= 0) close(fds[i]);
            return 0;
        }
    }
    return 1;
}

static void close_all(int *fds, int n) {
    for (int i = 0; i < n; i++) close(fds[i]);
}

static int copy_file(int src, int out) {
    off_t size = size_of(src);
    char *buf = malloc(CHUNK);
    int ok = size >= 0 && buf != NULL && ftruncate(out, 0) == 0
             && copy_range(src, 0, out, 0, (uint64_t) size, buf) && ftruncate(out, size) == 0;
    free(buf);
    return ok;
}

static int apply_delta(int src, int delta, int out) {
    off_t src_size = size_of(src), delta_size = size_of(delta), pos = 8, written = 0;
    uint64_t target, a, b;
    char magic[8];
    char *buf = malloc(CHUNK);
    int ok = 0;
    if (buf == NULL || src_size < 0 || delta_size < 0 || ftruncate(out, 0) != 0) goto done;
    if (!read_full(delta, magic, 8, 0) || memcmp(magic, "CMDLDLT1", 8) != 0) goto done;
    if (!read_u64(delta, &pos, &target)) goto done;
    for (;;) {
        char op;
        if (!read_full(delta, &op, 1, pos)) goto done;
        pos += 1;
        if (op == 'E') break;
        if (op == 'C') {
            if (!read_u64(delta, &pos, &a) || !read_u64(delta, &pos, &b)) goto done;
            if (a > (uint64_t) src_size || b > (uint64_t) src_size - a || written + b > target) goto done;
            if (!copy_range(src, (off_t) a, out, written, b, buf)) goto done;
        } else if (op == 'I') {
            if (!read_u64(delta, &pos, &b)) goto done;
            if (b > (uint64_t) (delta_size - pos) || written + b > target) goto done;
            if (!copy_range(delta, pos, out, written, b, buf)) goto done;
            pos += b;
        } else {
            goto done;
        }
        written += b;
    }
    ok = (uint64_t) written == target && ftruncate(out, written) == 0;
done:
    free(buf);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_garvanix_cmromdownloader_delta_Native_zipcleaner(JNIEnv *env, jclass cls, jint src, jint out, jint mode) {
    int fds[2] = {src, out};
    if (mode != 1 || src == out || !dup_all(fds, 2)) return 0;
    int ok = copy_file(fds[0], fds[1]);
    close_all(fds, 2);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_garvanix_cmromdownloader_delta_Native_deltaprocess2(JNIEnv *env, jclass cls, jint src, jint delta, jint out) {
    int fds[3] = {src, delta, out};
    if (src == out || delta == out || !dup_all(fds, 3)) return 0;
    int ok = apply_delta(fds[0], fds[1], fds[2]);
    close_all(fds, 3);
    return ok ? 1 : 0;
}
