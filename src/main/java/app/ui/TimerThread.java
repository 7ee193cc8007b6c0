/*
 * Runs the game loop. Every intervalMs it calls the engine's updateFrame and then sleeps for the
 * rest of the interval. It stops when interrupted, or when the engine's timerThread no longer
 * refers to this thread, so assigning a new timer ends the old loop.
 */
package app.ui;

import java.util.concurrent.TimeUnit;

class TimerThread extends Thread {

    final int intervalMs;

    TimerThread(int intervalMs) {
        this.intervalMs = intervalMs;
        setName("gameControl/MyTimerThread");
        // NORM_PRIORITY + 4 is priority 9, just below the maximum of 10.
        setPriority(Thread.NORM_PRIORITY + 4);
    }

    @Override
    public void run() {
        long stepTime;
        long lastStepTime = System.currentTimeMillis();
        Logger.log("MyTimer", "started");
        while (!isInterrupted()) {
            try {
                // Logs slow steps. With an interval of 20, a 45 ms gap is logged and a 30 ms gap
                // is not.
                if ((stepTime = System.currentTimeMillis()) - lastStepTime > intervalMs * 2)
                    Logger.logTrace("TIME", "step time=" + (stepTime - lastStepTime));
                lastStepTime = System.currentTimeMillis();
                if (GameApp.getEngine().timerThread != this) return; // stopped

                try {
                    GameApp.getEngine().updateFrame();
                } catch (Exception | Error ex) {
                    // A failed frame is reported and the loop keeps its timing.
                    GameApp.getEngine().getCrashReporter().logException(ex, "gameControl/MyTimerThread");
                }

                // For example, an interval of 20 and a 7 ms update sleep 13 ms. A 25 ms update
                // gives -5, and TimeUnit.sleep does not sleep for values of zero or less.
                int x = (int) (System.currentTimeMillis() - lastStepTime);
                x = intervalMs - x;
                // The value can exceed the interval only if the clock goes backwards, and the cap
                // keeps the sleep to one interval.
                if (x > intervalMs) x = intervalMs;
                TimeUnit.MILLISECONDS.sleep(x);
            } catch (InterruptedException e) {
                Logger.logThrowable(e);
                return;
            } catch (Throwable throwable) {
                GameApp.getEngine().getCrashReporter().reportException(throwable);
            }
        }
        super.run();
        Logger.log("MyTimer", "end");
    }
}
