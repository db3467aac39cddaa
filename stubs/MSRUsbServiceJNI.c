/*
 * Stand-in for the USB card reader's driver library libMSRUsbServiceJNI.so,
 * which MSRUsbServiceJNI loads. The reader is not here: cards come from the
 * text file named by the environment variable MSR_SWIPES, one swipe a line,
 * "track1|track2|track3|track4", each track without sentinels. While the
 * reader is enabled, the lines not yet read are read as swipes; a swipe with
 * only track 4 is a JIS-II card. Only the natives that the Java code calls
 * are here (SetDecodeMode is never called).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TRACK_LEN 256
#define QUEUE_LEN 64

typedef struct {
    char track[4][TRACK_LEN];
} Swipe;

typedef struct {
    Swipe swipes[QUEUE_LEN];
    int count;
} Queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* the poll thread and the application both call in */
static FILE *swipeFile;
static Queue isoCards, jisTwoCards;
static int deviceEnable, autoDisable, transmitSentinels, decodeData, parseDecodeData, tracksToRead;

/* the data properties of the card handed over last */
static char trackData[4][TRACK_LEN + 2];
static char track1Disc[TRACK_LEN], track2Disc[TRACK_LEN];
static char accountNumber[TRACK_LEN], expirationDate[8], serviceCode[8];
static char title[TRACK_LEN], firstName[TRACK_LEN], middleInitial[TRACK_LEN], surname[TRACK_LEN], suffix[TRACK_LEN];

static void clear_properties(void)
{
    memset(trackData, 0, sizeof trackData);
    track1Disc[0] = track2Disc[0] = accountNumber[0] = expirationDate[0] = serviceCode[0] = 0;
    title[0] = firstName[0] = middleInitial[0] = surname[0] = suffix[0] = 0;
}

/* copies src up to the first stop character (or its end) into dst; returns what follows the stop */
static const char *take(char *dst, const char *src, const char *stops)
{
    size_t n = strcspn(src, stops);
    if (n >= TRACK_LEN)
        n = TRACK_LEN - 1;
    memcpy(dst, src, n);
    dst[n] = 0;
    return src[n] ? src + n + 1 : src + n;
}

/* YYMM, a 3-digit service code, then discretionary data */
static void parse_tail(const char *s, char *expiry, char *service, char *disc)
{
    size_t n = strlen(s);
    snprintf(expiry, 8, "%.4s", s);
    snprintf(service, 8, "%.3s", n > 4 ? s + 4 : "");
    snprintf(disc, TRACK_LEN, "%s", n > 7 ? s + 7 : "");
}

/* SURNAME[ SUFFIX]/FIRST[ M][.TITLE] */
static void parse_name(const char *name)
{
    char part[TRACK_LEN];
    const char *rest = take(part, name, "/");
    take(suffix, take(surname, part, " "), "");
    take(title, take(part, rest, "."), "");
    take(middleInitial, take(firstName, part, " "), "");
}

/* track 1 format B: B account ^ name ^ tail; track 2: account = tail */
static void parse_card(const char *t1, const char *t2)
{
    char name[TRACK_LEN], account[TRACK_LEN], expiry[8], service[8];
    if (t1[0]) {
        const char *rest = take(accountNumber, t1[0] == 'B' ? t1 + 1 : t1, "^");
        parse_tail(take(name, rest, "^"), expirationDate, serviceCode, track1Disc);
        parse_name(name);
    }
    if (t2[0]) {
        parse_tail(take(account, t2, "="), expiry, service, track2Disc);
        if (!t1[0]) { /* account, expiry and service code come from track 2 only without track 1 */
            strcpy(accountNumber, account);
            strcpy(expirationDate, expiry);
            strcpy(serviceCode, service);
        }
    }
}

static void read_swipes(void)
{
    char line[4 * TRACK_LEN];
    pthread_mutex_lock(&lock);
    while (deviceEnable && swipeFile && fgets(line, sizeof line, swipeFile)) {
        Swipe s;
        const char *p = line;
        int i;
        line[strcspn(line, "\r\n")] = 0;
        for (i = 0; i < 4; i++)
            p = take(s.track[i], p, "|");
        if (!s.track[0][0] && !s.track[1][0] && !s.track[2][0]) {
            if (s.track[3][0] && jisTwoCards.count < QUEUE_LEN)
                jisTwoCards.swipes[jisTwoCards.count++] = s;
        } else if (isoCards.count < QUEUE_LEN) {
            isoCards.swipes[isoCards.count++] = s;
        }
    }
    if (swipeFile)
        clearerr(swipeFile); /* lines added later are read on the next poll */
    pthread_mutex_unlock(&lock);
}

/* moves the oldest card of the queue into the data properties; returns the DataEvent status */
static int hand_over(Queue *q)
{
    Swipe s;
    int i, status = 0;
    pthread_mutex_lock(&lock);
    if (q->count == 0) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    s = q->swipes[0];
    memmove(q->swipes, q->swipes + 1, --q->count * sizeof(Swipe));
    clear_properties();
    for (i = 0; i < 4; i++) {
        if (!(tracksToRead & (1 << i)))
            s.track[i][0] = 0;
        if (s.track[i][0] && transmitSentinels)
            snprintf(trackData[i], sizeof trackData[i], i == 0 ? "%%%s?" : ";%s?", s.track[i]);
        else
            snprintf(trackData[i], sizeof trackData[i], "%s", s.track[i]);
        status |= (int)(strlen(trackData[i]) & 0xFF) << (8 * i);
    }
    if (decodeData && parseDecodeData)
        parse_card(s.track[0], s.track[1]);
    if (autoDisable)
        deviceEnable = 0;
    pthread_mutex_unlock(&lock);
    return status;
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}

JNIEXPORT jint JNICALL Java_MSRUsbServiceJNI_OpenMSRUsb(JNIEnv *env, jobject self, jint pid, jint vid)
{
    const char *path = getenv("MSR_SWIPES");
    if (swipeFile)
        fclose(swipeFile);
    swipeFile = path ? fopen(path, "r") : NULL;
    isoCards.count = jisTwoCards.count = 0;
    deviceEnable = autoDisable = transmitSentinels = 0;
    decodeData = parseDecodeData = 1;
    tracksToRead = 7; /* MSR_TR_1_2_3 */
    clear_properties();
    return swipeFile ? 0 : 1;
}

JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_CloseMSRUsb(JNIEnv *env, jobject self)
{
    if (swipeFile)
        fclose(swipeFile);
    swipeFile = NULL;
    deviceEnable = 0;
}

JNIEXPORT jint JNICALL Java_MSRUsbServiceJNI_getDataCount(JNIEnv *env, jobject self)
{
    read_swipes();
    return isoCards.count;
}

JNIEXPORT jint JNICALL Java_MSRUsbServiceJNI_getT4DataCount(JNIEnv *env, jobject self)
{
    read_swipes();
    return jisTwoCards.count;
}

JNIEXPORT jint JNICALL Java_MSRUsbServiceJNI_ClearInput(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    isoCards.count = jisTwoCards.count = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_ClearInputProperty(JNIEnv *env, jobject self)
{
    clear_properties();
}

JNIEXPORT jint JNICALL Java_MSRUsbServiceJNI_getNewCard(JNIEnv *env, jobject self)
{
    return hand_over(&isoCards);
}

JNIEXPORT jint JNICALL Java_MSRUsbServiceJNI_getT4NewCard(JNIEnv *env, jobject self)
{
    return hand_over(&jisTwoCards);
}

JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_setTransmitSentinels(JNIEnv *env, jobject self, jboolean v) { transmitSentinels = v; }
JNIEXPORT jboolean JNICALL Java_MSRUsbServiceJNI_getTransmitSentinels(JNIEnv *env, jobject self) { return transmitSentinels; }
JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_setDecodeData(JNIEnv *env, jobject self, jboolean v) { decodeData = v; }
JNIEXPORT jboolean JNICALL Java_MSRUsbServiceJNI_getDecodeData(JNIEnv *env, jobject self) { return decodeData; }
JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_setParseDecodeData(JNIEnv *env, jobject self, jboolean v) { parseDecodeData = v; }
JNIEXPORT jboolean JNICALL Java_MSRUsbServiceJNI_getParseDecodeData(JNIEnv *env, jobject self) { return parseDecodeData; }
JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_setDeviceEnable(JNIEnv *env, jobject self, jboolean v) { deviceEnable = v; }
JNIEXPORT jboolean JNICALL Java_MSRUsbServiceJNI_getDeviceEnable(JNIEnv *env, jobject self) { return deviceEnable; }
JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_setAutoDisable(JNIEnv *env, jobject self, jboolean v) { autoDisable = v; }
JNIEXPORT void JNICALL Java_MSRUsbServiceJNI_setTracksToRead(JNIEnv *env, jobject self, jint v) { tracksToRead = v; }
JNIEXPORT jint JNICALL Java_MSRUsbServiceJNI_getTracksToRead(JNIEnv *env, jobject self) { return tracksToRead; }

JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getTrack1Data(JNIEnv *env, jobject self) { return bytes(env, trackData[0]); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getTrack2Data(JNIEnv *env, jobject self) { return bytes(env, trackData[1]); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getTrack3Data(JNIEnv *env, jobject self) { return bytes(env, trackData[2]); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getTrack4Data(JNIEnv *env, jobject self) { return bytes(env, trackData[3]); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getTrack1DiscretionaryData(JNIEnv *env, jobject self) { return bytes(env, track1Disc); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getTrack2DiscretionaryData(JNIEnv *env, jobject self) { return bytes(env, track2Disc); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getAccountNumber(JNIEnv *env, jobject self) { return bytes(env, accountNumber); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getExpirationDate(JNIEnv *env, jobject self) { return bytes(env, expirationDate); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getTitle(JNIEnv *env, jobject self) { return bytes(env, title); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getFirstName(JNIEnv *env, jobject self) { return bytes(env, firstName); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getMiddleInitial(JNIEnv *env, jobject self) { return bytes(env, middleInitial); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getSurname(JNIEnv *env, jobject self) { return bytes(env, surname); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getSuffix(JNIEnv *env, jobject self) { return bytes(env, suffix); }
JNIEXPORT jbyteArray JNICALL Java_MSRUsbServiceJNI_getServiceCode(JNIEnv *env, jobject self) { return bytes(env, serviceCode); }
