package ipc.sven.utility;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a job on a background thread, now and then every given number of seconds after the last
 * run ended.
 */
public class Poller
{
	static final Logger logger = LoggerFactory.getLogger(Poller.class);

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	public void start(int seconds, IRunnable runnable)
	{
		logger.info("Polling every {} seconds", seconds);
		executor.scheduleWithFixedDelay(() -> {
			// an exception would end the schedule, so one failed run is logged and the next one still comes
			try
			{
				runnable.run();
			}
			catch (Exception ex)
			{
				logger.error("Polling run failed", ex);
			}
		}, 0, seconds, TimeUnit.SECONDS);
	}
}
