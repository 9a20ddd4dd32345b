/*
 * Wraps a no-argument task in a Runnable for any Executor. The task's thread and ordering follow
 * whatever executor is passed.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;

public final class AsyncHelper {
    private AsyncHelper() {
    }

    /**
     * 인자와 결과가 없는 background task. doInBackground 는 주어진 Executor 의 쓰레드에서 실행된다.
     */
    public static abstract class BackgroundTask {
        protected abstract void doInBackground();

        /**
         * Declared final, so subclasses cannot change how the task is handed over.
         */
        public final void execute(Executor executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    doInBackground();
                }
            });
        }
    }
}
