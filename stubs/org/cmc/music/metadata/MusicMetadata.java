// Stand-in for MyID3's metadata of one tag: title, album, comment and pictures (ID3v1 has none).
package org.cmc.music.metadata;

import java.util.Vector;

public class MusicMetadata {

	private final String mSongTitle;
	private final String mAlbum;
	private final String mComment;
	private final Vector<ImageData> mPictures;

	public MusicMetadata(String songTitle, String album, String comment, Vector<ImageData> pictures) {
		mSongTitle = songTitle;
		mAlbum = album;
		mComment = comment;
		mPictures = pictures;
	}

	public String getSongTitle() {
		return mSongTitle;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public String getComment() {
		return mComment;
	}

	public Vector<ImageData> getPictureList() {
		return mPictures;
	}
}
