package ca.raldaro.plaympe.api.impl;

import ca.raldaro.plaympe.api.impl.action.BasicDocumentHandler;

/**
 * Marks an action whose reply is XML; the handler's results become the action's result.
 */
public interface XMLWebAction {

    public BasicDocumentHandler getDocumentHandler();
}
