/*
 * Loads the native awg library when the class is initialized and exposes its tunnel calls through
 * one shared instance. The int returned by turnOn is the handle that the other methods take.
 */
package com.zalratec.meridian;

// Мост JNI к нативной библиотеке awg.
public final class Core {
    static {
        System.loadLibrary("awg");
    }
    /** Единственный экземпляр моста. */
    public static final Core INSTANCE = new Core();

    public final native int turnOn(String settings, int tunFd);
    public final native void turnOff(int handle);
    public final native int socketV4(int handle);
    public final native int socketV6(int handle);
    public final native String getConfig(int handle);
    public final native long setConfig(int handle, String settings);
    public final native void bump(int handle);
}
