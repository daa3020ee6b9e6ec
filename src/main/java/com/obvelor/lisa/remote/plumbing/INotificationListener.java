package com.obvelor.lisa.remote.plumbing;

/**
 * Receives the notifications arriving from the broker.
 */
public interface INotificationListener {

    /**
     * Called on the delivery thread of the console's broker connection, never with null.
     */
    void onNotificationReceived(Notification notification);
}
