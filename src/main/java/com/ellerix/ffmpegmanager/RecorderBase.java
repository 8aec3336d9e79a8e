package com.ellerix.ffmpegmanager;

/**
 * Base of the recorder threads: a thread with a recording flag and the mutex its users hold while
 * they test the flag and act on it. The flag is read across threads, so it is volatile.
 */
public class RecorderBase extends Thread {
    protected volatile boolean recording = false;
    protected final Object recordingMutex = new Object();

    public void startRecording() {
        recording = true;
    }

    public void stopRecording() {
        recording = false;
    }

    @Override
    public void run() {
    }
}
