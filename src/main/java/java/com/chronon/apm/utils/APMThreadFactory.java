package java.com.chronon.apm.utils;

import java.util.concurrent.ThreadFactory;

/**
 * Makes named daemon threads, so the agent never keeps the application's JVM alive.
 */
public class APMThreadFactory implements ThreadFactory {

    private final String name;

    public APMThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
