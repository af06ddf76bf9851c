package ca.raldaro.plaympe.api.impl;

import ca.raldaro.plaympe.api.APIException;

/**
 * A login the server refused, with its error code and description.
 */
public class LoginException extends APIException {

    public LoginException(int errorCode, String errorDescription) {
        super(errorCode, errorDescription);
    }
}
