/*
 * Stand-in for the customer display's modem lines. A pty has none, so
 * TIOCMGET fails on it and the service sees the display offline (DSR false).
 * Loaded with LD_PRELOAD, this wraps ioctl and answers a failed TIOCMGET with
 * DSR, CTS and CD set, as a connected display does. Every other call is
 * passed on unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, void *);
    va_list ap;
    void *arg;
    int rc;

    va_start(ap, request);
    arg = va_arg(ap, void *);
    va_end(ap);
    if (!real_ioctl)
        real_ioctl = (int (*)(int, unsigned long, void *))dlsym(RTLD_NEXT, "ioctl");
    rc = real_ioctl(fd, request, arg);
    if (rc < 0 && request == TIOCMGET && arg) {
        *(int *)arg = TIOCM_DSR | TIOCM_CTS | TIOCM_CD;
        rc = 0;
    }
    return rc;
}
