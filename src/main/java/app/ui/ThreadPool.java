/*
 * Wraps a fixed-size executor with an unbounded queue. It starts at four threads and grows by one
 * thread each time growIfBusy sees every thread busy on 30 calls in a row.
 */
package app.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private int poolSize = 4;
    ThreadPoolExecutor executor;
    int idleCycles = 0;

    ThreadPool(){
        executor = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public Future submit(Callable<?> callable) {
        return executor.submit(callable);
    }

    /**
     * For example, at size 4, thirty calls in a row that each see 4 active threads raise the size
     * to 5. Any call that sees fewer resets the count to 0.
     */
    void growIfBusy() {
        int x = executor.getActiveCount();
        if (x >= poolSize) {
            idleCycles++;
            if (idleCycles >= 30) {
                idleCycles = 0;
                poolSize ++;
                executor.setCorePoolSize(poolSize);
                executor.setMaximumPoolSize(poolSize);
                Logger.logDebug("threads", "threadsLimit=" + poolSize);
            }
        } else {
            idleCycles = 0;
        }
    }

    public void execute(Runnable runnable) {

        executor.execute(runnable);
    }

    void shutdown() {
        try {
            // Queued tasks still run, but new ones are rejected.
            executor.shutdown();
        } catch (Throwable t) {
            GameApp.getEngine().getCrashReporter().reportException(t);
        }
    }
}
