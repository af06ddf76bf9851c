/*
 * Keeps one process-wide StreamingPlayerService reference so views and receivers can reach the
 * player; getService returns null until setService is called.
 */
package ca.raldaro.plaympe.customcomponents;

import ca.raldaro.plaympe.utils.StreamingPlayerService;

public class MPService {
	private StreamingPlayerService service;
    public static MPService INSTANCE = null;

    public static MPService getInstance(){
        if (INSTANCE == null){
            INSTANCE = new MPService();
        }
        return INSTANCE;
    }

    public void setService(StreamingPlayerService s){
        service = s;
    }

    public StreamingPlayerService getService(){
        return service;
    }

}
