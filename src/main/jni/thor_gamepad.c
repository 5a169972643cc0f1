/*
 * Native side of ThorGamepad. grab opens /dev/input/<event>, checks that it is the node behind the
 * sysfs directory and the name and identity ThorGamepad selected, grabs it exclusively, fills
 * info with the wake handle and the per-axis calibration GamepadEvents reads, and returns the
 * descriptor, or -2 while a gamepad input is still held. read blocks until events arrive or the
 * wake handle is signalled and returns the number of (type, code, value) triples, 0 after a wake
 * and -1 once the device is gone. stop signals the wake handle; dispose releases both handles.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <unistd.h>

#include <linux/input.h>

#define NOT_THIS_TIME (-2)
#define BATCH 64
#define KEYS 768

static jint fail(JNIEnv *env, int fd, const char *message) {
    if (fd >= 0) close(fd);
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
    return -1;
}

/* True when the "major:minor" line in <device>/dev names the opened character node. */
static int same_node(const char *device, int fd) {
    char path[4096];
    unsigned int major_id, minor_id;
    struct stat node;
    if (snprintf(path, sizeof path, "%s/dev", device) >= (int) sizeof path) return 0;
    FILE *file = fopen(path, "re");
    if (file == NULL) return 0;
    int parsed = fscanf(file, "%u:%u", &major_id, &minor_id);
    fclose(file);
    return parsed == 2 && fstat(fd, &node) == 0 && S_ISCHR(node.st_mode)
            && major(node.st_rdev) == major_id && minor(node.st_rdev) == minor_id;
}

JNIEXPORT jint JNICALL Java_io_github_dalmedex_ThorGamepad_grab(JNIEnv *env, jclass clazz,
        jstring event, jstring device, jstring name, jintArray identity, jboolean thor,
        jintArray axes, jintArray keys, jintArray info) {
    (void) clazz;
    (void) thor;
    char path[256];
    const char *node = (*env)->GetStringUTFChars(env, event, NULL);
    if (node == NULL) return -1;
    snprintf(path, sizeof path, "/dev/input/%s", node);
    (*env)->ReleaseStringUTFChars(env, event, node);
    int fd = open(path, O_RDONLY | O_NONBLOCK | O_CLOEXEC);
    char actual[256] = {0};
    struct input_id id;
    if (fd < 0 || ioctl(fd, EVIOCGNAME(sizeof actual - 1), actual) < 0
            || ioctl(fd, EVIOCGID, &id) < 0)
        return fail(env, fd, "手柄节点不可用");

    // The node must still be the sysfs device ThorGamepad classified, with the same name and
    // identity (bus, vendor, product, version).
    jint expected[4];
    (*env)->GetIntArrayRegion(env, identity, 0, 4, expected);
    const char *sys = (*env)->GetStringUTFChars(env, device, NULL);
    const char *wanted = (*env)->GetStringUTFChars(env, name, NULL);
    int same = sys != NULL && wanted != NULL && !(*env)->ExceptionCheck(env)
            && same_node(sys, fd) && strcmp(actual, wanted) == 0
            && expected[0] == id.bustype && expected[1] == id.vendor
            && expected[2] == id.product && expected[3] == id.version;
    if (sys != NULL) (*env)->ReleaseStringUTFChars(env, device, sys);
    if (wanted != NULL) (*env)->ReleaseStringUTFChars(env, name, wanted);
    if ((*env)->ExceptionCheck(env)) {
        close(fd);
        return -1;
    }
    if (!same) return fail(env, fd, "手柄已更换，请重试");
    if (ioctl(fd, EVIOCGRAB, 1) < 0) return fail(env, fd, "手柄节点不可用");

    // Calibration as GamepadEvents indexes it: stick i at 1+3i (minimum, maximum, flat), the
    // triggers at 13-14 and 15-16 (minimum, maximum). Absent axes (-1) keep zeros.
    jint code[8], table[KEYS], out[17] = {0};
    struct input_absinfo abs[8];
    (*env)->GetIntArrayRegion(env, axes, 0, 8, code);
    (*env)->GetIntArrayRegion(env, keys, 0, KEYS, table);
    if ((*env)->ExceptionCheck(env)) {
        close(fd);
        return -1;
    }
    for (int i = 0; i < 8; i++) {
        if (code[i] < 0) continue;
        if (code[i] > ABS_MAX || ioctl(fd, EVIOCGABS(code[i]), &abs[i]) < 0)
            return fail(env, fd, "暂不支持这种手柄轴布局");
        if (i < 4) {
            out[1 + i * 3] = abs[i].minimum;
            out[2 + i * 3] = abs[i].maximum;
            out[3 + i * 3] = abs[i].flat;
        } else if (i < 6) {
            out[13 + (i - 4) * 2] = abs[i].minimum;
            out[14 + (i - 4) * 2] = abs[i].maximum;
        }
    }

    // Grabbing hides a later release from the system, so any mapped key held down, a hat off
    // centre or a trigger past the release point (travel above 0.25) makes the caller wait.
    unsigned char held[KEYS / 8] = {0};
    if (ioctl(fd, EVIOCGKEY(sizeof held), held) < 0) return fail(env, fd, "手柄节点不可用");
    int busy = 0;
    for (int key = 0; key < KEYS && !busy; key++)
        busy = (held[key / 8] >> (key % 8) & 1) && table[key] != -1;
    for (int i = 4; i < 8 && !busy; i++) {
        if (code[i] < 0) continue;
        if (i >= 6) busy = abs[i].value != 0;
        else busy = abs[i].maximum > abs[i].minimum
                && (abs[i].value - abs[i].minimum) * 4.0 > abs[i].maximum - abs[i].minimum;
    }
    if (busy) {
        ioctl(fd, EVIOCGRAB, 0);
        close(fd);
        return NOT_THIS_TIME;
    }

    int wake = eventfd(0, EFD_CLOEXEC | EFD_NONBLOCK);
    if (wake < 0) return fail(env, fd, "手柄节点不可用");
    out[0] = wake;
    (*env)->SetIntArrayRegion(env, info, 0, 17, out);
    if ((*env)->ExceptionCheck(env)) {
        close(wake);
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_io_github_dalmedex_ThorGamepad_read(JNIEnv *env, jclass clazz,
        jint fd, jint wake, jintArray batch) {
    (void) clazz;
    struct input_event events[BATCH];
    jint triples[BATCH * 3];
    size_t room = (size_t) (*env)->GetArrayLength(env, batch) / 3;
    if (room > BATCH) room = BATCH;
    if (room == 0) return 0;
    for (;;) {
        struct pollfd wait[2] = {{.fd = wake, .events = POLLIN}, {.fd = fd, .events = POLLIN}};
        if (poll(wait, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        // A wake wins over pending events, so close() stops delivery promptly.
        if (wait[0].revents != 0) return 0;
        if (wait[1].revents & (POLLERR | POLLHUP | POLLNVAL)) return -1;
        ssize_t size = read(fd, events, room * sizeof events[0]);
        if (size < 0) {
            if (errno == EINTR || errno == EAGAIN) continue;
            return -1;
        }
        int count = (int) (size / (ssize_t) sizeof events[0]);
        if (count == 0) return -1;
        for (int i = 0; i < count; i++) {
            triples[i * 3] = events[i].type;
            triples[i * 3 + 1] = events[i].code;
            triples[i * 3 + 2] = events[i].value;
        }
        (*env)->SetIntArrayRegion(env, batch, 0, count * 3, triples);
        return count;
    }
}

JNIEXPORT void JNICALL Java_io_github_dalmedex_ThorGamepad_stop(JNIEnv *env, jclass clazz,
        jint fd, jint wake) {
    (void) env;
    (void) clazz;
    (void) fd;
    eventfd_write(wake, 1);
}

JNIEXPORT void JNICALL Java_io_github_dalmedex_ThorGamepad_dispose(JNIEnv *env, jclass clazz,
        jint fd, jint wake) {
    (void) env;
    (void) clazz;
    ioctl(fd, EVIOCGRAB, 0);
    close(fd);
    close(wake);
}
