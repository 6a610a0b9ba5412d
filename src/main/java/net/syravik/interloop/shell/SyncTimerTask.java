/*
 * Runnable that reposts itself on the service's timer handler, so each run triggers a sync and
 * schedules the next one 20 seconds later while tracking stays active.
 */
package net.syravik.interloop.shell;

public class SyncTimerTask implements Runnable {
    private final LocationUpdateService service;

    /**
     * Initializes the active task timer hook to trigger background cloud sync cycles
     * @param service Parent location tracking service
     */
    public SyncTimerTask(LocationUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // When tracking stops, nothing is reposted and the loop ends.
        if (service != null && service.isTrackingActive()) {
            service.performSync();
            // Ping continuously every 20 seconds
            service.getTimerHandler().postDelayed(this, 20000);
        }
    }
}
