package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ThreadPoolExecutor} 변경: 쓰레드 풀 크기 조정 및 우선순위 설정
 */
public final class SSThreadExecutor extends ThreadPoolExecutor {
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 3;
    private static final long KEEP_ALIVE_MILLIS = 0L;

    /**
     * @see #SSThreadExecutor(int numberOfThreads, int maxNumberOfThreads, long keepAliveTime);
     */
    public SSThreadExecutor() {
        // Three fixed threads by default; a keep-alive of 0 only affects threads beyond the core
        // count.
        this(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_MILLIS);
    }

    /**
     * {@link ThreadPoolExecutor} 변경: 쓰레드 풀 크기 조정 및 우선순위 설정
     *
     * @param numberOfThreads    쓰레드 풀의 쓰레드 개수
     * @param maxNumberOfThreads 쓰레드 풀의 최대 쓰레드 개수
     * @param keepAliveTime      idle 상태 지속 시간이 이 값보다 크면 해당 쓰레드는 종료함
     */
    public SSThreadExecutor(int numberOfThreads, int maxNumberOfThreads, long keepAliveTime) {
        // With an unbounded queue, extra tasks wait rather than start new threads, so at most
        // numberOfThreads threads run.
        super(numberOfThreads, maxNumberOfThreads, keepAliveTime, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory());
    }

    /**
     * 쓰레드 이름과 우선순위를 변경하기 위한 {@link ThreadFactory}
     */
    final static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so numbering continues across all factories in the process: e.g. #1 to #3 for
         * the first pool, #4 onward for the next.
         */
        private static final AtomicInteger threadCounter = new AtomicInteger(1);
        private final String namePrefix;

        public NamedThreadFactory() {
            this("SSThreadExecutor");
        }

        public NamedThreadFactory(String prefix) {
            namePrefix = prefix;
        }

        @Override
        public final Thread newThread(Runnable r) {
            Thread result = new Thread(r, namePrefix + " #" + threadCounter.getAndIncrement());
            // One below normal, so pool work yields to normal-priority threads.
            result.setPriority(Thread.NORM_PRIORITY - 1);
            return result;
        }
    }
}
