package ca.raldaro.plaympe.api;

/**
 * A set-up failure, e.g. an adapter class that is not named or cannot be loaded.
 */
public class APIRuntimeException extends RuntimeException {

    public APIRuntimeException(String message) {
        super(message);
    }
}
