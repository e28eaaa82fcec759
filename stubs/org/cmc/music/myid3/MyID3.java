// Stand-in for MyID3's reader: reads a file's ID3v2 tag (title, album, comment, every picture) and ID3v1 tag through mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2ObseletePictureFrameData;
import com.mpatric.mp3agic.ID3v2PictureFrameData;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {

	private static final int HEADER_LENGTH = 10;

	/**
	 * Reads the tags only, so a file needs no valid audio frames. A missing or unreadable tag is
	 * null in the returned set; an unreadable file throws.
	 */
	public MusicMetadataSet read(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			return new MusicMetadataSet(readId3v2(raf), readId3v1(raf));
		} finally {
			raf.close();
		}
	}

	private MusicMetadata readId3v2(RandomAccessFile raf) throws IOException {
		if (raf.length() < HEADER_LENGTH) {
			return null;
		}
		byte[] header = new byte[HEADER_LENGTH];
		raf.seek(0);
		raf.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return null;
		}
		// Size is synchsafe and excludes the header; a footer (flag bit 4) adds another 10 bytes.
		long length = HEADER_LENGTH + BufferTools.unpackSynchsafeInteger(header[6], header[7], header[8], header[9]);
		if ((header[5] & 0x10) != 0) {
			length += HEADER_LENGTH;
		}
		if (length > raf.length()) {
			return null;
		}
		byte[] bytes = new byte[(int) length];
		raf.seek(0);
		raf.readFully(bytes);
		try {
			AbstractID3v2Tag tag = ID3v2TagFactory.createTag(bytes);
			return new MusicMetadata(tag.getTitle(), tag.getAlbum(), tag.getComment(), pictures(tag));
		} catch (BaseException e) {
			return null;
		}
	}

	private Vector<ImageData> pictures(AbstractID3v2Tag tag) {
		Vector<ImageData> pictures = new Vector<ImageData>();
		boolean obsolete = tag.getObseleteFormat();
		ID3v2FrameSet set = tag.getFrameSets().get(obsolete ? AbstractID3v2Tag.ID_IMAGE_OBSELETE : AbstractID3v2Tag.ID_IMAGE);
		if (set != null) {
			// Only ID3v2.4 unsynchronises frame by frame; earlier versions undo it for the whole tag.
			boolean unsync = tag instanceof ID3v24Tag && tag.hasUnsynchronisation();
			for (ID3v2Frame frame : set.getFrames()) {
				try {
					ID3v2PictureFrameData data = obsolete ? new ID3v2ObseletePictureFrameData(unsync, frame.getData())
							: new ID3v2PictureFrameData(unsync, frame.getData());
					if (data.getImageData() != null) {
						pictures.add(new ImageData(data.getImageData()));
					}
				} catch (BaseException e) {
					// A damaged picture frame is skipped; the others are kept.
				}
			}
		}
		return pictures;
	}

	private MusicMetadata readId3v1(RandomAccessFile raf) throws IOException {
		if (raf.length() < ID3v1Tag.TAG_LENGTH) {
			return null;
		}
		byte[] bytes = new byte[ID3v1Tag.TAG_LENGTH];
		raf.seek(raf.length() - ID3v1Tag.TAG_LENGTH);
		raf.readFully(bytes);
		try {
			ID3v1Tag tag = new ID3v1Tag(bytes);
			return new MusicMetadata(tag.getTitle(), tag.getAlbum(), tag.getComment(), new Vector<ImageData>());
		} catch (BaseException e) {
			return null;
		}
	}
}
