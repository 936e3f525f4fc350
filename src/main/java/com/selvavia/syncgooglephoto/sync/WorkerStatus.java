package com.selvavia.syncgooglephoto.sync;

/**
 * State of one worker thread, written by the worker and read by the FX thread for the worker list.
 */
public class WorkerStatus
{
    /**
     * The list shows a spinner when a row contains an active state word ("download", "thumb",
     * "import"), so the name shown never contains "thumb" (thumb-worker-1 shows as
     * vignette-worker-1); only the state word does.
     */
    private final String label;
    private volatile String state = "idle";
    private volatile String currentItem = "";

    public WorkerStatus(String threadName)
    {
        this.label = threadName.replace("thumb", "vignette");
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setCurrentItem(String currentItem)
    {
        this.currentItem = currentItem;
    }

    /** "sync-worker-1 [download] IMG_1.jpg", or "sync-worker-1 [idle]" between items. */
    @Override
    public String toString()
    {
        String item = currentItem;
        return label + " [" + state + "]" + (item == null || item.isEmpty() ? "" : " " + item);
    }
}
