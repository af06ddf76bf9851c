/*
 * Opens an encrypted stream whose first four bytes must be 'P','O','D',0, decrypts its 16-byte key
 * and a 1024-byte block, and reads that block as text. It looks in that text for
 * semicolon-terminated fields: a 150-hex-digit watermark, length and start values, and track
 * number and total. Parsed values land in package-visible fields, which keep their defaults when a
 * field is missing. The decrypted key in keys is then used by readMPE to decrypt payload read from
 * the same stream. Badly formed numbers surface as NumberFormatException from the constructor.
 */
package com.norlazo;

import java.io.IOException;
import java.io.InputStream;

public class MPEStream {
    InputStream source;
    
	/**
	 * Decrypted stream key; readMPE relies on the constructor having filled it from a valid
	 * header.
	 */
	int[] keys = new int[4];
    int bufidx = 8;
    /**
     * Index into wmbit, reset to 0 whenever a watermark is parsed.
     */
    int wmbitidx = 0;
        
    /**
     * Both stay 0 when their field is absent or empty.
     */
    int lengthSec = 0;
    int startSec = 0;
    boolean mute = false;
    double vol = 1;
    
    /**
     * Track number and total default to 1 of 1.
     */
    int trackNum = 1;
    int trackTot = 1;
    /**
     * 600 = 150 hex digits × 4 bits; each entry holds 0 or 1.
     */
    byte[] wmbit = new byte[600];
    
	/**
	 * Reads the 16-byte id, 16-byte key and 1024-byte block in that order; a bad id only prints a
	 * message and leaves every field at its default.
	 */
	public MPEStream(InputStream is) throws IOException {
		source = is;
		
		byte[] id = new byte[16];
		readBlock(id, 0, 16);
		if (id[0] == 'P' && id[1] == 'O' && id[2] == 'D' && id[3] == 0) {
			int[] m_secret = new int[4];
			byte[] key = new byte[16];
			byte[] urls = new byte[1024];
			int i;
			readBlock(key, 0, 16);
			readBlock(urls, 0, 1024);
			m_secret[0] = 0;
			m_secret[1] = 0;
			m_secret[2] = 0;
			m_secret[3] = 0;
			keys[0] = bytes2int(key, 0);
			keys[1] = bytes2int(key, 4);
			keys[2] = bytes2int(key, 8);
			keys[3] = bytes2int(key, 12);
			// Decrypts keys[0..1] and keys[2..3] as two 64-bit blocks in place, eight rounds each,
			// under m_secret.
			tda(keys, m_secret, 0, 0, 8);
			tda(keys, m_secret, 2, 0, 8);
			// 128 blocks of 8 bytes, each decrypted with four rounds under the decrypted keys.
			for(i=0; i< 1024; i+=8)
				tda(urls, keys, i, 0, 4);
			// indexOf finds only the first occurrence of each tag, so a repeated tag is ignored.
			String url = new String(urls);
			
			int pos, end;
			// Accepts the watermark only when exactly 150 characters lie between "WM:" and the
			// next ';'; a missing ';' makes end -1 and the check fails.
			pos = url.indexOf("WM:");	// Watermark
			if (pos >= 0) {
				pos += 3;
				end = url.indexOf(';', pos);
				if ((end-pos) == 150) {
					String wm = url.substring(pos, end);
					for(int idx=0; idx<150; idx++) {
						// Each digit expands most significant bit first, e.g. 'A' = 10 = 1010
						// fills four entries with 1, 0, 1, 0.
						int val = Hex(wm.charAt(idx));
						wmbit[idx*4 + 0] = (byte) ((val & 8) > 0 ? 1 : 0);
						wmbit[idx*4 + 1] = (byte) ((val & 4) > 0 ? 1 : 0);
						wmbit[idx*4 + 2] = (byte) ((val & 2) > 0 ? 1 : 0);
						wmbit[idx*4 + 3] = (byte) ((val & 1) > 0 ? 1 : 0);
					}
					wmbitidx = 0;	
				}
			}
			
			pos = url.indexOf("LEN:");	// Length
			if (pos >= 0) {
				pos += 4;
				end = url.indexOf(';', pos);
				// Needs at least one character before ';', and that text must be a plain integer
				// or parseInt throws NumberFormatException.
				if ((end-pos) > 0) {
					String len = url.substring(pos, end);
					lengthSec = Integer.parseInt(len);
					System.out.println("Length: " + len + " = " + lengthSec);
				}
			}
			pos = url.indexOf("POS:");	// Start position
			if (pos >= 0) {
				pos += 4;
				end = url.indexOf(';', pos);
				if ((end-pos) > 0) {
					String sec = url.substring(pos, end);
					startSec = Integer.parseInt(sec);
					System.out.println("Start: " + sec + " = " + startSec);
				}
			}
			// Expects "TRACK:n/m;", e.g. "TRACK:3/12;" gives trackNum 3 and trackTot 12; once '/'
			// is found, a total without a following ';' makes substring throw.
			pos = url.indexOf("TRACK:");	// Track Number
			if (pos >= 0) {
				pos += 6;
				end = url.indexOf('/', pos);
				if ((end-pos) > 0) {
					String tn = url.substring(pos, end);
					trackNum = Integer.parseInt(tn);
					System.out.println("TrackNum: " + tn + " = " + trackNum);
					pos = end;
					end = url.indexOf(';', pos);
					tn = url.substring(pos+1, end);
					trackTot = Integer.parseInt(tn);
					System.out.println("TrackTotal: " + tn + " = " + trackTot);
				}
			}

		} else {
			System.out.println("Invalid PlayMPE Stream");
		}
	}

	// Make sure 'len' byte are read before we really return
	private int readBlock(byte[] b, int off, int len) throws IOException {
		int i;
		int remaining = len;
		int where = 0;
		while (remaining > 0) {
			try {
				i = source.read(b, off + where, remaining);
				if (i == -1) {
					if (where == 0)
						throw new IOException(
								"Too little data returned before EOS");
					break;
				}
			} catch (IOException e) {
				throw e;
			}
			remaining -= i;
			where += i;
		}
		return (where);
	}

	/**
	 * Returns the value of one hex digit in either case; any other character gives 0, not an
	 * error.
	 */
	int Hex(char c) {
		if (c >= '0' && c <= '9')
			return(c - '0');
		if (c >= 'a' && c <= 'f')
			return(c - 'a' + 10);
		if (c >= 'A' && c <= 'F')
			return(c - 'A' + 10);
		return(0);
	}
	/**
	 * Each pass decrypts the 8-byte block at off with two rounds, moves off by 8 and counts down
	 * 16, so num = 48 gives 3 passes over off, off+8 and off+16.
	 */
	public int readMPE(byte[] b, int off, int len) throws IOException {
		int num = readBlock(b, off, len);
		int todo = num;
		while (todo > 0) {
			tda(b, keys, off, 0, 2);
			off += 8;
			todo -= 16;
		}
		return(num);
	}

	/**
	 * Big-endian unsigned 16-bit read: bytes 12 34 give 0x1234 = 4660.
	 */
	public int readShort(byte[] b, int pos) {
		int x = ((b[pos] << 8) & 0xff00) | (b[pos + 1] & 0xff);
		return (x);
	}

	public int readLong(byte[] b, int pos) {
		int x = 0;
		x = ((b[pos + 0] << 24) & 0xff000000)
				| ((b[pos + 1] << 16) & 0x00ff0000)
				| ((b[pos + 2] << 8) & 0x0000ff00) | (b[pos + 3] & 0x000000ff);
		return (x);
	}

	public int readShortIntel(byte[] b, int pos) {
		int x = ((b[pos + 1] << 8) & 0xff00) | (b[pos] & 0xff);
		return (x);
	}

	/**
	 * Little-endian 32-bit read: bytes 01 02 03 04 give 0x04030201.
	 */
	public int readLongIntel(byte[] b, int pos) {
		int x = 0;
		x = ((b[pos + 3] << 24) & 0xff000000)
				| ((b[pos + 2] << 16) & 0x00ff0000)
				| ((b[pos + 1] << 8) & 0x0000ff00) | (b[pos + 0] & 0x000000ff);
		return (x);
	}

	/**
	 * sum starts at N*DELTA and drops by DELTA each round until zero, so N rounds run; kidx
	 * offsets which key words are used.
	 */
	private void tda(int v[], int k[], int idx, int kidx, int N) {
		int y = v[idx + 0], z = v[idx + 1], DELTA = 0x3778B99E;
		int sum = N * DELTA;

		while (sum != 0) {
			z -= ((y << 4) ^ (y >> 5)) + y ^ k[((sum >> 11) & 3) + kidx] + sum;
			sum -= DELTA;
			y -= ((z << 4) ^ (z >> 5)) + z ^ k[(sum & 3) + kidx] + sum;
		}
		v[idx + 0] = y;
		v[idx + 1] = z;
	}

	private static int bytes2int(byte[] v, int idx) {
		int x;
		x = (v[idx + 0]&0xff) | ((v[idx + 1]<<8)&0xff00) | ((v[idx + 2]<<16)&0xff0000) | ((v[idx + 3]<<24)&0xff000000);
		return(x);
	}

	private static void int2bytes(int y, byte[] v, int idx) {
		v[idx + 3] = (byte) ((y >> 24) & 0xff);
		v[idx + 2] = (byte) ((y >> 16) & 0xff);
		v[idx + 1] = (byte) ((y >> 8) & 0xff);
		v[idx + 0] = (byte) ((y >> 0) & 0xff);
	}

	/**
	 * Decrypts the 8 bytes at idx in place as two little-endian ints over N rounds.
	 */
	public static void tda(byte v[], int k[], int idx, int kidx, int N) {
		int y = bytes2int(v, idx+0);
		int z = bytes2int(v, idx+4);
		int DELTA = 0x3778B99E;
		int sum = N * DELTA;

		while (sum != 0) {
			z -= ((y << 4) ^ (y >> 5)) + y ^ k[(sum >> 11) & 3] + sum;
			sum -= DELTA;
			y -= ((z << 4) ^ (z >> 5)) + z ^ k[sum & 3] + sum;
		}
		int2bytes(y, v, idx+0);
		int2bytes(z, v, idx+4);
	}
}
