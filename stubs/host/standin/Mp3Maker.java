// Makes the small MP3 files the stand-in music sites serve: an ID3v2.3 tag, then about three
// seconds of silent MPEG-1 Layer III frames.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Mp3Maker {
	/** MPEG-1 Layer III without CRC, 128 kbps, 44.1 kHz, no padding, mono, original. */
	private static final byte[] FRAME_HEADER = { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4 };
	/** 144 * 128000 / 44100 rounded down, header included. */
	private static final int FRAME_SIZE = 417;
	/** A frame holds 1152 samples, so 115 frames play for 3.004 seconds. */
	private static final int FRAME_COUNT = 115;
	static final int BITRATE_KBPS = 128;

	private Mp3Maker() {
	}

	/**
	 * Empty or null texts are left out of the tag. The side information and main data of every
	 * frame are zero, which decodes as silence.
	 */
	static byte[] make(String title, String artist, String album, String year) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", title);
		textFrame(frames, "TPE1", artist);
		textFrame(frames, "TALB", album);
		textFrame(frames, "TYER", year);
		int tagSize = frames.size();

		ByteArrayOutputStream out = new ByteArrayOutputStream(10 + tagSize + FRAME_COUNT * FRAME_SIZE);
		out.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0 });
		// The tag size is "syncsafe": 7 bits a byte, most significant first.
		out.write(tagSize >> 21 & 0x7F);
		out.write(tagSize >> 14 & 0x7F);
		out.write(tagSize >> 7 & 0x7F);
		out.write(tagSize & 0x7F);
		out.writeBytes(frames.toByteArray());
		byte[] silence = new byte[FRAME_SIZE - FRAME_HEADER.length];
		for (int i = 0; i < FRAME_COUNT; i++) {
			out.writeBytes(FRAME_HEADER);
			out.writeBytes(silence);
		}
		return out.toByteArray();
	}

	/** ISO-8859-1 when every character fits, else UTF-16 with a byte order mark. */
	private static void textFrame(ByteArrayOutputStream out, String id, String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		boolean latin1 = text.chars().allMatch(c -> c < 256);
		byte[] data = latin1 ? text.getBytes(StandardCharsets.ISO_8859_1) : text.getBytes(StandardCharsets.UTF_16);
		int size = data.length + 1;
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(size >> 24 & 0xFF);
		out.write(size >> 16 & 0xFF);
		out.write(size >> 8 & 0xFF);
		out.write(size & 0xFF);
		out.write(0);
		out.write(0);
		out.write(latin1 ? 0 : 1);
		out.writeBytes(data);
	}
}
