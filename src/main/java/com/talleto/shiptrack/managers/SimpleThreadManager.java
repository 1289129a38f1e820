package com.talleto.shiptrack.managers;

import com.talleto.shiptrack.managers.listeners.ManagerListener;

/**
 * Defines a manager which requires that the methods concerning the setup and management of a Thread(and it's styled loop) be implemented.
 * Rather than redundantly implementing these methods, this class is provided for an easy
 * implementation of the concept.
 *
 * @param <T> The ManagerListener which is used to respond to asynchronous changes in the manager.
 */
public class SimpleThreadManager<T extends ManagerListener> extends AbstractManager<T> {

    private volatile Thread thread;

    /**
     * Loops until isStarted turns false, or a later start has replaced this thread, checked once
     * per pass. A stop therefore takes effect only after the current execute and sleep finish. An interrupt cuts the sleep short but does not
     * end the loop.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            while (isStarted() && thread == Thread.currentThread()) {
                execute();

                try {
                    Thread.sleep(getDelay());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The only available constructor.
     *
     * @param tag The tag name for the manager.
     */
    public SimpleThreadManager(String tag) {
        super(tag);
    }

    /**
     * Implemented to include the setup methods required to create a thread.
     *
     * @return Returns a boolean signalling if starting the manager was successfully or not.
     */
    @Override
    protected boolean onStart() {
        // Creates a new thread on every start; each one exits on its own once the manager is no
        // longer started.
        thread = new Thread(runnable);
        thread.start();
        return true;
    }
}
