package com.talleto.shiptrack.managers;

import android.os.Handler;
import android.os.HandlerThread;

import com.talleto.shiptrack.managers.listeners.ManagerListener;

/**
 * Defines a manager which requires that the methods concerning the setup and management of a HandlerThread be implemented.
 * Rather than redundantly implementing these methods, this class is provided for easy
 * implementation of the concept.
 *
 * @param <T> The ManagerListener which is used to respond to asynchronous changes in the manager.
 */
public class SimpleHandlerManager<T extends ManagerListener> extends AbstractManager<T> {

    /**
     * Whether or not the task will be fired after a certain amount of scheduled time.
     */
    private volatile boolean scheduled = false;

    /**
     * A background thread provided in order to process the manager's Handler messages and runnables.
     */
    private HandlerThread handlerThread;

    /**
     * The task to be run in the HandlerThread.
     */
    private Runnable runnable;

    /**
     * The handler used to execute the runnable.
     */
    private Handler handler;

    /**
     * Reports the current state of the scheduled field.
     *
     * @return Returns a boolean signalling if the scheduled field is set to true or false.
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * The only available constructor.
     *
     * @param tag The tag name for the HandlerThread.
     */
    public SimpleHandlerManager(String tag) {
        super(tag);

        handlerThread = new HandlerThread(tag);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // scheduled is cleared before rescheduling because schedule refuses to post while it is
        // true. When execute returns false, nothing runs again until schedule is called from
        // outside.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (execute()) {
                    scheduled = false;
                    schedule(getDelay());
                } else {
                    scheduled = false;
                }
            }
        };
    }

    /**
     * Starts the manager, then schedules it to begin executing.
     *
     * @return Returns whether or not the manager was started successfully.
     */
    @Override
    public boolean start() {
        // Scheduling happens only if the base start succeeded, and the first run is posted with no
        // delay.
        if (super.start()) {
            return schedule();
        }

        return false;
    }

    /**
     * Default entry point to schedule the manager's execution.
     *
     * @return Returns a flag indicating whether the schedule successfully took place.
     */
    public boolean schedule() {
        return schedule(0);
    }

    /**
     * Schedules the manager to run the task provided.
     *
     * @param delay The length of the delay after which the task is run.
     * @return Returns a flag indicating whether the schedule successfully took place.
     */
    public synchronized boolean schedule(int delay) {
        // Keeps at most one pending run: it refuses before start, while a run is already queued,
        // or while executing. A delay of zero or less posts immediately. A false return means
        // nothing was posted.
        if (isStarted() && !isScheduled() && !isExecuting()) {
            if (delay > 0) {
                if (handler.postDelayed(runnable, delay)) {
                    scheduled = true;
                    return true;
                }
            } else if (handler.post(runnable)) {
                scheduled = true;
                return true;
            }
        }

        return false;
    }
}
