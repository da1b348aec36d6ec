package com.pelnenor.commonutils.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Publishes app events to the subscribers registered on the default EventBus. Delivery to
 * POSTING subscribers happens on the calling thread before publish returns, which SSLUtil relies
 * on to read the trust state.
 */
public class EventPublisher {

    private static final EventPublisher INSTANCE = new EventPublisher();

    public static EventPublisher getInstance() {
        return INSTANCE;
    }

    public void publish(Object event) {
        EventBus.getDefault().post(event);
    }
}
