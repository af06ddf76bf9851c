/*
 * Implements the API interface by turning each call into one action object that runs against a
 * shared ExecutionContext. The constructor reads three adapter class names from the Environment
 * singleton, builds each adapter by reflection, and then installs a fresh context that carries
 * them. A successful login stores the session id and password in that context, and every later
 * action is handed the same context. Each call executes its action and casts the result to Vector
 * or Boolean. testAdapters bypasses the actions and drives the connection, XML and JSON adapters
 * directly.
 */
package ca.raldaro.plaympe.api.impl;

import ca.raldaro.plaympe.Environment;
import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.adapter.ConnectionAdapter;
import ca.raldaro.plaympe.adapter.JSONAdapter;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.adapter.TestAdapterHandler;
import ca.raldaro.plaympe.adapter.XMLDocumentAdapter;
import ca.raldaro.plaympe.api.API;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.APIRuntimeException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.action.GetBundleAction;
import ca.raldaro.plaympe.api.impl.action.GetExportLinks;
import ca.raldaro.plaympe.api.impl.action.GetRecordLabelAction;
import ca.raldaro.plaympe.api.impl.action.GetTrackAction;
import ca.raldaro.plaympe.api.impl.action.LoginAction;
import ca.raldaro.plaympe.api.impl.action.LogoutAction;
import ca.raldaro.plaympe.api.impl.action.RecentActivityAction;
import ca.raldaro.plaympe.api.impl.action.flagged.AddBundleToFlaggedAction;
import ca.raldaro.plaympe.api.impl.action.flagged.AddTrackToFlaggedAction;
import ca.raldaro.plaympe.api.impl.action.flagged.GetFlaggedAction;
import ca.raldaro.plaympe.api.impl.action.flagged.GetFlaggedTracksAction;
import ca.raldaro.plaympe.api.impl.action.flagged.RemoveAllFromFlaggedAction;
import ca.raldaro.plaympe.api.impl.action.flagged.RemoveBundleFromFlaggedAction;
import ca.raldaro.plaympe.api.impl.action.flagged.RemoveTrackFromFlaggedAction;
import ca.raldaro.plaympe.api.impl.action.flagged.SaveFlaggedNotesAction;
import ca.raldaro.plaympe.api.impl.action.flagged.SendFeedbackAction;
import ca.raldaro.plaympe.api.impl.action.playlist.AddBundleToPlaylistAction;
import ca.raldaro.plaympe.api.impl.action.playlist.AddTrackToPlaylistAction;
import ca.raldaro.plaympe.api.impl.action.playlist.GetPlaylistAction;
import ca.raldaro.plaympe.api.impl.action.playlist.RemoveAllFromPlaylistAction;
import ca.raldaro.plaympe.api.impl.action.playlist.RemoveTrackFromPlaylistAction;
import ca.raldaro.plaympe.api.impl.action.playlist.ResortPlaylistAction;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.InputSource;

public class PlayMPEWebAPI implements API {

	/**
	 * Tag passed with every log line written by this class.
	 */
	private static final String TAG = PlayMPEWebAPI.class.getName();

	/**
	 * Shared by every action built here; it is replaced only through setExecutionContext, which
	 * reinstalls the adapters into the new instance.
	 */
	private ExecutionContext context;
	/**
	 * Created once in the constructor and kept so they can be copied into any replacement context;
	 * testAdapters also uses connectionAdapter directly.
	 */
	private ConnectionAdapter connectionAdapter;
	private XMLDocumentAdapter xmlDocumentAdapter;
	private JSONAdapter jsonAdapter;

	/**
	 * All three properties are checked before any class is loaded, so a missing property fails
	 * with its name in the message and no adapter is built.
	 */
	public PlayMPEWebAPI() {

		Environment env = Environment.getInstance();

		// Environment values come back as Object and are cast to String here; a non-String value
		// would throw ClassCastException, which is not wrapped.
		String connection = (String) env.get("connection.adapter.class");
	
		if (connection == null)
			throw new APIRuntimeException("Property required: connection.adapter.class");

		String xmlDocument = (String) env.get("xml.document.adapter.class");

		if (xmlDocument == null)
			throw new APIRuntimeException("Property required: xml.document.adapter.class");

		String json = (String) env.get("json.adapter.class");

		if (json == null)
			throw new APIRuntimeException("Property required: json.adapter.class");
		
		// connection adapter.
		try {

			// Class.forName plus newInstance needs an accessible no-argument constructor; the
			// three checked reflection exceptions are rethrown as the unchecked
			// APIRuntimeException carrying only their toString text. A class that does not
			// implement the adapter type fails at the cast with an unwrapped ClassCastException.
			connectionAdapter = (ConnectionAdapter) Class.forName(connection).newInstance();
		} catch (InstantiationException ie) {
			throw new APIRuntimeException(ie.toString());
		} catch (IllegalAccessException iae) {
			throw new APIRuntimeException(iae.toString());
		} catch (ClassNotFoundException cnfe) {
			throw new APIRuntimeException(cnfe.toString());
		}
		
		// xml document adapter.
		try {

			xmlDocumentAdapter = (XMLDocumentAdapter) Class.forName(xmlDocument).newInstance();
		} catch (InstantiationException ie) {
			throw new APIRuntimeException(ie.toString());
		} catch (IllegalAccessException iae) {
			throw new APIRuntimeException(iae.toString());
		} catch (ClassNotFoundException cnfe) {
			throw new APIRuntimeException(cnfe.toString());
		}
		
		// json adapter.
		try {

			jsonAdapter = (JSONAdapter) Class.forName(json).newInstance();
		} catch (InstantiationException ie) {
			throw new APIRuntimeException(ie.toString());
		} catch (IllegalAccessException iae) {
			throw new APIRuntimeException(iae.toString());
		} catch (ClassNotFoundException cnfe) {
			throw new APIRuntimeException(cnfe.toString());
		}
		
		// Must run after all three adapter fields are assigned, because updateContextAdapters
		// copies the fields into the context; calling it earlier would install null adapters.
		setExecutionContext(new ExecutionContext());

	}

	//
	// context.
	//

	public ExecutionContext getExecutionContext() {
		return context;
	}

	/**
	 * The new context receives this object's adapters each time, but no session id or password is
	 * copied over, so a context set after login carries only what the caller put in it. A null
	 * context fails with NullPointerException inside updateContextAdapters.
	 */
	public void setExecutionContext(ExecutionContext context) {
		this.context = context;
		updateContextAdapters();
	}

	private void updateContextAdapters() {

		context.setConnectionAdapter(connectionAdapter);
		context.setXMLDocumentAdapter(xmlDocumentAdapter);
		context.setJSONAdapter(jsonAdapter);
	}

	//
	// api calls.
	//

	public LoginResults login(String username, String password) throws APIException, LoginException {

		// Any nonzero error code counts as failure and is turned into a LoginException with the
		// server's code and description.
		LoginAction action = new LoginAction(context, username, password);
		LoginResults results = (LoginResults) action.execute();

		if (results.getErrorCode() != 0) {
			// login failed.
			throw new LoginException(results.getErrorCode(), results.getErrorDescription());
		}

		// login successfull.
		// set session id and session password.
		context.setSessionId(results.getSessionId());
		// Reached only on success, so a failed login leaves any earlier session id and password in
		// the context untouched.
		context.setSessionPassword(results.getSessionPassword());

		return results;
	}

	public boolean logout() throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing logout");

		LogoutAction action = new LogoutAction(context);
		// The action's result must be a Boolean; any other type fails at this cast with
		// ClassCastException.
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * The Vector is returned exactly as the action built it; its element type is decided by the
	 * action.
	 */
	public Vector getRecordLabels(String source) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getRecordLabels: " + source);

		GetRecordLabelAction action = new GetRecordLabelAction(context, source);

        PMPELogger.getInstance().info(TAG, "Get record label: " + action.getClass().getName());

		return (Vector) action.execute();
	}

	/**
	 * Unfiltered bundle listing for one page; the two overloads below add a label filter and then
	 * a keyword search through other GetBundleAction constructors.
	 */
	public Vector getBundle(String source, int page) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getBundle: " + source + " and page: " + page);
		GetBundleAction action = new GetBundleAction(context, source, page);

        PMPELogger.getInstance().info(TAG, "Get bundle: " + action.getClass().getName());

		return (Vector) action.execute();
	}

	public Vector getBundle(String source, String labelId, int page) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getBundle: " + source + " and labelId: " + labelId + " and page: " + page);
		GetBundleAction action = new GetBundleAction(context, source, labelId, page);
        PMPELogger.getInstance().info(TAG, "Get bundle: " + action.getClass().getName());
		return (Vector) action.execute();
	}

	/**
	 * Same action type as getBundle, distinguished only by the extra keyword argument to its
	 * constructor.
	 */
	public Vector getBundleSearch(String source, String labelId, String keyword, int page)
		throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getBundleSearch: " + source + " and labelId: " + labelId + " and search: " + keyword  + " and page: " + page);

		GetBundleAction action = new GetBundleAction(context, source, labelId, keyword, page);

		PMPELogger.getInstance().info(TAG, "Get bundle: " + action.getClass().getName());

		return (Vector) action.execute();
	}

	/**
	 * Tracks are looked up by release id within the given source.
	 */
	public Vector getTracks(String source, String releaseId)
		throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getTracks: " + source + " and releaseId: " + releaseId);

		GetTrackAction action = new GetTrackAction(context, source, releaseId);

		PMPELogger.getInstance().info(TAG, "Get track: " + action.getClass().getName());

		return (Vector) action.execute();
	}

	/**
	 * The export link string goes to the action unchanged.
	 */
	public Vector getExportLinks(String exportLink) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getExportLinks: " + exportLink);

		GetExportLinks action = new GetExportLinks(context, exportLink);

		PMPELogger.getInstance().info(TAG, "Get export links: " + action.getClass().getName());

		return (Vector) action.execute();
	}

	public Vector getFlagged() throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getFlagged");

		GetFlaggedAction action = new GetFlaggedAction(context);

		PMPELogger.getInstance().info(TAG, "Get flagged: " + action.getClass().getName());

		return (Vector) action.execute();
	}

	/**
	 * The action builds its request from the supplied attribute table; calling toString on it for
	 * the log means a null table throws NullPointerException before any action is created.
	 */
	public boolean addBundleToFlagged(Hashtable attributes) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing addBundleToFlagged: " + attributes.toString());

		AddBundleToFlaggedAction action = new AddBundleToFlaggedAction(context, attributes);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * Returns the action's Boolean result; a failed request surfaces as APIException rather than
	 * false only if the action throws.
	 */
	public boolean removeBundleFromFlagged(String bundleId) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing removeBundleFromFlagged: " + bundleId);

		RemoveBundleFromFlaggedAction action = new RemoveBundleFromFlaggedAction(context, bundleId);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	public boolean addTrackToFlagged(Hashtable attributes) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing addTrackToFlagged: " + attributes.toString());

		AddTrackToFlaggedAction action = new AddTrackToFlaggedAction(context, attributes);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * Needs both ids, so a track is named within its bundle.
	 */
	public boolean removeTrackFromFlagged(String bundleId, String trackId)
		throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing removeTrackFromFlagged: " + bundleId + ", " + trackId);

		RemoveTrackFromFlaggedAction action = new RemoveTrackFromFlaggedAction(context, bundleId, trackId);;
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * Takes no arguments; the action works only from the context.
	 */
	public boolean removeAllFromFlagged() throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing removeAllFromFlagged");
		
		RemoveAllFromFlaggedAction action = new RemoveAllFromFlaggedAction(context);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * Unlike most calls here, the action class name is not logged before execution.
	 */
	public Vector getTracksFromFlagged(String bundleId) throws APIException {

		PMPELogger.getInstance().info(TAG, "Executing getTracksFromFlagged: " + bundleId);

		GetFlaggedTracksAction action = new GetFlaggedTracksAction(context, bundleId);

		return (Vector) action.execute();
	}

	/**
	 * Playlist calls mirror the flagged calls above: each builds one action from the context and
	 * returns its result.
	 */
	public Vector getPlaylist() throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing getPlaylist");

		GetPlaylistAction action = new GetPlaylistAction(context);

		PMPELogger.getInstance().info(TAG, "Get playlist: " + action.getClass().getName());

		return (Vector) action.execute();
	}

	public boolean addBundleToPlaylist(Hashtable attributes) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing addBundleToPlaylist: " + attributes.toString());

		AddBundleToPlaylistAction action = new AddBundleToPlaylistAction(context, attributes);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	public boolean addTrackToPlaylist(Hashtable attributes) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing addTrackToPlaylist: " + attributes.toString());

		AddTrackToPlaylistAction action = new AddTrackToPlaylistAction(context, attributes);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	public boolean removeTrackFromPlaylist(String bundleId, String trackId)
		throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing removeTrackFromPlaylist: " + bundleId + ", " + trackId);

		RemoveTrackFromPlaylistAction action = new RemoveTrackFromPlaylistAction(context, bundleId, trackId);;
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	public boolean removeAllFromPlaylist() throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing removeAllFromPlaylist");
		
		RemoveAllFromPlaylistAction action = new RemoveAllFromPlaylistAction(context);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * The tracks Vector is handed to the action as given.
	 */
	public boolean resortPlaylist(Vector tracks) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing resortPlaylist");
		
		ResortPlaylistAction action = new ResortPlaylistAction(context, tracks);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * The notes text is written to the log in full before the action runs.
	 */
	public boolean saveFlaggedNotes(String bundleId, String notes) throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing saveFlaggedNotes: " + bundleId + ", " + notes);
		
		SaveFlaggedNotesAction action = new SaveFlaggedNotesAction(context, bundleId, notes);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * Both identifiers are passed through in their already-encoded form; this method does no
	 * encoding itself.
	 */
	public boolean sendFeedbackForEncBundle(String encodedBundleId,
		String encodedUserName, String feedback)
		throws APIException {

        PMPELogger.getInstance().info(TAG, "Executing sendFeedbackEncBundle: " + encodedBundleId + ", " + encodedUserName + ", " + feedback);
		
		SendFeedbackAction action = new SendFeedbackAction(context, encodedBundleId, encodedUserName, feedback);
		Boolean result = (Boolean) action.execute();

		return result.booleanValue();
	}

	/**
	 * Every APIException is swallowed and the method returns false, so callers never see a failure
	 * from this call; exceptions of other types still propagate.
	 */
	public boolean addRecentActivity(Hashtable attributes) throws APIException {

		boolean result = false;

		try {

			PMPELogger.getInstance().info(TAG, "Executing addRecentActivity: " + attributes.toString());

			RecentActivityAction action = new RecentActivityAction(context, attributes);
			Boolean r = (Boolean) action.execute();

			result = r.booleanValue();

		} catch (APIException e) {

			// Only error code 222 produces a warning; any other code returns false with nothing
			// logged.
			if (e.getErrorCode() == 222)
				PMPELogger.getInstance().warning(TAG, "Add Recent Activity does not exist on the server");

		}

		return result;
	}

	/**
	 * Fetches the stylesheet URL and parses it with the XML adapter and TestAdapterHandler, then
	 * fetches the locale URL, reads it whole as a string, parses it with the JSON adapter and
	 * takes its items object. Both requests reuse the one connection adapter instance.
	 */
	public void testAdapters(String stylesheetUrl, String localeUrl) throws APIException {

		InputStream in = null;

		try {

			// Connects with the same false flag used for the locale request below.
			connectionAdapter.connect(stylesheetUrl, false);

			// Set after connect and only for this first request; the locale request below goes out
			// without this header.
			connectionAdapter.setRequestProperty("User-Agent", context.getUserAgent());

			// The input stream is wrapped straight into the SAX InputSource; it is not stored in
			// in, so the finally block cannot close it separately.
			xmlDocumentAdapter.parse(new InputSource(connectionAdapter.getInputStream()), new TestAdapterHandler());

			// Closed before the next connect because the same adapter instance is reused for the
			// locale request.
			connectionAdapter.close();

			connectionAdapter.connect(localeUrl, false);


			in = connectionAdapter.getInputStream();

			// Utils.read turns the whole stream into one string before the JSON adapter parses it.
			String jsonString = Utils.read(in);
			JSONAdapterObject localeObj = jsonAdapter.parse(jsonString);
			// The items object is used only for the log line below; its contents are not returned.
			localeObj = localeObj.getJSONObject("items");
            PMPELogger.getInstance().info(TAG, "JSON object: " + localeObj.getClass().getName());

			// On success the adapter is closed here and then passed to Utils.closeStreams again in
			// the finally block.
			connectionAdapter.close();

		} catch (Exception e) {

			// Catches every Exception, including runtime ones, and keeps only its toString text,
			// so the original exception type survives only in the message.
			throw new APIException(e.toString());

		} finally {

			// The connection is closed here too, so a failed stylesheet or locale read releases it.
			Utils.closeStreams(in, null, connectionAdapter);

		}
	}

}
