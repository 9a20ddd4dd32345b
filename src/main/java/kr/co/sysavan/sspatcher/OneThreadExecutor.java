/*
 * A ThreadPoolExecutor fixed at one thread with an unbounded queue, so submitted tasks run one at
 * a time in submission order. Its thread factory stores each thread it creates in a field. Callers
 * can read that thread and change its priority, and the stored priority is also applied to threads
 * created later.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 한개의 쓰레드만 제공하는 쓰레드 풀
 */
public class OneThreadExecutor extends ThreadPoolExecutor {
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    /**
     * With core size 1 and core timeout not enabled, this keep-alive does not retire the single
     * thread.
     */
    private static final int KEEP_ALIVE_SECONDS = 10;

    /**
     * Holds the most recently created thread. The pool creates a new one if a task throws, and
     * that one replaces this value.
     */
    Thread thread = null;

    int priority = Thread.NORM_PRIORITY;

    public OneThreadExecutor() {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        setThreadFactory(new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public final Thread newThread(Runnable r) {
                thread = new Thread(r, "SSOneThreadExecutor #" + threadCounter.getAndIncrement());
                thread.setPriority(priority);
                return thread;
            }
        });
    }

    public OneThreadExecutor(String threadPrefix) {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // With this constructor, every thread the pool creates gets the same given name with no
        // counter.
        setThreadName(threadPrefix);
    }

    private void setThreadName(final String name) {
        setThreadFactory(new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable r) {
                thread = new Thread(r, name);
                thread.setPriority(priority);
                return thread;
            }
        });
    }

    public Thread getThread() {
        return thread;
    }

    public void setThreadPriority(int priority) {
        this.priority = priority;
        if (thread != null) {
            thread.setPriority(this.priority);
        }
    }
}
