package org.cmc.music.metadata;

/**
 * Stand-in for the tag library's tag values to write, which is not served. A value left unset
 * (null) keeps what the file already has.
 */
public class MusicMetadata {
	private String album;
	private String artist;
	private String songTitle;

	/** name only labels this set of values; it is not written to the file. */
	public MusicMetadata(String name) {
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}
}
