package ca.raldaro.plaympe.api.impl;

/**
 * Marks an action that is sent as a POST with this body.
 */
public interface WebPostAction {

    public String getRequestPayload();

    public String getContentType();
}
