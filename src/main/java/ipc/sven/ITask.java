package ipc.sven;

/**
 * One step of the start-up, run by the Initializer.
 */
public interface ITask {

    /**
     * @return true when the step succeeded.
     */
    boolean execute();
}
