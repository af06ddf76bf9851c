/*
 * Callback interface asking an implementer to refresh its now-playing state.
 */
package ca.raldaro.plaympe.utils;

public interface UpdateNowPlayingListener {
	void updateNowPlaying();
}
