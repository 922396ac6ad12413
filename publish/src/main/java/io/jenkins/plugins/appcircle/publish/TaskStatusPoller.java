/*
 * Polls a task's state through a caller-supplied Reader until the task completes, is canceled, is
 * rejected or runs out of time, pacing rounds with an injected Sleeper and measuring time with an
 * injected clock. Each round turns one read into a Reply, classifies it by HTTP status and the
 * stateValue field, then returns, throws, or sleeps two seconds and reads again. All timing is
 * relative to the clock value taken when waitForCompletion starts, so no state carries over
 * between calls.
 */
package io.jenkins.plugins.appcircle.publish;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waits for an upload-processing task to reach a terminal state.
 *
 * <p>Built for a ten-minute wall-clock window rather than a fixed counter of polls. The
 * pacing clock and the sleeper are injected so tests can run without waiting real time.
 */
final class TaskStatusPoller {

    /** Delay between polls of a task that has not finished. */
    static final long POLL_INTERVAL_MS = 2_000L;

    /** Overall time to wait for the task to complete. */
    static final long TIMEOUT_MS = 10 * 60 * 1000L;

    /** How long to tolerate a reply without a task state before declaring the task not found. */
    static final long NOT_FOUND_GRACE_MS = 60 * 1000L;

    /** Default ceiling on a single state-endpoint request. */
    static final int REQUEST_TIMEOUT_MS = 30_000;

    /**
     * Task states Appcircle reports that end the wait: a canceled task fails it, a completed
     * task ends it successfully. Any other state keeps polling.
     * <p>Status identifiers, not secrets; the secret scanner reads them as variable names.
     */
    private static final int TASK_CANCELED = 2;  // pragma: allowlist secret
    private static final int TASK_COMPLETED = 3; // pragma: allowlist secret

    /**
     * One reply from a state read, an HTTP status and, when one came back, its body. The
     * status is {@code 0} when the request failed before any response arrived; a body may
     * be {@code null} on a 204 or any other response without content.
     */
    static final class Reply {
        final int httpStatus;
        final String body;

        Reply(int httpStatus, String body) {
            this.httpStatus = httpStatus;
            this.body = body;
        }
    }

    /** Fetches the current state reply of the task with the given id. */
    interface Reader {
        Reply read(String taskId) throws IOException;
    }

    /** Pauses between polls; overridable so tests run instantly instead of waiting real time. */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private final LongSupplier clock;
    private final Sleeper sleeper;
    /**
     * Only stored and returned by requestTimeoutMs(); waitForCompletion does not apply it to reads
     * itself.
     */
    private final int requestTimeoutMs;

    /** Production poller, paced by the wall clock and Thread.sleep. */
    TaskStatusPoller() {
        // Thread::sleep throws InterruptedException straight out of waitForCompletion, so an
        // interrupted thread ends the wait.
        this(System::currentTimeMillis, Thread::sleep);
    }

    /** Poller with a custom clock and sleeper and the default request timeout. */
    TaskStatusPoller(LongSupplier clock, Sleeper sleeper) {
        this(clock, sleeper, REQUEST_TIMEOUT_MS);
    }

    /** Fully injected poller, for tests of the request timeout. */
    TaskStatusPoller(LongSupplier clock, Sleeper sleeper, int requestTimeoutMs) {
        this.clock = clock;
        this.sleeper = sleeper;
        this.requestTimeoutMs = requestTimeoutMs;
    }

    /** The per-request ceiling this poller puts on a single state read. */
    int requestTimeoutMs() {
        return requestTimeoutMs;
    }

    /**
     * Waits until the task completes, is canceled, or the wait runs out.
     *
     * <p>A 200 reply carrying {@code stateValue} reports the task state. A 200 or 204 without
     * one means the task is not registered yet; that is tolerated for
     * {@link #NOT_FOUND_GRACE_MS}. Transient failures are retried, any other status fails
     * immediately, and the whole wait is bounded by {@link #TIMEOUT_MS}.
     */
    void waitForCompletion(String taskId, Reader reader, Function<String, String> canceledMessage)
            throws Exception {
        // Checked before the clock is read, so a missing id fails without any request.
        if (taskId == null || taskId.isEmpty()) {
            throw new Exception("Task ID is not found in the upload response");
        }
        long startedAt = clock.getAsLong();
        // Kept when no read ever returned a state or a transient error, and then shown in the
        // timeout message.
        String lastState = "not found";
        while (true) {
            Reply reply;
            try {
                reply = reader.read(taskId);
            } catch (IOException e) {
                // A failed read is retried under the window. Only an interrupted thread
                // (an aborted build or a timeout) stops the polling.
                if (Thread.currentThread().isInterrupted()) {
                    // The interrupt flag is only checked, not cleared, so it stays set for the
                    // caller.
                    throw new InterruptedException("Status check of upload task " + taskId + " was interrupted.");
                }
                // Turned into a status-0 reply so it follows the transient branch below rather
                // than the grace rule.
                reply = new Reply(0, null); // 0: no response arrived
            }
            // Measured after the read, so time spent in a slow read counts against both the grace
            // period and the overall timeout.
            long elapsed = clock.getAsLong() - startedAt;

            JSONObject json = parse(reply.body);
            if (reply.httpStatus == 200 && json != null && json.has("stateValue")) {
                // A stateValue that is not an integer becomes -1, matches neither terminal state
                // and keeps polling.
                int state = json.optInt("stateValue", -1);
                // Without stateName the number is used as text, so a reply with state 1 and no
                // name is reported as "1".
                String stateName = json.optString("stateName", String.valueOf(state));
                if (state == TASK_COMPLETED) {
                    return;
                }
                if (state == TASK_CANCELED) {
                    throw new Exception(canceledMessage.apply(stateName));
                }
                // Remembered only for the timeout message.
                lastState = stateName;
            } else if (reply.httpStatus != 200 && reply.httpStatus != 204) {
                // An upstream outage or rate limit is retried under the window instead of
                // aborting; a definite rejection fails the build.
                if (!isTransient(reply.httpStatus)) {
                    throw new Exception("Could not read the status of upload task " + taskId
                            + ": HTTP " + reply.httpStatus + ".");
                }
                // Example: a 503 records "HTTP 503" and a failed read records "no response".
                lastState = reply.httpStatus == 0 ? "no response" : "HTTP " + reply.httpStatus;
            } else if (elapsed >= NOT_FOUND_GRACE_MS) {
                // Only a 200 or 204 without stateValue gets here; within the first 60,000 ms it
                // falls through to the timeout check and another poll.
                throw new Exception("Upload task " + taskId + " was not found. Appcircle did not"
                        + " register the task within " + (NOT_FOUND_GRACE_MS / 1000) + " seconds.");
            }
            // Stop before a further sleep would pass the overall timeout.
            if (elapsed + POLL_INTERVAL_MS > TIMEOUT_MS) {
                // Example: at 598,500 ms elapsed, 598,500 + 2,000 exceeds 600,000, so the wait
                // ends now instead of sleeping; a sleep happens only while elapsed is at most
                // 598,000 ms.
                throw new Exception("Upload task " + taskId + " did not complete within 10 minutes."
                        + " Last state: " + lastState + ".");
            }
            sleeper.sleep(POLL_INTERVAL_MS);
        }
    }

    /**
     * A status that says nothing about the task: no response at all, an upstream outage or a
     * rate limit. Retried until the overall timeout. Anything else is a definite answer about
     * the task and is never masked by a retry.
     */
    private static boolean isTransient(int httpStatus) {
        // Example: 0, 429, 500 and 503 are retried; 401, 403 and 404 fail at once.
        return httpStatus == 0 || httpStatus == 429 || httpStatus >= 500;
    }

    private static JSONObject parse(String body) {
        // Null, empty and non-JSON bodies all give null, so such replies count as carrying no
        // state.
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
