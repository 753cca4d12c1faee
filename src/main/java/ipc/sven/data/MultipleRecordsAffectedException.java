package ipc.sven.data;

/**
 * Thrown when a write that should touch one row touched several.
 */
public class MultipleRecordsAffectedException extends Exception {
}
