package com.torlazo.mpi;

/**
 * A 3-D Secure protocol failure, optionally with the code and message the other party sent.
 */
public class ThreeDSException extends Exception {

    private static final long serialVersionUID = 1L;

    public ThreeDSException(String message) {
        super(message);
    }

    /**
     * getMessage gives the detail, which names the code and message.
     */
    public ThreeDSException(String code, String message, String detail) {
        super(detail);
    }
}
