package ipc.sven;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the start-up tasks in order.
 */
public class Initializer {
    static final Logger logger = LoggerFactory.getLogger(Initializer.class);

    /**
     * Stops at the first task that fails or throws; the tasks after it are not run.
     */
    public boolean initialize(ITask[] tasks) {
        for (ITask task : tasks) {
            try {
                if (!task.execute()) {
                    logger.error("Initialization task {} failed", task.getClass().getSimpleName());
                    return false;
                }
            } catch (Exception ex) {
                logger.error("Initialization task {} failed", task.getClass().getSimpleName(), ex);
                return false;
            }
        }
        return true;
    }
}
