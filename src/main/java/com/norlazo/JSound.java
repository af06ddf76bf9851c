package com.norlazo;

/**
 * The desktop player's audio output line. On Android the decoded PCM goes through
 * CircularByteBuffer to an AudioTrack instead, so no JSound is ever created and
 * MPEStreamPlayer's soundOutput field stays null. Only the members MPEStreamPlayer calls are here;
 * with no line behind them they do nothing.
 */
public class JSound {

	/** Starts playing what was written to the line. */
	public void start() {
	}

	/** Waits until everything written to the line has been played. */
	public void drain() {
	}

	/** Stops the line. */
	public void stop() {
	}

	/** Silences the line, or makes it audible again. */
	public void setMute(boolean mute) {
	}

	/** Microseconds played on the line so far. */
	public long getprogress() {
		// Always 0, so progress read from a JSound never moves.
		return 0;
	}
}
