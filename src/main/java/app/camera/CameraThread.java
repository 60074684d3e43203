/*
 * Runs camera tasks on one background HandlerThread shared by several users. openAndPost registers
 * a user and queues a task, post queues further tasks, and close unregisters a user. When the
 * count reaches exactly zero, the thread is quit and its fields are cleared. The thread is created
 * lazily on the first post, so an openAndPost after a full close starts a new one.
 */
package app.camera;

import android.os.Handler;
import android.os.HandlerThread;

/** Shared, reference-counted handler thread; it is stopped once the last user closes it. */
public class CameraThread {
    public static CameraThread instance;

    public static CameraThread getInstance() {
        if (instance == null) {
            instance = new CameraThread();
        }
        return instance;
    }

    public Handler handler;
    public HandlerThread thread;
    public int openCount = 0;
    /**
     * Java monitors are reentrant, so the nested synchronized calls from openAndPost through post
     * to startHandler cannot deadlock on this lock.
     */
    public final Object lock = new Object();

    public final void startHandler() {
        synchronized (lock) {
            if (handler == null) {
                // A post with no registered user throws here instead of starting a thread that no
                // close call would stop.
                if (openCount <= 0) {
                    throw new IllegalStateException("CameraThread is not open");
                }
                thread = new HandlerThread("CameraThread");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
        }
    }

    public void close() {
        synchronized (lock) {
            openCount--;
            if (openCount == 0) {
                stopThread();
            }
        }
    }

    public void post(Runnable runnable) {
        synchronized (lock) {
            startHandler();
            handler.post(runnable);
        }
    }

    public void openAndPost(Runnable runnable) {
        synchronized (lock) {
            openCount++;
            post(runnable);
        }
    }

    public final void stopThread() {
        synchronized (lock) {
            thread.quit();
            thread = null;
            handler = null;
        }
    }

}
