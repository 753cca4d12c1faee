/*
 * Checked exception wrapping a failure to build the default white list.
 */
package ipc.sven.orchid.proxy;

public class OrchidProxyWhiteListException extends Exception {
    OrchidProxyWhiteListException(Throwable cause) {
        super(cause);
    }

}
