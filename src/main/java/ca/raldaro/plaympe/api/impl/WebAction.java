package ca.raldaro.plaympe.api.impl;

/**
 * One call to the web service.
 */
public interface WebAction {

    /**
     * Path of the call below the base URL, starting with "/".
     */
    public String getURLPath();
}
