/*
 * Covers a session from login to logout: record labels and releases by source, label, keyword and
 * page, a release's tracks, the flagged list and playlist, flagged notes, feedback and recent
 * activity. Failed calls throw APIException; boolean calls report whether the server accepted the
 * change.
 */
package ca.raldaro.plaympe.api;

import ca.raldaro.plaympe.api.impl.LoginException;
import ca.raldaro.plaympe.api.impl.LoginResults;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The calls of the web service, reached through PlayMPEAPI.getInstance(). Session state lives in
 * the ExecutionContext.
 */
public interface API {

    public ExecutionContext getExecutionContext();

    /**
     * Utils.buildURLWithPath prefixes relative server paths with this context's base URL, so the
     * context set here decides where those requests go.
     */
    public void setExecutionContext(ExecutionContext context);

    public LoginResults login(String username, String password) throws APIException, LoginException;

    public boolean logout() throws APIException;

    public Vector getRecordLabels(String source) throws APIException;

    public Vector getBundle(String source, int page) throws APIException;

    public Vector getBundle(String source, String labelId, int page) throws APIException;

    public Vector getBundleSearch(String source, String labelId, String keyword, int page) throws APIException;

    /**
     * Each element is a PMPETrack; the track info screen calls this for any source but "Flagged",
     * which goes through getTracksFromFlagged instead.
     */
    public Vector getTracks(String source, String releaseId) throws APIException;

    public Vector getExportLinks(String exportLink) throws APIException;

    public Vector getFlagged() throws APIException;

    public boolean addBundleToFlagged(Hashtable attributes) throws APIException;

    public boolean removeBundleFromFlagged(String bundleId) throws APIException;

    public boolean addTrackToFlagged(Hashtable attributes) throws APIException;

    public boolean removeTrackFromFlagged(String bundleId, String trackId) throws APIException;

    public boolean removeAllFromFlagged() throws APIException;

    public Vector getTracksFromFlagged(String bundleId) throws APIException;

    public Vector getPlaylist() throws APIException;

    public boolean addBundleToPlaylist(Hashtable attributes) throws APIException;

    public boolean addTrackToPlaylist(Hashtable attributes) throws APIException;

    public boolean removeTrackFromPlaylist(String bundleId, String trackId) throws APIException;

    public boolean removeAllFromPlaylist() throws APIException;

    public boolean resortPlaylist(Vector tracks) throws APIException;

    /**
     * The track info screen passes the release's bundle id and the edited notes, and shows true as
     * saved.
     */
    public boolean saveFlaggedNotes(String bundleId, String notes) throws APIException;

    /**
     * Takes the encoded bundle and user values a loaded track carries, not the plain ids.
     */
    public boolean sendFeedbackForEncBundle(String encodedBundleId, String encodedUserName, String feedback)
        throws APIException;

    public boolean addRecentActivity(Hashtable attributes) throws APIException;

    public void testAdapters(String stylesheetUrl, String localeUrl) throws APIException;
}
