// Stand-in for MyID3's MusicMetadataSet: the ID3v2 and ID3v1 tags read from one file (null when absent or unreadable).
package org.cmc.music.metadata;

public class MusicMetadataSet {

	public final MusicMetadata id3v2Clean;
	public final MusicMetadata id3v1Clean;

	public MusicMetadataSet(MusicMetadata id3v2, MusicMetadata id3v1) {
		id3v2Clean = id3v2;
		id3v1Clean = id3v1;
	}
}
