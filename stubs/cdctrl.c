/*
 * Stand-in for the cash drawer's native port library libcdctrl.so, which
 * com.galnorel.jpos.CashDrawerCtrl loads. The drawer is not here: this one
 * keeps two drawers in memory. Ports: 0 is drawer 1, 1 is drawer 2, 2 is both.
 * A drawer that is opened stays open for about two seconds, then is closed,
 * as a clerk would push it shut. Beep writes one line to standard error.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define OPEN_MS 2000

static long long closeAt[2]; /* when each drawer is pushed shut, in ms */

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int is_open(int drawer)
{
    return now_ms() < closeAt[drawer];
}

JNIEXPORT void JNICALL Java_com_galnorel_jpos_CashDrawerCtrl_Init(JNIEnv *env, jobject self)
{
    closeAt[0] = closeAt[1] = 0;
}

JNIEXPORT void JNICALL Java_com_galnorel_jpos_CashDrawerCtrl_openDrawer(JNIEnv *env, jobject self, jint port)
{
    long long until = now_ms() + OPEN_MS;
    if (port == 0 || port == 2)
        closeAt[0] = until;
    if (port == 1 || port == 2)
        closeAt[1] = until;
}

JNIEXPORT jboolean JNICALL Java_com_galnorel_jpos_CashDrawerCtrl_isDrawerOpen(JNIEnv *env, jobject self, jint port)
{
    if (port == 2)
        return is_open(0) || is_open(1);
    return (port == 0 || port == 1) && is_open(port);
}

JNIEXPORT void JNICALL Java_com_galnorel_jpos_CashDrawerCtrl_Beep(JNIEnv *env, jobject self, jint frequency, jint duration)
{
    fprintf(stderr, "cdctrl: beep %d Hz for %d ms\n", frequency, duration);
    fflush(stderr);
}
