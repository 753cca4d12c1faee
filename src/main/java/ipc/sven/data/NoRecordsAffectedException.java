package ipc.sven.data;

/**
 * Thrown when a write that should touch one row touched none.
 */
public class NoRecordsAffectedException extends Exception {
}
