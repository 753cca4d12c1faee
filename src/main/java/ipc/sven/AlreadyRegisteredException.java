package ipc.sven;

/**
 * Thrown when the Orchid already has this server registered.
 */
public class AlreadyRegisteredException extends RegistrationException {

    public AlreadyRegisteredException() {
        super("This Orchid device is already registered.");
    }
}
