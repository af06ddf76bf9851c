package ca.raldaro.plaympe.api;

/**
 * A failed API call. The error code is the server's when it sent one, 222 for a page the server
 * does not have, and NO_ERROR_CODE otherwise.
 */
public class APIException extends Exception {

    private static final int NO_ERROR_CODE = -1;

    private int errorCode;

    public APIException(String message) {
        this(NO_ERROR_CODE, message);
    }

    public APIException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
