package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Part of the stand-in for the native WebRTC engine, used by tests and runs on a JVM: the one
 * thread on which the engine reports to its observers and hands out frames, in order.
 */
final class EngineThread {
    static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "webrtc-engine");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private EngineThread() {
    }
}
