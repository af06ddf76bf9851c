package ca.raldaro.plaympe.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One HTTP exchange at a time: connect prepares the request, request properties and the body
 * follow, and getInputStream sends it and returns the reply.
 */
public interface ConnectionAdapter {

    /**
     * Prepares a GET, or a POST when post is true; nothing is sent yet.
     */
    public void connect(String url, boolean post) throws IOException;

    /**
     * Set after connect and before the body is written.
     */
    public void setRequestProperty(String key, String value);

    public OutputStream getOutputStream() throws IOException;

    /**
     * Called once the whole body has been written and flushed.
     */
    public void finishOutput() throws IOException;

    /**
     * A reply status of 400 or more ends in an IOException, FileNotFoundException for a missing
     * page.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Utils.closeStreams calls this last, after both streams are closed.
     */
    public void close();

    /**
     * Text appended to every URL, or null for none.
     */
    public String getExtraConnectionInfo();
}
