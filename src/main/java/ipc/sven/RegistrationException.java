package ipc.sven;

/**
 * Thrown when an Orchid cannot be registered.
 */
public class RegistrationException extends RuntimeException {

    public RegistrationException(String message) {
        super(message);
    }
}
