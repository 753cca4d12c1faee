package ipc.sven;

/**
 * Thrown when a part of the server cannot be set up.
 */
public class InitializationException extends RuntimeException {

    public InitializationException(String message) {
        super(message);
    }
}
