/*
 * Stand-in for the native libraries that AvClipCore loads (libijkffmpeg and libAvClipCore),
 * which can't be had here. Its command() splits the command line at whitespace and runs it,
 * that is Debian's ffmpeg program, and returns the program's exit status (-1 when it can't run).
 * The build compiles it into target/native/libAvClipCore.so, beside an empty libijkffmpeg.so.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_tv_danmaku_ijk_media_player_AvClipCore_command(JNIEnv *env, jobject thiz, jstring strCmd)
{
    const char *chars = (*env)->GetStringUTFChars(env, strCmd, NULL);
    char *line = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, strCmd, chars);

    char *argv[64];
    int argc = 0;
    for (char *arg = strtok(line, " \t\r\n"); arg != NULL && argc < 63; arg = strtok(NULL, " \t\r\n")) {
        argv[argc++] = arg;
    }
    argv[argc] = NULL;

    int status = -1;
    pid_t pid = argc > 0 ? fork() : -1;
    if (pid == 0) {
        /* no terminal: the program reads nothing and writes its messages to stderr */
        int devnull = open("/dev/null", O_RDONLY);
        dup2(devnull, 0);
        dup2(2, 1);
        execvp(argv[0], argv);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid) {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    } else {
        status = -1;
    }
    free(line);
    return status;
}
