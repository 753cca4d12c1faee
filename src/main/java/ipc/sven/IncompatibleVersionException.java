package ipc.sven;

/**
 * Thrown when the incorrect critical version is being used.
 */
public class IncompatibleVersionException extends RuntimeException {

    /**
     * @param message Message describing exception.
     */
    public IncompatibleVersionException(String message) {
        super(message);
    }
}
