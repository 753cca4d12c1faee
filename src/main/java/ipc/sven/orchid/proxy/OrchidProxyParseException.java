/*
 * Checked exception for a proxy request that cannot be resolved or is not permitted.
 */
package ipc.sven.orchid.proxy;

public class OrchidProxyParseException extends Exception {
    public OrchidProxyParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public OrchidProxyParseException(String message) {
        super(message);
    }
}
