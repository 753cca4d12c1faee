/*
 * Unchecked wrapper that reuses the jOOQ exception's message and keeps that exception as its
 * cause.
 */
package ipc.sven;

import org.jooq.exception.DataAccessException;

/**
 * Wraps a database failure.
 */
public class FusionDataException extends RuntimeException {

    public FusionDataException(DataAccessException cause) {
        super(cause.getMessage(), cause);
    }
}
