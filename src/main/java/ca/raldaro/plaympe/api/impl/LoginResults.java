package ca.raldaro.plaympe.api.impl;

/**
 * The server's answer to a login: error code 0 with a session, or a non-zero code with a
 * description that may hold HTML.
 */
public class LoginResults {

    private int errorCode;
    private String errorDescription;
    private String sessionId;
    private String sessionPassword;

    public LoginResults(int errorCode, String errorDescription, String sessionId, String sessionPassword) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.sessionId = sessionId;
        this.sessionPassword = sessionPassword;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionPassword() {
        return sessionPassword;
    }
}
