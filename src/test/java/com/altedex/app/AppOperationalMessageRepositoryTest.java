/*
 * Checks how AppOperationalMessageRepository queues delivery events, such as a dismissal or a
 * posted notification, under an owner and sends them through AppOperationalMessageClient. The
 * client's connection factory builds one FakeConnection per request and answers with the next
 * status queued in answers, or 200 when none is queued. Each connection is kept in sent, so tests
 * can read the request count, method, path, body and headers. The tests cover a failed event that
 * is retried, an event dropped after a rejection, and events discarded for a signed-out account.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppOperationalMessageRepositoryTest {
    private static final String DELIVERY = "0f8e2a34-5b6c-4d7e-8f90-a1b2c3d4e5f6";
    private static final String OTHER_DELIVERY = "7c1d9e20-3a4b-4c5d-9e6f-708192a3b4c5";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Status codes for the coming requests, in order; poll removes each one as it is used, and an
     * empty queue means 200.
     */
    private final Deque<Integer> answers = new ArrayDeque<>();
    private final List<FakeConnection> sent = new ArrayList<>();
    private final AppOperationalMessageClient client =
            new AppOperationalMessageClient("https://api.test/api/v1", url -> {
                FakeConnection connection =
                        new FakeConnection(url, answers.isEmpty() ? 200 : answers.poll());
                sent.add(connection);
                return connection;
            });

    @Test
    public void eventThatFailedStaysQueuedAndIsResentWithTheSameKey() {
        AppOperationalMessageRepository.recordDismissed(app, DELIVERY, "US", owner("user-a"));
        // Only the first send gets 503. The second gets the default 200, so the third finds
        // nothing queued and sent ends with two requests.
        answers.add(503);
        send("user-a");
        send("user-a");
        send("user-a");

        assertEquals(2, sent.size());
        FakeConnection first = sent.get(0);
        FakeConnection retry = sent.get(1);
        assertEquals("POST", retry.getRequestMethod());
        assertTrue(retry.getURL().getPath()
                .endsWith("/app/operation-messages/deliveries/" + DELIVERY + "/events"));
        assertEquals("{\"event\":\"dismiss\"}", retry.body());
        // The first attempt must carry an idempotency key, and the retry must repeat that same
        // key.
        assertFalse(first.getRequestProperty("Idempotency-Key").isEmpty());
        assertEquals(first.getRequestProperty("Idempotency-Key"),
                retry.getRequestProperty("Idempotency-Key"));
    }

    @Test
    public void eventTheServerRejectsIsDropped() {
        AppOperationalMessageRepository.recordNotificationPosted(app, DELIVERY, "", owner("user-a"));
        // Unlike the 503 case, a 404 leaves nothing queued, so the second send makes no request.
        answers.add(404);
        send("user-a");
        send("user-a");

        assertEquals(1, sent.size());
        assertEquals("{\"event\":\"notification_posted\"}", sent.get(0).body());
    }

    @Test
    public void eventsOfTheAccountThatSignedOutAreDiscarded() {
        AppOperationalMessageRepository.recordDismissed(app, DELIVERY, "US", owner("user-a"));
        AppOperationalMessageRepository.recordDismissed(app, OTHER_DELIVERY, "US", owner("user-b"));

        // Only user-a's event is removed; user-b's event has a different owner hash and is still
        // sent afterwards.
        AppOperationalMessageRepository.discardPendingEventsForAccount(app, "user-a");
        send("user-a");
        assertEquals(0, sent.size());
        send("user-b");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getURL().getPath().contains(OTHER_DELIVERY));
    }

    private void send(String userId) {
        AppOperationalMessageRepository.sendPendingEvents(app, client, userId, "token-" + userId);
    }

    /**
     * Events are recorded under the hash of the user id, while sendPendingEvents takes the raw id.
     */
    private static String owner(String userId) {
        return AppPushRegistrationManager.hash(userId);
    }

    /**
     * An HttpURLConnection that opens nothing: written output is kept for body(), the response
     * code is the one given, and both the input and error streams return an empty JSON object.
     */
    private static final class FakeConnection extends HttpURLConnection {
        private final int status;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        FakeConnection(URL url, int status) {
            super(url);
            this.status = status;
        }

        String body() {
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }

        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
        @Override public OutputStream getOutputStream() { return body; }
        @Override public int getResponseCode() { return status; }
        @Override public InputStream getInputStream() { return stream(); }
        @Override public InputStream getErrorStream() { return stream(); }

        private static InputStream stream() {
            return new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8));
        }
    }
}
