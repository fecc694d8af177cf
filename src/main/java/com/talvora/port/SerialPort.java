/*
 * Opens a serial device through native code and holds its file descriptor. openPort returns null
 * if the native open yields no descriptor. release calls the native close once and then clears the
 * descriptor.
 */
package com.talvora.port;

import java.io.FileDescriptor;

/**
 * 串口管理类
 **/
public final class SerialPort {

    private FileDescriptor mFd;

    public static SerialPort openPort(String device, int baudrate){
        SerialPort port = new SerialPort();
        //调用了open函数
        port.mFd = open(device,baudrate,0);
        return port.mFd ==null ? null : port;
    }

    /**获取文件描述符*/
    public FileDescriptor fd(){
        return mFd;
    }

    /**释放当前的串口对象*/
    public void release(){
        try {
            if (mFd != null) {
                //调用了这个close函数
                close();
            }
        }catch (Throwable ignored){

        }finally {
            // Runs even if close throws, so fd() then returns null and a repeated release skips
            // close.
            mFd = null;
        }
    }

    //JNI接口
    private static native FileDescriptor open(String device, int baudrate, int flags);
    public native void close();
}
