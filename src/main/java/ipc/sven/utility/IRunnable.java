package ipc.sven.utility;

/**
 * A job that the Poller runs again and again.
 */
public interface IRunnable
{
	void run();
}
