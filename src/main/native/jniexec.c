/*
 * Native part of com.calvodex.eum.util.CmdExecutor.
 *
 * jniExecuteCommand(Object[] args), args = [ "/bin/sh" | " " , param..., outFileName ]
 *   - slot 0 "/bin/sh" (any non-blank text): run  slot0 param...   (the shell runs the script)
 *   - slot 0 blank (" "):                   run  param...          (direct, PATH lookup)
 *   - stdout and stderr go to the file CMDProcess reads (CMDProcess.getFullPath(outFileName),
 *     i.e. <root>/temp/<outFileName>); after the command ends the line
 *     "Script execution completed" is appended (the marker CMDProcess waits for).
 * Returns at once: 0 when the command was launched, non-zero otherwise.
 * A short-lived child forks the waiter and exits (reaped here); the waiter runs the command,
 * reaps it and writes the marker, then exits (orphan, reaped by init). No zombies.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o home/lib/native/jniexec-64.so src/main/native/jniexec.c
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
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

/* Waiter process: run the command with output on fd 3, reap it, append the marker. */
static void run_and_mark(char **argv) {
    pid_t pid = fork();
    int status;
    struct stat st;
    char last;

    if (pid == 0) {
        dup2(3, 1);
        dup2(3, 2);
        close(3);
        execvp(argv[0], argv);
        write_all(2, "jniexec: cannot execute ", 24);
        write_all(2, argv[0], strlen(argv[0]));
        write_all(2, "\n", 1);
        _exit(127);
    }
    if (pid > 0) {
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
        }
    } else {
        write_all(3, "jniexec: fork failed\n", 21);
    }
    /* The marker must start a line of its own. */
    if (fstat(3, &st) == 0 && st.st_size > 0 && pread(3, &last, 1, st.st_size - 1) == 1 && last != '\n') {
        write_all(3, "\n", 1);
    }
    write_all(3, MARKER, strlen(MARKER));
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
    outfd = open(path, O_RDWR | O_CREAT | O_TRUNC | O_APPEND | O_CLOEXEC, 0644);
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
