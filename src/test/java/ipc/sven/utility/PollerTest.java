/*
 * Starts a Poller with 1 as its first argument and a task whose first run throws. The latch
 * reaches zero only if a second run follows within five seconds.
 */
package ipc.sven.utility;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A run that throws does not end the polling schedule. */
public class PollerTest {

    @Test
    public void runsAgainAfterAFailedRun() throws Exception {
        CountDownLatch runs = new CountDownLatch(2);
        new Poller().start(1, () -> {
            runs.countDown();
            if (runs.getCount() == 1) {
                throw new IllegalStateException("first run fails");
            }
        });
        assertTrue(runs.await(5, TimeUnit.SECONDS));
    }
}
