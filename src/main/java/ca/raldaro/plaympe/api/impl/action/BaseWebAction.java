/*
 * Runs one HTTP request against the service and turns the reply into a result object. execute
 * checks the session credentials when the concrete action asks for authentication, builds the URL
 * from the context's base URL and the action's path, and connects through the context's connection
 * adapter. Actions that implement WebPostAction also write a UTF-8 body. The whole reply is read
 * into a string and passed to handleContent. That method picks a parser by the marker interfaces
 * the concrete class implements: XMLWebAction replies go through a SAX handler, JSONWebAction
 * replies go through the JSON adapter, and any other reply is returned as the raw string. Failures
 * reach the caller as APIException.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.adapter.ConnectionAdapter;
import ca.raldaro.plaympe.adapter.JSONAdapter;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.adapter.XMLDocumentAdapter;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.XMLWebAction;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xml.sax.InputSource;

public abstract class BaseWebAction implements WebAction {

    private static final String TAG = BaseWebAction.class.getName();
    /**
     * Shared with subclasses, which read the session values, OS and other request fields from it
     * when they build their payloads.
     */
    protected ExecutionContext context;
    
    public BaseWebAction(ExecutionContext ctx) {
        context = ctx;
    }

    /**
     * URL-encodes a free-text form value as UTF-8, so an '&', '=', '+' or '%' in it stays part of
     * the value.
     */
    protected static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. It
            // rethrows unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public Object execute() throws APIException {
        // Only null is rejected here, so an empty session ID or password passes. The credentials
        // are not sent by this method; each subclass puts them in its own payload.
        if (authenticationRequired()) {
            PMPELogger.getInstance().info(TAG, "Authentication required: " + authenticationRequired());
            String sessionId = context.getSessionId();
            String sessionPassword = context.getSessionPassword();
            if (sessionId == null) {
                throw new APIException("Session ID was empty");
            }
            if (sessionPassword == null) {
                throw new APIException("Session password was empty");
            }
        }
        
        ConnectionAdapter connectionAdapter = context.getConnectionAdapter();
        // POST or GET is decided by the runtime type of the action, not by a flag. Any subclass
        // implementing WebPostAction is sent as a POST.
        boolean isPostAction = WebPostAction.class.isAssignableFrom(getClass());
        String urlPath = buildURLPath();
        String extraConnectionInfo = connectionAdapter.getExtraConnectionInfo();
        // When the adapter supplies extra text, it is appended verbatim after the path, with no
        // separator added.
        if (extraConnectionInfo != null) {
            urlPath = urlPath + extraConnectionInfo;
        }
        PMPELogger.getInstance().info(TAG, "Post request: " + isPostAction + " for url: " + urlPath);
        InputStream requestStream = null;
        OutputStream postStream = null;
        try {
            // The adapter must be connected before any request property is set or any stream is
            // requested.
            connectionAdapter.connect(urlPath, isPostAction);
            
            // Common Web handling
            String value = context.getPlayMPEUserAgent();
            PMPELogger.getInstance().info(TAG, "User-Agent: " + value);
            connectionAdapter.setRequestProperty("User-Agent", value);

            // Post handling
            if (isPostAction) {
                String out = ((WebPostAction) this).getRequestPayload();
                // Content-Length counts encoded bytes, not characters. For example, a payload "é"
                // is 1 char but 2 UTF-8 bytes, so the header says 2.
                byte[] bytes = out.getBytes("UTF-8");
                connectionAdapter.setRequestProperty("Content-Type", ((WebPostAction) this).getContentType());
                connectionAdapter.setRequestProperty("Content-Length", "" + bytes.length);
                postStream = connectionAdapter.getOutputStream();
                if (out != null) {
                    // The payload carries session credentials, so only its size is logged
                    PMPELogger.getInstance().info(TAG, "Writing out request: " + bytes.length + " bytes");
                    postStream.write(bytes);
                    postStream.flush();
                    // Tells the adapter the body is complete before the reply stream is requested
                    // below.
                    connectionAdapter.finishOutput();
                }
            }

            // Results
            requestStream = connectionAdapter.getInputStream();
            // The whole reply is read into memory before it is parsed. A login reply carries the
            // session credentials, so only its length is logged.
            String results = Utils.read(requestStream);
            PMPELogger.getInstance().info(TAG, "Results: " + results.length() + " chars");

            return handleContent(results);
        } 
        catch (FileNotFoundException fnfe) {
            // A FileNotFoundException gets the distinct code 222, so callers can tell it apart
            // from other I/O failures, which carry no code.
            throw new APIException(222, fnfe.toString());
        } 
        catch (IOException ioe) {
            throw new APIException(ioe.toString());
        } 
        catch (APIException e) {
            // Rethrown unchanged so that errors raised by the reply handlers keep their server
            // code instead of being rewrapped by the generic catch below.
            throw e;
        } 
        catch (Exception ee) {
            ee.printStackTrace();
            throw new APIException(ee.toString());
        } 
        finally {
            // Runs on success and on every failure. The return value from handleContent has
            // already been computed before the streams and connection are closed.
            Utils.closeStreams(requestStream, postStream, connectionAdapter);
        }
    }

    /**
     * Defaults to no check. Actions whose payload carries the session override this to return
     * true, so execute fails early when the session is not set.
     */
    public boolean authenticationRequired() {
        return false;
    }

    /**
     * XML is tested before JSON, so a class implementing both interfaces is parsed as XML. A class
     * implementing neither gets the reply string back unchanged.
     */
    public Object handleContent(String contents) throws APIException {
        Object answer = contents;
        try {            
            if (XMLWebAction.class.isAssignableFrom(getClass())) {
                answer = handleXML(contents);
            }
            else if (JSONWebAction.class.isAssignableFrom(getClass())) {
                answer = handleJSON(contents);
            }
        } 
        catch (APIException api) {
            throw api;
        } 
        catch (Exception ee) {
            throw new APIException(ee.toString());
        }
        return answer;
    }
    
    private Object handleXML(String contents) throws APIException {
        Object answer = null;

        try {
            // Setup the handler
            BasicDocumentHandler handler = ((XMLWebAction) this).getDocumentHandler();

            // Get the parser
            XMLDocumentAdapter xmlDocumentAdapter = context.getXMLDocumentAdapter();

            // Wrap the content in a stream
            ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes("UTF-8"));

            // Parse
            InputSource inputSource = new InputSource(in);
            // The handler comes fresh from getDocumentHandler on each call, and the parser drives
            // its callbacks over the whole reply.
            xmlDocumentAdapter.parse(inputSource, handler);

            // Results are read only after parsing has finished, so the handler may build them up
            // across all callbacks.
            answer = handler.getResults();
        } 
        catch (APIException api) {
            throw api;
        }
        catch (Exception ee) {
            throw new APIException(ee.toString());
        }

        return answer;
    }

    private Object handleJSON(String contents) throws APIException {
        Object answer = null;

        try {
            // Get the parser
            JSONAdapter jsonAdapter = context.getJSONAdapter();
            JSONAdapterObject jsonObject = jsonAdapter.parse(contents);
            // The concrete action maps the parsed object to its result and may throw APIException
            // for a server-reported error.
            answer = ((JSONWebAction) this).handleJSONObject(jsonObject);
        } 
        catch (APIException api) {
            throw api;
        } 
        catch (Exception ee) {
            throw new APIException(ee.toString());
        }
        
        return answer;
    }

    protected String buildURLPath() {
        String path = getURLPath();
        String urlString = context.getBaseUrl();
        if (!path.startsWith("/")) {
            urlString += "/";
        }
        urlString += path;
        
        return urlString;
    }

}
