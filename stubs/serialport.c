/*
 * Stand-in for the vendor serial-port library the radio phones ship (loaded by VendorSerial with
 * System.load from the profile's serialLib). It exports the JNI entry points of both Java wrappers,
 * com.talvora.port.SerialPort and com.mitaren.prizeinterphone.serial.port.SerialPort:
 * open(path, baud, flags) opens the device, sets it raw at the baud with termios and returns a
 * java.io.FileDescriptor (null on failure); close() closes the descriptor in the object's mFd.
 * Built by the pom with the machine's gcc into target/natives/libserialport.so.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed_of(jint baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

static jobject open_port(JNIEnv *env, jstring path, jint baud, jint flags)
{
    speed_t sp = speed_of(baud);
    if (sp == 0)
        return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return NULL;
    int fd = open(p, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0)
        return NULL;
    struct termios t;
    if (tcgetattr(fd, &t) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&t);
    cfsetispeed(&t, sp);
    cfsetospeed(&t, sp);
    t.c_cflag |= CLOCAL | CREAD;
    if (tcsetattr(fd, TCSANOW, &t) != 0) {
        close(fd);
        return NULL;
    }
    tcflush(fd, TCIOFLUSH);
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jfieldID fid = (*env)->GetFieldID(env, cls, "fd", "I");
    jobject fdo = (*env)->NewObject(env, cls, init);
    if (fdo == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, fdo, fid, fd);
    return fdo;
}

static void close_port(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID mfd = (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;");
    jobject fdo = (*env)->GetObjectField(env, self, mfd);
    if (fdo == NULL)
        return;
    jfieldID fid = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
    int fd = (*env)->GetIntField(env, fdo, fid);
    if (fd >= 0)
        close(fd);
    (*env)->SetIntField(env, fdo, fid, -1);
}

JNIEXPORT jobject JNICALL Java_com_talvora_port_SerialPort_open(JNIEnv *env, jclass c, jstring path,
                                                                  jint baud, jint flags)
{
    return open_port(env, path, baud, flags);
}

JNIEXPORT void JNICALL Java_com_talvora_port_SerialPort_close(JNIEnv *env, jobject self)
{
    close_port(env, self);
}

JNIEXPORT jobject JNICALL Java_com_mitaren_prizeinterphone_serial_port_SerialPort_open(
        JNIEnv *env, jclass c, jstring path, jint baud, jint flags)
{
    return open_port(env, path, baud, flags);
}

JNIEXPORT void JNICALL Java_com_mitaren_prizeinterphone_serial_port_SerialPort_close(JNIEnv *env, jobject self)
{
    close_port(env, self);
}
