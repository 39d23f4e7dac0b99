/*
 * Stand-in for the native library "idtparts": the handheld's UART driver together with the
 * ID-card reader module at the other end of the UART. Neither can be had off the device, so this
 * file plays both for IdtPartsManager's eight native methods. Each command that PriteriaIDcard
 * writes is answered at once, and the answers wait in order until they are read.
 *
 * Input: a plain text file named by the environment variable IDTPARTS_CARDS, read by openDev
 * (no such file: openDev fails, as when no reader is fitted). UTF-8, blank lines skipped.
 *   first line:  the reader's battery level and 1 if it is charging, else 0   e.g. "80 0"
 *   each line after it: one card, put on the reader one after another, ten fields split by '|':
 *   name|sex code 1 or 2|nation code|birthday yyyyMMdd|address|ID number|department|
 *   start date yyyyMMdd|end date yyyyMMdd|recent address
 * A card is taken off the reader once it has been read, and the next one is put on.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TEXT_SIZE 256
#define PHOTO_SIZE 1024
#define QUEUE_SIZE 8192
#define MAX_ANSWERS 64

static const unsigned char OPEN_IDCARD_DEVICE[] = { 0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x05, 0x01, 0x06 };
static const unsigned char DEVICE_POWER_LEVEL[] = { 0x17, 0x17, 0x00, 0x04, 0x9A, 0x01, 0x02, 0x05 };
static const unsigned char ENABLE_VBUS[] = { 0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x08, 0x01, 0xA1 };
static const unsigned char DISABLE_VBUS[] = { 0x17, 0x17, 0x00, 0x05, 0x9A, 0x02, 0x08, 0x00, 0xA1 };
static const unsigned char FIND_CARD[] = { 0x17, 0x17, 0x00, 0x0C, 0x6A, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22, 0x0D };
static const unsigned char SELECT_CARD[] = { 0x17, 0x17, 0x00, 0x0C, 0x6A, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21, 0x0D };
static const unsigned char READ_CARD[] = { 0x17, 0x17, 0x00, 0x0C, 0x6A, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32, 0x0D };

/* the module's answers, carried in a frame: 17 17 <length: 2 bytes> 6B <answer> 0D */
static const unsigned char NO_CARD[] = { 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x80, 0x84 };
static const unsigned char FIND_CARD_OK[] = { 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x08, 0x00, 0x00, 0x9F, 0x00, 0x00, 0x00, 0x00, 0x97 };
static const unsigned char SELECT_CARD_OK[] = { 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x0C, 0x00, 0x00, 0x90, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x9C };
static const unsigned char DATA_HEAD[] = { 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x05, 0x08, 0x00, 0x00, 0x90, 0x01, 0x00, 0x04, 0x00 };

/* byte widths of the card's ten text fields, in the order of the input line */
static const int FIELD_WIDTHS[] = { 30, 2, 4, 16, 70, 36, 30, 16, 16, 36 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int opened, powered = 1, level, charging;
static unsigned char (*cards)[TEXT_SIZE];
static int card_count, card_on; /* card_on < card_count: that card lies on the reader */
static unsigned char queue[QUEUE_SIZE];
static int queued, answer_ends[MAX_ANSWERS], answers;

static void answer(const unsigned char *bytes, int size)
{
	if (queued + size > QUEUE_SIZE || answers == MAX_ANSWERS)
		return;
	memcpy(queue + queued, bytes, size);
	queued += size;
	answer_ends[answers++] = queued;
}

/* takes size bytes off the front of the queue, the first copy of them into buf */
static void take(JNIEnv *env, jbyteArray buf, int size, int copy)
{
	int i, kept = 0;
	(*env)->SetByteArrayRegion(env, buf, 0, copy, (const jbyte *) queue);
	memmove(queue, queue + size, queued - size);
	queued -= size;
	for (i = 0; i < answers; i++)
		if (answer_ends[i] > size)
			answer_ends[kept++] = answer_ends[i] - size;
	answers = kept;
}

static void module_answer(const unsigned char *payload, int size)
{
	unsigned char frame[5 + sizeof DATA_HEAD + TEXT_SIZE + PHOTO_SIZE + 2];
	int length = size + 2; /* 6B, the answer, 0D */
	frame[0] = frame[1] = 0x17;
	frame[2] = length >> 8;
	frame[3] = length & 0xFF;
	frame[4] = 0x6B;
	memcpy(frame + 5, payload, size);
	frame[5 + size] = 0x0D;
	answer(frame, 5 + size + 1);
}

/* UTF-8 text into a field of width bytes, UTF-16LE, padded with spaces */
static void put_field(unsigned char *field, int width, const char *text)
{
	const unsigned char *p = (const unsigned char *) text;
	int o = 0;
	while (*p && o + 2 <= width) {
		unsigned int c = *p++;
		int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		if (more)
			c &= 0x3F >> more;
		while (more-- > 0 && (*p & 0xC0) == 0x80)
			c = c << 6 | (*p++ & 0x3F);
		if (c > 0xFFFF) {
			if (o + 4 > width)
				break;
			c -= 0x10000;
			field[o++] = (0xD800 | c >> 10) & 0xFF;
			field[o++] = (0xD800 | c >> 10) >> 8;
			c = 0xDC00 | (c & 0x3FF);
		}
		field[o++] = c & 0xFF;
		field[o++] = c >> 8;
	}
	for (; o + 2 <= width; o += 2) {
		field[o] = ' ';
		field[o + 1] = 0;
	}
}

static int load_input(void)
{
	const char *path = getenv("IDTPARTS_CARDS");
	FILE *in = path ? fopen(path, "r") : NULL;
	char *line = NULL, *rest;
	size_t capacity = 0;
	int header = 0, i, o;
	if (!in)
		return -1;
	free(cards);
	cards = NULL;
	card_count = card_on = 0;
	level = charging = 0;
	while (getline(&line, &capacity, in) != -1) {
		line[strcspn(line, "\r\n")] = 0;
		if (!*line)
			continue;
		if (!header) {
			header = 1;
			sscanf(line, "%d %d", &level, &charging);
			continue;
		}
		cards = realloc(cards, (card_count + 1) * sizeof *cards);
		rest = line;
		for (i = 0, o = 0; i < 10; o += FIELD_WIDTHS[i++]) {
			char *field = rest ? rest : "";
			if (rest && (rest = strchr(rest, '|')))
				*rest++ = 0;
			put_field(cards[card_count] + o, FIELD_WIDTHS[i], field);
		}
		card_count++;
	}
	free(line);
	fclose(in);
	return 0;
}

static void read_card(void)
{
	unsigned char data[sizeof DATA_HEAD + TEXT_SIZE + PHOTO_SIZE + 1];
	unsigned char check = 0;
	int i, size = sizeof data;
	memcpy(data, DATA_HEAD, sizeof DATA_HEAD);
	memcpy(data + sizeof DATA_HEAD, cards[card_on++], TEXT_SIZE);
	memset(data + sizeof DATA_HEAD + TEXT_SIZE, 0, PHOTO_SIZE);
	for (i = 5; i < size - 1; i++) /* the module's check byte: XOR from its length on */
		check ^= data[i];
	data[size - 1] = check;
	module_answer(data, size);
}

static void command(const unsigned char *cmd, int size)
{
	int card = card_on < card_count;
#define IS(c) (size == (int) sizeof c && !memcmp(cmd, c, sizeof c))
	if (IS(OPEN_IDCARD_DEVICE) || IS(ENABLE_VBUS) || IS(DISABLE_VBUS)) {
		unsigned char ack[sizeof ENABLE_VBUS]; /* the command echoed, 9A turned into 9B */
		memcpy(ack, cmd, sizeof ack);
		ack[4] = 0x9B;
		answer(ack, sizeof ack);
	} else if (IS(DEVICE_POWER_LEVEL)) {
		unsigned char frame[16] = { 0x17, 0x17, 0x00, 0x0C, 0x9B, 0x01, 0x02 };
		frame[9] = level;
		frame[11] = !charging;
		frame[15] = 0x05;
		answer(frame, sizeof frame);
	} else if (IS(FIND_CARD) && card) {
		module_answer(FIND_CARD_OK, sizeof FIND_CARD_OK);
	} else if (IS(SELECT_CARD) && card) {
		module_answer(SELECT_CARD_OK, sizeof SELECT_CARD_OK);
	} else if (IS(READ_CARD) && card) {
		read_card();
	} else if (IS(FIND_CARD) || IS(SELECT_CARD) || IS(READ_CARD)) {
		module_answer(NO_CARD, sizeof NO_CARD);
	}
	/* LED commands, CLOSE_IDCARD_DEVICE and anything else: no answer */
#undef IS
}

JNIEXPORT jint JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_openDev(JNIEnv *env, jobject self, jstring path)
{
	int result;
	pthread_mutex_lock(&lock);
	result = load_input();
	opened = result == 0;
	powered = 1;
	queued = answers = 0;
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_closeDev(JNIEnv *env, jobject self, jstring path)
{
	int result;
	pthread_mutex_lock(&lock);
	result = opened ? 0 : -1;
	opened = 0;
	queued = answers = 0;
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT void JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_PowerOn(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	powered = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_PowerOff(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	powered = 0;
	queued = answers = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_writeDev(JNIEnv *env, jobject self, jbyteArray buf, jint size)
{
	unsigned char cmd[64];
	int result = -1;
	pthread_mutex_lock(&lock);
	if (opened) {
		result = size;
		if (powered && size <= (int) sizeof cmd) {
			(*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *) cmd);
			command(cmd, size);
		}
	}
	pthread_mutex_unlock(&lock);
	return result;
}

/* one answer, cut to the buffer */
JNIEXPORT jint JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_readDevMini(JNIEnv *env, jobject self, jbyteArray buf, jint size)
{
	int result = 0;
	pthread_mutex_lock(&lock);
	if (opened && answers) {
		result = answer_ends[0] < size ? answer_ends[0] : size;
		take(env, buf, answer_ends[0], result);
	}
	pthread_mutex_unlock(&lock);
	return result;
}

/* as many waiting bytes as the buffer holds: the whole answer of READ_CARD */
JNIEXPORT jint JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_readDev(JNIEnv *env, jobject self, jbyteArray buf, jint size)
{
	int result = 0;
	pthread_mutex_lock(&lock);
	if (opened) {
		result = queued < size ? queued : size;
		take(env, buf, result, result);
	}
	pthread_mutex_unlock(&lock);
	return result;
}

/* the stand-in has no such control */
JNIEXPORT jint JNICALL Java_com_priteria_hitownsdk_IdtPartsManager_ioctrlDev(JNIEnv *env, jobject self, jbyteArray buf, jint size)
{
	return -1;
}
