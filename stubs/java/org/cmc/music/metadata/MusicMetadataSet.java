package org.cmc.music.metadata;

import com.mpatric.mp3agic.Mp3File;

/**
 * Stand-in for the tag library's set of tags read from one file, which is not served. It holds
 * the file as mp3agic parsed it.
 */
public class MusicMetadataSet {
	final Mp3File mp3File;

	public MusicMetadataSet(Mp3File mp3File) {
		this.mp3File = mp3File;
	}

	public Mp3File getMp3File() {
		return mp3File;
	}
}
