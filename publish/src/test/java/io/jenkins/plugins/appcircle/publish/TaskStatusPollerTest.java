/*
 * Drives TaskStatusPoller with a fake clock and sleep, so waits end at once and time moves only by
 * the intervals the poller requests. Each test scripts a series of replies and checks the outcome
 * and the number of reads: completion, cancel, a task that never shows a state, transient errors
 * until the timeout, immediate failure on 401, 403 or 404, and an empty task id.
 */
package io.jenkins.plugins.appcircle.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.jenkins.plugins.appcircle.publish.TaskStatusPoller.Reply;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskStatusPollerTest {

    private long now = 1_000_000L;
    private int reads;
    /**
     * Sleeping adds the millis to now instead of waiting, so each poll moves the clock by exactly
     * the interval asked for.
     */
    private final TaskStatusPoller poller = new TaskStatusPoller(() -> now, millis -> now += millis);

    /** Reads the replies in turn, repeating the last; a null reply is a failed read. */
    private TaskStatusPoller.Reader replies(Reply... replies) {
        return taskId -> {
            // reads counts every call; with replies A, B the third and later reads return B again.
            Reply reply = replies[Math.min(reads++, replies.length - 1)];
            if (reply == null) {
                throw new IOException("connection reset");
            }
            return reply;
        };
    }

    /**
     * Expects the wait to throw and returns its message; a cancel yields "canceled: " plus the
     * state name.
     */
    private String failure(Reply... replies) {
        return assertThrows(Exception.class,
                () -> poller.waitForCompletion("t1", replies(replies), state -> "canceled: " + state)).getMessage();
    }

    @Test
    void completedStateEndsTheWait() throws Exception {
        poller.waitForCompletion("t1", replies(new Reply(200, "{\"stateValue\":1}"),
                new Reply(200, "{\"stateValue\":3}")), state -> "canceled");
        // A Running read and then a Completed read: state 3 ends the wait, state 1 does not.
        assertEquals(2, reads);
    }

    @Test
    void canceledStateThrowsTheCallersMessage() {
        // State 2 ends the wait on the first read with the caller's message, built from stateName.
        assertEquals("canceled: Canceled", failure(new Reply(200, "{\"stateValue\":2,\"stateName\":\"Canceled\"}")));
    }

    @Test
    void taskWithoutStateFailsAsNotFoundAfterTheGracePeriod() {
        String message = failure(new Reply(200, "{}"), new Reply(204, null));
        assertTrue(message.contains("t1 was not found"), message);
        // Reads happen at every interval from 0 up to NOT_FOUND_GRACE_MS, hence the extra one; the
        // first reply, a 200 without stateValue, is counted with the 204s.
        assertEquals(TaskStatusPoller.NOT_FOUND_GRACE_MS / TaskStatusPoller.POLL_INTERVAL_MS + 1, reads);
    }

    @Test
    void transientFailuresAreRetriedUntilTheTimeout() {
        // A reset connection, a 429, a Running state, a 500 and then 503 for ever: none ends the
        // wait early, and the message reports the last reply.
        String message = failure(null, new Reply(429, null), new Reply(200, "{\"stateValue\":1,\"stateName\":\"Running\"}"),
                new Reply(500, "down"), new Reply(503, null));
        assertEquals("Upload task t1 did not complete within 10 minutes. Last state: HTTP 503.", message);
        // As with the grace period, reads run from 0 through TIMEOUT_MS, one more than the
        // intervals.
        assertEquals(TaskStatusPoller.TIMEOUT_MS / TaskStatusPoller.POLL_INTERVAL_MS + 1, reads);
    }

    @Test
    void definiteRejectionsFailAtOnce() {
        for (int status : List.of(401, 403, 404)) {
            reads = 0;
            assertEquals("Could not read the status of upload task t1: HTTP " + status + ".",
                    failure(new Reply(status, null)));
            // A single read: these statuses are not retried.
            assertEquals(1, reads);
        }
    }

    @Test
    void missingTaskIdFailsBeforeAnyRead() {
        // The reader fails the test if called, showing the empty id is rejected first.
        Exception e = assertThrows(Exception.class, () -> poller.waitForCompletion("",
                taskId -> fail("read"), state -> "canceled"));
        assertEquals("Task ID is not found in the upload response", e.getMessage());
    }
}
