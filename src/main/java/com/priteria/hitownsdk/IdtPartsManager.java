/*
 * Wraps native device calls: init opens the device at a path and keeps that path so release closes
 * the same one, and the read, write and ioctl methods hand a buffer with its full length to native
 * code and return its result.
 */
package com.priteria.hitownsdk;

public class IdtPartsManager {
    private final static String TAG="IdtPartsManager";
    private String DEV_PATH="";

    public boolean init(String path)
    {
        // The path is stored even when opening fails, so release closes the last path given.
        DEV_PATH=path;
        int ret = openDev(path);
        if(ret!=-1)
        {
            return true;
        }
        return false;
    }
    public void Power_On()
    {
        PowerOn();
    }

    public void Power_Off()
    {
        PowerOff();
    }
    public boolean release()
    {
        if(closeDev(DEV_PATH)!=-1)
        {
            return true;
        }
        return false;
    }
    public int read_mini(byte[] retBuf) {

         // A null buffer throws here before reaching native code.
         return readDevMini(retBuf,retBuf.length);
    }

    public int read(byte[] retBuf) {

        return readDev(retBuf,retBuf.length);
    }

    public int write(byte[] writeBuf) {

        return writeDev(writeBuf,writeBuf.length);
    }

    public int ioctrl(byte[] readBuf) {

        return ioctrlDev(readBuf,readBuf.length);
    }

    private native void PowerOn();

    private native void PowerOff();

    private native int openDev(String path);

    private native int closeDev(String path);

    private native int readDevMini(byte[] buf, int bufSize);

    private native int readDev(byte[] buf, int bufSize);

    private native int writeDev(byte[] buf, int bufSize);

    private native int ioctrlDev(byte[] buf, int bufSize);

    static {
        // Runs at class initialisation, before any native method can be called.
        System.loadLibrary("idtparts");
    }
}
