/*
 * Part of the stand-in server for the app's web API (the real service can't be had here).
 * Builds the protected stream the app's preview URLs answer: the container and cipher that
 * com.norlazo.MPEStream reads, around an Ogg Vorbis body.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Writes the stream container: 'P','O','D',0 and 12 filler bytes, the wrapped key (16 bytes),
 * the encrypted 1024-byte info block, then the partly encrypted Ogg body. The cipher is the
 * inverse of the one MPEStream decrypts with.
 */
public class PodStream {
	static final int DELTA = 0x3778B99E;
	static final int CHUNK = 4096;
	static final int RATE = 44100;

	/**
	 * The Ogg file's header pages (up to the page that completes the three Vorbis header packets),
	 * then its audio pages from the first one whose granule position reaches startSec on. If no
	 * page reaches it, the body starts at the last audio page. startSec 0 gives the whole file.
	 */
	public static byte[] cutOgg(byte[] ogg, int startSec) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		int packets = 0;
		// Header pages: count the packets that end on each page (a lacing value below 255).
		while (packets < 3 && pos < ogg.length) {
			int len = pageLength(ogg, pos);
			int segments = ogg[pos + 26] & 0xff;
			for (int i = 0; i < segments; i++) {
				if ((ogg[pos + 27 + i] & 0xff) < 255)
					packets++;
			}
			out.write(ogg, pos, len);
			pos += len;
		}
		int audioStart = pos;
		int from = -1;
		int last = pos;
		while (pos < ogg.length) {
			if (from < 0 && granulePos(ogg, pos) >= (long) startSec * RATE)
				from = pos;
			last = pos;
			pos += pageLength(ogg, pos);
		}
		if (startSec == 0)
			from = audioStart;
		else if (from < 0)
			from = last;
		out.write(ogg, from, ogg.length - from);
		return out.toByteArray();
	}

	/**
	 * Writes the whole container for oggBody. The key comes from keySeed. The body is padded with
	 * zeros after its last Ogg page so that its last 4096-byte chunk is never 1 to 7 bytes long,
	 * since the client would decrypt such a chunk with bytes from beyond it.
	 */
	public static void write(OutputStream out, byte[] oggBody, String wmHex150, int lenSec, int posSec,
			int track, int trackTotal, long keySeed) throws IOException {
		Random random = new Random(keySeed);
		int[] key = new int[4];
		for (int i = 0; i < 4; i++)
			key[i] = random.nextInt();

		byte[] head = new byte[16];
		head[0] = 'P';
		head[1] = 'O';
		head[2] = 'D';
		head[3] = 0;
		out.write(head);

		// The key, encrypted with an all-zero key.
		byte[] wrapped = new byte[16];
		int2bytes(key[0], wrapped, 0);
		int2bytes(key[1], wrapped, 4);
		int2bytes(key[2], wrapped, 8);
		int2bytes(key[3], wrapped, 12);
		encrypt(wrapped, 0, new int[4], 8);
		encrypt(wrapped, 8, new int[4], 8);
		out.write(wrapped);

		byte[] info = new byte[1024];
		byte[] text = ("WM:" + wmHex150 + ";LEN:" + lenSec + ";POS:" + posSec + ";TRACK:" + track + "/"
				+ trackTotal + ";").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, info, 0, text.length);
		for (int i = 0; i < 1024; i += 8)
			encrypt(info, i, key, 4);
		out.write(info);

		int length = oggBody.length;
		int rest = length % CHUNK;
		if (rest > 0 && rest < 8)
			length += 8 - rest;
		byte[] body = new byte[length];
		System.arraycopy(oggBody, 0, body, 0, oggBody.length);
		// In each chunk of n bytes only the blocks at 0, 8, ... 8*(ceil(n/16)-1) are encrypted.
		for (int chunk = 0; chunk < length; chunk += CHUNK) {
			int n = Math.min(CHUNK, length - chunk);
			for (int off = 0; off * 2 < n; off += 8)
				encrypt(body, chunk + off, key, 2);
		}
		out.write(body);
	}

	// Inverse of MPEStream.tda: N cycles on the 8 bytes at idx (two little-endian ints).
	static void encrypt(byte[] v, int idx, int[] k, int N) {
		int y = bytes2int(v, idx);
		int z = bytes2int(v, idx + 4);
		int sum = 0;
		for (int i = 0; i < N; i++) {
			y += (((z << 4) ^ (z >> 5)) + z) ^ (k[sum & 3] + sum);
			sum += DELTA;
			z += (((y << 4) ^ (y >> 5)) + y) ^ (k[(sum >> 11) & 3] + sum);
		}
		int2bytes(y, v, idx);
		int2bytes(z, v, idx + 4);
	}

	// An Ogg page: 27 header bytes, the segment table, then the segments.
	static int pageLength(byte[] ogg, int pos) {
		if (ogg[pos] != 'O' || ogg[pos + 1] != 'g' || ogg[pos + 2] != 'g' || ogg[pos + 3] != 'S')
			throw new IllegalArgumentException("No Ogg page at " + pos);
		int segments = ogg[pos + 26] & 0xff;
		int len = 27 + segments;
		for (int i = 0; i < segments; i++)
			len += ogg[pos + 27 + i] & 0xff;
		return len;
	}

	static long granulePos(byte[] ogg, int pos) {
		long granule = 0;
		for (int i = 7; i >= 0; i--)
			granule = (granule << 8) | (ogg[pos + 6 + i] & 0xff);
		return granule;
	}

	static int bytes2int(byte[] v, int idx) {
		return (v[idx] & 0xff) | ((v[idx + 1] & 0xff) << 8) | ((v[idx + 2] & 0xff) << 16) | ((v[idx + 3] & 0xff) << 24);
	}

	static void int2bytes(int x, byte[] v, int idx) {
		v[idx] = (byte) x;
		v[idx + 1] = (byte) (x >> 8);
		v[idx + 2] = (byte) (x >> 16);
		v[idx + 3] = (byte) (x >> 24);
	}
}
