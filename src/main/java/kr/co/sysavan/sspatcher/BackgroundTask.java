/*
 * The return value of doInBackground is dropped, and params reach it as the same array passed to
 * execute.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;

/**
 * AsyncTask 처럼 doInBackground 를 주어진 Executor 의 쓰레드에서 실행하는 task.
 * 결과는 쓰지 않으며, 하위 클래스가 doInBackground 안에서 직접 결과를 전달한다.
 */
public abstract class BackgroundTask {
    protected abstract Object doInBackground(Object[] params);

    public final void execute(Executor executor, final Object... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception thrown here goes to the executor, not to the caller of execute.
                doInBackground(params);
            }
        });
    }
}
