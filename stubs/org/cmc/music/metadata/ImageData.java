// Stand-in for MyID3's ImageData: one picture of a tag, its raw image bytes.
package org.cmc.music.metadata;

public class ImageData {

	public final byte[] imageData;

	public ImageData(byte[] imageData) {
		this.imageData = imageData;
	}
}
