/*
 * Encodes bytes as standard Base64 text with '=' padding. A static block builds the 64-character
 * alphabet A–Z, a–z, 0–9, '+', '/', and a second block builds a reverse table from it. Each pass
 * of encode reads up to three input bytes and writes four characters.
 */
package com.dalledor.apps.iform.core.util;

public class Base64CoderHelper {
	private static char[] encodeChars;
	static {
		encodeChars = new char[64];
		int upperChar = 'A';
		int pos = 0;
		while(upperChar <= 'Z') {
			encodeChars[pos] = (char) upperChar;
			upperChar++;
			pos++;
		}
		
		int lowerChar = 'a';
		while(lowerChar <= 'z') {
			encodeChars[pos] = (char) lowerChar;
			lowerChar++;
			pos++;
		}
		
		int digitChar = '0';
		while(digitChar <= '9') {
			encodeChars[pos] = (char) digitChar;
			digitChar++;
			pos++;
		}
		
		encodeChars[pos++] = '+';
		encodeChars[pos] = '/';
	}
	private static byte[] decodeBytes;
	static {
		// Indexed by character code; alphabet characters hold their 6-bit value and all other
		// codes hold -1. Static blocks run in source order, so encodeChars is already filled when
		// this loop reads it.
		decodeBytes = new byte[128];
		for(int i = 0; i < decodeBytes.length; i++){
			decodeBytes[i] = -1;
		}
		for(int i = 0; i < 64; i++) {
			decodeBytes[encodeChars[i]] = (byte) i;
		}
	}
	public static char[] encode(byte[] data) {
		return encode(data, data.length);
	}

	/**
	 * Encodes only the first dataLen bytes; missing bytes of a final short group count as zero.
	 * For 1 byte, outputCharCount is (4+2)/3 = 2 and one group gives 4 chars, so the result ends
	 * in "==".
	 */
	public static char[] encode(byte[] data, int dataLen) {
		// outputCharCount is the count of real output chars, ceil(4n/3). For 4 bytes it is (16+2)/3 = 6,
		// while groupCount gives 2 groups = 8 chars, so the last 2 become '='.
		int outputCharCount = ((dataLen <<2) + 2) / 3;
		int groupCount = (dataLen + 2) / 3;			
		char[] out = new char[groupCount << 2];
		int srcPos = 0;
		int dstPos = 0;
		while(srcPos < dataLen) {
			byte b0 = data[srcPos++];
			int i1 = 0;
			int i0 = b0 & 0xff;
			if(srcPos < dataLen) {
				i1 = data[srcPos++] & 0xff;
			}
			int i2 = 0;
			if(srcPos < dataLen) {
				i2 = data[srcPos++] & 0xff;
			}
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 15) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			out[dstPos++] = encodeChars[o0];
			out[dstPos++] = encodeChars[o1];
			// positions past the real output length are padded with '='
			out[dstPos] = dstPos++ < outputCharCount ? encodeChars[o2] : '=';
			// The array index is taken before dstPos++ runs, so each write lands at the old
			// position and that same position is compared with outputCharCount.
			out[dstPos] = dstPos++ < outputCharCount ? encodeChars[o3] : '=';
		}
		return out;
	}
}
