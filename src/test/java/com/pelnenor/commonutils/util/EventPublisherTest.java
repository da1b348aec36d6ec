/*
 * Checks that EventPublisher.publish delivers an event to an EventBus subscriber on the publishing
 * thread. publish must return only after the subscriber has set its answer on the event.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventPublisherTest {

    /**
     * Subscriber that answers every trust question with POSITIVE; POSTING mode runs it on the
     * thread that posted, with no hand-off to another thread.
     */
    public static class TrustingScreen {
        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onEvent(EventPublisherEvent event) {
            event.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.POSITIVE);
        }
    }

    /**
     * SSLUtil reads the trust state right after publish returns, on the TLS thread.
     */
    @Test
    public void subscriberAnswersBeforePublishReturns() throws Exception {
        TrustingScreen screen = new TrustingScreen();
        EventBus.getDefault().register(screen);
        try {
            final EventPublisherEvent event = new EventPublisherEvent();
            final EventPublisherEvent.TrustDialogState[] seen = new EventPublisherEvent.TrustDialogState[2];
            // A separate thread does the publishing, as the TLS thread would, so delivery does not
            // rely on the test's own thread.
            Thread tls = new Thread(() -> {
                seen[0] = event.getSSLTrustDialogState();
                EventPublisher.getInstance().publish(event);
                seen[1] = event.getSSLTrustDialogState();
            });
            tls.start();
            tls.join();
            // A new event starts PENDING, so POSITIVE in seen[1] proves the answer was set during
            // publish.
            assertEquals(EventPublisherEvent.TrustDialogState.PENDING, seen[0]);
            assertEquals(EventPublisherEvent.TrustDialogState.POSITIVE, seen[1]);
        } finally {
            EventBus.getDefault().unregister(screen);
        }
    }
}
