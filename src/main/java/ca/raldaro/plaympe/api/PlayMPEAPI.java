package ca.raldaro.plaympe.api;

import ca.raldaro.plaympe.Environment;

/**
 * Holds the one API instance of the process, made from the class named by the Environment
 * property "plaympe.api.class" on first use.
 */
public class PlayMPEAPI {

    private static API INSTANCE;

    /**
     * A missing or unloadable class ends in an APIRuntimeException, and the next call tries
     * again.
     */
    public static synchronized API getInstance() {
        if (INSTANCE == null) {
            String className = (String) Environment.getInstance().get("plaympe.api.class");
            if (className == null) {
                throw new APIRuntimeException("Property required: plaympe.api.class");
            }
            try {
                INSTANCE = (API) Class.forName(className).newInstance();
            } catch (InstantiationException ie) {
                throw new APIRuntimeException(ie.toString());
            } catch (IllegalAccessException iae) {
                throw new APIRuntimeException(iae.toString());
            } catch (ClassNotFoundException cnfe) {
                throw new APIRuntimeException(cnfe.toString());
            }
        }
        return INSTANCE;
    }
}
