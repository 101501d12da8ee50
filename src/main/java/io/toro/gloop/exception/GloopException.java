package io.toro.gloop.exception;

import io.toro.gloop.engine.GloopExecutionContext;

/**
 * A failure of a Gloop service while it runs in the given context.
 */
public class GloopException extends Exception {

    public GloopException(GloopExecutionContext context, String message) {
        super(message);
    }

}
