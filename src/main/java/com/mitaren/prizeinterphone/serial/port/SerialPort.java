/*
 * Wraps a native serial device: openPort gets a file descriptor from the native open at the given
 * baud rate, returning null when none comes back, and release closes it.
 */
package com.mitaren.prizeinterphone.serial.port;

import java.io.FileDescriptor;

public final class SerialPort {

    private FileDescriptor mFd;

    public static SerialPort openPort(String device, int baudrate){
        SerialPort port = new SerialPort();
        port.mFd = open(device,baudrate,0);
        return port.mFd ==null ? null : port;
    }

    public FileDescriptor fd(){
        return mFd;
    }

    public void release(){
        try {
            if (mFd != null) {
                close();
            }
        }catch (Throwable ignored){

        }finally {
            // Cleared even when close throws, so a second release skips close.
            mFd = null;
        }
    }

    //JNI接口
    private static native FileDescriptor open(String device, int baudrate, int flags);
    public native void close();
}
