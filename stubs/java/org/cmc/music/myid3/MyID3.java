package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

/**
 * Stand-in for the tag library's MP3 tag reader and writer, which is not served. It hands on to
 * mp3agic: read parses the file, update writes album, artist and title into its ID3v2 tag.
 */
public class MyID3 {

	/** Reads the MP3 file and the tags it has. */
	public MusicMetadataSet read(File file) throws Exception {
		return new MusicMetadataSet(new Mp3File(file));
	}

	/**
	 * Writes the values set in metadata into the file's ID3v2 tag (a new tag if it has none) and
	 * keeps its other tags. mp3agic can't save over the file it read, so the result goes to a
	 * temporary file next to it, which then replaces it.
	 */
	public void update(File file, MusicMetadataSet set, MusicMetadata metadata) throws Exception {
		Mp3File mp3File = set.getMp3File();
		ID3v2 tag = mp3File.getId3v2Tag();
		if (tag == null)
			tag = new ID3v24Tag();
		if (metadata.getAlbum() != null)
			tag.setAlbum(metadata.getAlbum());
		if (metadata.getArtist() != null)
			tag.setArtist(metadata.getArtist());
		if (metadata.getSongTitle() != null)
			tag.setTitle(metadata.getSongTitle());
		mp3File.setId3v2Tag(tag);

		File temp = new File(file.getPath() + ".tmp");
		mp3File.save(temp.getPath());
		if (!file.delete() || !temp.renameTo(file))
			throw new IOException("Could not replace " + file + " with " + temp);
	}
}
