package com.selvavia.syncgooglephoto.sync;

/**
 * Pause flag shared by a run's threads: workers call awaitIfPaused between items and block until
 * resume() (or an interrupt).
 */
public class PauseController {
    private boolean paused;

    public synchronized void pause() {
        paused = true;
    }

    /** Clears the pause and wakes every waiting thread. */
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /** Returns at once when not paused; otherwise waits for resume(). */
    public synchronized void awaitIfPaused() throws InterruptedException {
        while (paused) {
            wait();
        }
    }
}
