/*
 * Base lifecycle for managers that broadcast start and stop to a typed listener list. start and
 * stop flip the started flag only when the subclass hooks onStart or onStop return true, and only
 * then notify every non-null listener. execute runs the onExecute hook only while the manager is
 * started and not already executing. Subclasses override the three hooks and may change the delay;
 * the listener list is created once in the constructor.
 */
package com.talleto.shiptrack.managers;

import com.talleto.shiptrack.managers.listeners.ManagerListener;

import java.util.ArrayList;

public abstract class AbstractManager<T extends ManagerListener> {
    /**
     * 60 * 1000 = 60000; the constructor assigns it as every manager's starting delay, and
     * subclasses may change it through setDelay.
     */
    protected static final int DEFAULT_DELAY = 60 * 1000;

    private boolean executing;
    private boolean started;
    private ArrayList<T> managerListeners;
    private String name;
    private int delay;

    public int getDelay() {
        return this.delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getName() {
        return this.name;
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isExecuting() {
        return this.executing;
    }

    public ArrayList<T> getManagerListeners() {
        return this.managerListeners;
    }

    /**
     * Returns the listener when it is appended, or null when an equal listener is already
     * registered, so registering the same object twice adds it once.
     */
    public T addManagerListener(T listener) {
        if (getManagerListeners() != null) {
            if (!getManagerListeners().contains(listener)) {
                getManagerListeners().add(listener);

                return listener;
            }
        }

        return null;
    }

    /**
     * Returns whether List.remove found the listener; with no list there is nothing to remove and
     * true is reported.
     */
    public boolean removeManagerListener(T listener) {
        if (getManagerListeners() != null) {
            return getManagerListeners().remove(listener);
        }

        return true;
    }

    public AbstractManager(String name) {
        this.managerListeners = new ArrayList<T>();
        this.started = false;
        this.name = name;
        this.delay = DEFAULT_DELAY;
    }

    /**
     * Calling start on a started manager does nothing and reports true. When onStart returns false
     * the manager stays stopped, no event fires and false is returned. The flag is set before
     * listeners run, so isStarted() already reads true inside their onStart.
     */
    public boolean start() {
        if (!isStarted()) {
            if (onStart()) {
                this.started = true;
                fireOnStartEvent();

                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Mirrors start: the flag is cleared only after onStop succeeds, and listeners see isStarted()
     * as false when notified.
     */
    public boolean stop() {
        if (isStarted()) {
            if (onStop()) {
                this.started = false;
                fireOnStopEvent();

                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Returns false when stopped, when executing is already true, or when onExecute fails. The
     * flag is cleared on both outcomes, so a failed run does not block later calls.
     */
    public boolean execute() {
        if (isStarted()) {
            if (!isExecuting()) {
                this.executing = true;

                if (onExecute()) {
                    this.executing = false;

                    return true;
                }

                this.executing = false;
            }
        }

        return false;
    }

    protected void fireOnStartEvent() {
        for (T listener : getManagerListeners()) {
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    protected void fireOnStopEvent() {
        for (T listener : getManagerListeners()) {
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    protected boolean onExecute() {
        return true;
    }

    protected boolean onStart() {
        // Called before manager has been started and before onStart event
        // has been fired. Returns "true" by default.

        return true;
    }

    protected boolean onStop() {
        // Called before manager has been stopped and before onStop event
        // has been fired. Returns "true" by default.

        return true;
    }
}
