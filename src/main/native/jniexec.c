/*
 * Native part of com.calvodex.eum.util.CmdExecutor.
 *
 * jniExecuteCommand(Object[] args), args = [ "/bin/sh" | " " , param..., outFileName ]
 *   - slot 0 "/bin/sh" (any non-blank text): run  slot0 param...   (the shell runs the script)
 *   - slot 0 blank (" "):                   run  param...          (direct, PATH lookup)
 *   - stdout and stderr go to the file CMDProcess reads (CMDProcess.getFullPath(outFileName),
 *     i.e. <root>/temp/<outFileName>), whole lines at a time; after the command ends the line
 *     "Script execution completed" is appended (the marker CMDProcess waits for).
 * Returns at once: 0 when the command was launched, non-zero otherwise.
 * A short-lived child forks the waiter and exits (reaped here); the waiter runs the command,
 * copies its output, reaps it and writes the marker, then exits (orphan, reaped by init).
 * No zombies; the command gets stdin from /dev/null and none of the JVM's other descriptors.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o home/lib/native/jniexec-64.so src/main/native/jniexec.c
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define MARKER "Script execution completed\n"
#define LINE_BUF 16384

/* Copy a Java String (or null -> "") into malloc'd memory; NULL on failure. */
static char *copy_string(JNIEnv *env, jobject obj) {
    const char *utf;
    char *copy;
    if (obj == NULL) {
        return strdup("");
    }
    if (!(*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "java/lang/String"))) {
        return NULL;
    }
    utf = (*env)->GetStringUTFChars(env, (jstring) obj, NULL);
    if (utf == NULL) {
        return NULL;
    }
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, (jstring) obj, utf);
    return copy;
}

/* Element i of the argument array as a malloc'd C string; NULL on failure. */
static char *element(JNIEnv *env, jobjectArray arr, jsize i) {
    jobject obj = (*env)->GetObjectArrayElement(env, arr, i);
    char *copy = copy_string(env, obj);
    if (obj != NULL) {
        (*env)->DeleteLocalRef(env, obj);
    }
    return copy;
}

/* Output path as CMDProcess computes it (private String getFullPath(String)), so writer and
 * reader always agree. Falls back to ${eum.home}/temp/<name>. Result is malloc'd or NULL. */
static char *output_path(JNIEnv *env, jstring name) {
    char *path = NULL;
    jclass cls = (*env)->FindClass(env, "com/calvodex/eum/util/CMDProcess");
    if (cls != NULL) {
        jmethodID mid = (*env)->GetMethodID(env, cls, "getFullPath", "(Ljava/lang/String;)Ljava/lang/String;");
        jobject obj = mid != NULL ? (*env)->AllocObject(env, cls) : NULL;
        if (obj != NULL) {
            jobject res = (*env)->CallObjectMethod(env, obj, mid, name);
            if (res != NULL && !(*env)->ExceptionCheck(env)) {
                path = copy_string(env, res);
            }
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (path == NULL) {
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jmethodID gp = sys != NULL ? (*env)->GetStaticMethodID(env, sys, "getProperty",
                "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
        jobject home = NULL;
        char *root, *file;
        if (gp != NULL) {
            home = (*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "eum.home"));
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            home = NULL;
        }
        root = home != NULL ? copy_string(env, home) : strdup(".");
        file = copy_string(env, name);
        if (root != NULL && file != NULL) {
            size_t len = strlen(root) + strlen(file) + 8;
            path = malloc(len);
            if (path != NULL) {
                strcpy(path, root);
                strcat(path, "/temp/");
                strcat(path, file);
            }
        }
        free(root);
        free(file);
    }
    return path;
}

/* mkdir -p of the directory part of path. */
static void make_parent_dirs(const char *path) {
    char *dir = strdup(path);
    char *p;
    if (dir == NULL) {
        return;
    }
    p = strrchr(dir, '/');
    if (p != NULL && p != dir) {
        *p = '\0';
        for (p = dir + 1; *p != '\0'; p++) {
            if (*p == '/') {
                *p = '\0';
                mkdir(dir, 0755);
                *p = '/';
            }
        }
        mkdir(dir, 0755);
    }
    free(dir);
}

static void write_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = write(fd, buf, len);
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            return;
        }
        buf += n;
        len -= (size_t) n;
    }
}

static void write_str(int fd, const char *text) {
    write_all(fd, text, strlen(text));
}

/* Child side of fork() in a multi-threaded JVM: only async-signal-safe calls from here on. */
static void reset_child_state(int outfd) {
    struct sigaction dfl, old;
    sigset_t none;
    int sig, nul;
    struct rlimit rl;

    /* Drop the JVM's signal handlers (keep signals that are ignored, e.g. under nohup). */
    memset(&dfl, 0, sizeof(dfl));
    dfl.sa_handler = SIG_DFL;
    for (sig = 1; sig < NSIG; sig++) {
        if (sig == SIGKILL || sig == SIGSTOP) {
            continue;
        }
        if (sigaction(sig, NULL, &old) == 0 && old.sa_handler != SIG_IGN) {
            sigaction(sig, &dfl, NULL);
        }
    }
    sigemptyset(&none);
    sigprocmask(SIG_SETMASK, &none, NULL);

    /* fd 0 = /dev/null, fd 3 = output file, everything else (JVM sockets, jars...) closed. */
    nul = open("/dev/null", O_RDONLY);
    if (nul >= 0 && nul != 0) {
        dup2(nul, 0);
        close(nul);
    }
    if (outfd != 3) {
        dup2(outfd, 3);
    }
#ifdef SYS_close_range
    if (syscall(SYS_close_range, 4U, ~0U, 0U) == 0) {
        return;
    }
#endif
    if (getrlimit(RLIMIT_NOFILE, &rl) != 0 || rl.rlim_cur == RLIM_INFINITY || rl.rlim_cur > 65536) {
        rl.rlim_cur = 65536;
    }
    for (sig = 4; sig < (int) rl.rlim_cur; sig++) {
        close(sig);
    }
}

/* Write the complete lines held in buf to fd 3 (everything if buf is full); returns what is left. */
static size_t flush_lines(char *buf, size_t len) {
    size_t k = len;
    while (k > 0 && buf[k - 1] != '\n') {
        k--;
    }
    if (k == 0 && len == LINE_BUF) {
        k = len;
    }
    if (k > 0) {
        write_all(3, buf, k);
        memmove(buf, buf + k, len - k);
    }
    return len - k;
}

/* Write the rest of the output, on a line of its own the marker, in one write. */
static void finish(char *buf, size_t len) {
    if (len > 0 && buf[len - 1] != '\n') {
        buf[len++] = '\n';
    }
    memcpy(buf + len, MARKER, strlen(MARKER));
    write_all(3, buf, len + strlen(MARKER));
}

/* Waiter process: run the command with stdout+stderr on a pipe and copy its output to fd 3 a
 * whole line at a time (CMDProcess tails the file with readLine, a half-written line would be
 * split in two); when the command has ended append the marker. Output from background
 * processes that still hold the pipe is copied on after the marker until they close it. */
static void run_and_mark(char **argv) {
    char buf[LINE_BUF + sizeof(MARKER) + 1];
    size_t len = 0;
    int p[2], status, done = 0, i;
    ssize_t n;
    pid_t pid = -1;
    struct pollfd pfd;

    if (pipe(p) == 0) {
        pid = fork();
        if (pid == 0) {
            dup2(p[1], 1);
            dup2(p[1], 2);
            close(p[0]);
            close(p[1]);
            close(3);
            execvp(argv[0], argv);
            write_str(2, "jniexec: cannot execute ");
            write_str(2, argv[0]);
            write_str(2, "\n");
            _exit(127);
        }
        close(p[1]);
        if (pid < 0) {
            close(p[0]);
        }
    }
    if (pid < 0) {
        write_str(3, "jniexec: cannot start the command\n");
        finish(buf, 0);
        close(3);
        return;
    }
    pfd.fd = p[0];
    pfd.events = POLLIN;
    for (;;) {
        pfd.revents = 0;
        if (poll(&pfd, 1, done ? -1 : 200) > 0) {
            n = read(p[0], buf + len, LINE_BUF - len);
            if (n == 0) {
                break; /* every writer has closed the pipe */
            }
            if (n < 0) {
                if (errno == EINTR || errno == EAGAIN) {
                    continue;
                }
                break;
            }
            len = flush_lines(buf, len + (size_t) n);
        }
        if (!done && waitpid(pid, &status, WNOHANG) == pid) {
            /* The command has ended but something it started still holds the pipe:
             * take what is already there, then mark the end. */
            for (i = 0; i < 64; i++) {
                pfd.revents = 0;
                if (poll(&pfd, 1, 0) <= 0 || (n = read(p[0], buf + len, LINE_BUF - len)) <= 0) {
                    break;
                }
                len = flush_lines(buf, len + (size_t) n);
            }
            finish(buf, len);
            len = 0;
            done = 1;
        }
    }
    if (!done) {
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
        }
        finish(buf, len);
    } else if (len > 0) {
        write_all(3, buf, len);
    }
    close(p[0]);
    close(3);
}

JNIEXPORT jint JNICALL Java_com_calvodex_eum_util_CmdExecutor_jniExecuteCommand(JNIEnv *env, jobject self,
        jobjectArray params) {
    jsize n, i;
    int argc = 0, outfd, status, rc = 1;
    char **argv = NULL;
    char *first = NULL, *path = NULL;
    jobject last;
    pid_t pid;
    (void) self;

    if (params == NULL) {
        return 2;
    }
    n = (*env)->GetArrayLength(env, params);
    if (n < 3) { /* slot 0, at least one parameter, output file name */
        return 3;
    }
    argv = calloc((size_t) n, sizeof(char *));
    first = element(env, params, 0);
    if (argv == NULL || first == NULL) {
        goto done;
    }
    if (strspn(first, " \t") != strlen(first)) { /* non-blank slot 0: the interpreter, e.g. /bin/sh */
        argv[argc++] = first;
        first = NULL;
    }
    for (i = 1; i < n - 1; i++) {
        argv[argc] = element(env, params, i);
        if (argv[argc] == NULL) {
            goto done;
        }
        argc++;
    }
    argv[argc] = NULL;
    if (argc == 0 || argv[0][0] == '\0') {
        rc = 4;
        goto done;
    }

    last = (*env)->GetObjectArrayElement(env, params, n - 1);
    if (last == NULL) {
        rc = 5;
        goto done;
    }
    path = output_path(env, (jstring) last);
    if (path == NULL) {
        rc = 6;
        goto done;
    }
    make_parent_dirs(path);
    outfd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_APPEND | O_CLOEXEC, 0644);
    if (outfd < 0) {
        rc = 7;
        goto done;
    }

    pid = fork();
    if (pid == 0) {
        /* Short-lived child: start the waiter and leave at once. */
        pid_t waiter = fork();
        if (waiter == 0) {
            reset_child_state(outfd);
            run_and_mark(argv);
            _exit(0);
        }
        _exit(waiter > 0 ? 0 : 1);
    }
    close(outfd);
    if (pid < 0) {
        rc = 8;
        goto done;
    }
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            status = -1;
            break;
        }
    }
    rc = (status != -1 && WIFEXITED(status) && WEXITSTATUS(status) == 0) ? 0 : 9;

done:
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (argv != NULL) {
        for (i = 0; i < argc; i++) {
            free(argv[i]);
        }
        free(argv);
    }
    free(first);
    free(path);
    return rc;
}
