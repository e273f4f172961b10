/*
 * Converts between bytes and standard Base64 text, with '=' padding. Encoders take the input three
 * bytes at a time through encodeBlock, let encodeFinalBlock pad a trailing one or two bytes, and
 * put a separator before any block that would overrun the line. Decoders drop spaces, tabs and
 * line breaks, join four 6-bit values from fromBase64Char into 24 bits and split them into three
 * bytes. The static lineLength and lineSeparator are shared by the wrapping encoders.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public final class Base64Codec {
	private static int lineLength = 76;
	private static String lineSeparator = "\n";

	/**
	 * Decodes groups of four non-whitespace characters into three bytes each and returns the index
	 * just after the last complete group, so a caller can resume there. With flag set, a short
	 * tail is padded with '=' and decoded; without it the tail is not written. Each group writes
	 * all three bytes, so "QQ==" gives 16<<18 + 16<<12 = 0x410000 and writes 0x41, 0x00, 0x00.
	 */
	private static int decodeToStream(String str, OutputStream out, boolean flag) {
		int lastTokenChar = 0;
		int i = 0;
		do {
			StringBuffer buf = new StringBuffer();
			do {
				if (i >= str.length() || buf.length() >= 4)
					break;
				char c = str.charAt(i++);
				if (c == ' ' || c == '\n' || c == '\t' || c == '\r')
					continue;
				buf.append(c);
			} while (true);
			while (flag && buf.length() < 4)
				buf.append('=');
			if (buf.length() == 4) {
				int data = (fromBase64Char(buf.charAt(0)) << 18) + (fromBase64Char(buf.charAt(1)) << 12)
						+ (fromBase64Char(buf.charAt(2)) << 6) + fromBase64Char(buf.charAt(3));
				byte rawTokens[] = new byte[3];
				for (int x = rawTokens.length - 1; x >= 0; x--) {
					rawTokens[x] = (byte) data;
					data >>= 8;
				}

				try {
					out.write(rawTokens);
				} catch (IOException ioex) {
					// write failures are ignored
				}
				lastTokenChar = i;
			}
		} while (i < str.length());

		return lastTokenChar;
	}

	private static String encodeWrapped(byte data[]) {
		return encodeLines(data, lineLength);
	}

	/**
	 * Encodes all of data in lines of at most lineLen characters; a lineLen of 3 or less gives one
	 * unbroken line.
	 */
	public static String encodeLines(byte data[], int lineLen) {
		int outputSize = (2 + data.length) / 3 << 2;
		int effectiveLineLen;
		if (lineLen > 3) {
			// Rounds down to whole blocks so that no block splits across lines: 78 becomes 76. The
			// size estimate adds two characters per line break.
			effectiveLineLen = lineLen - lineLen % 4;
			outputSize += 2 * (outputSize / effectiveLineLen);
		} else {
			effectiveLineLen = 0x7fffffff;
		}
		StringBuffer result = new StringBuffer(outputSize);
		int dataLimit = data.length / 3 * 3;
		int charsInLine = 0;
		int pos = 0;
		for (; pos < dataLimit; pos += 3) {
			if (charsInLine + 4 > effectiveLineLen) {
				result.append(lineSeparator);
				charsInLine = 0;
			}
			char outputBlock[] = encodeBlock(data, pos);
			result.append(outputBlock);
			charsInLine += 4;
		}

		// When the last line is exactly full, a newline follows it: 57 bytes at width 76 end with
		// a newline after 19 blocks.
		if (charsInLine >= effectiveLineLen)
			result.append("\n");
		if (dataLimit < data.length) {
			char finalBlock[] = encodeFinalBlock(data, dataLimit);
			result.append(finalBlock);
		}
		return result.toString();
	}

	/**
	 * Appends the Base64 of the first bytesToEncode bytes, wrapped at lineLength, and returns how
	 * many bytes it used. Unless finalBlock is set, only whole 57-byte chunks are encoded, so 130
	 * bytes use 114 and leave 16 for a later call; with finalBlock everything, including a padded
	 * tail, is written.
	 */
	private static int encodeBlocks(byte data[], int bytesToEncode, StringBuffer out, boolean finalBlock) throws IOException {
		int charsInLine = 0;
		int dataLimit = bytesToEncode / 3 * 3;
		if (!finalBlock) {
			bytesToEncode = bytesToEncode / 57 * 57;
			int pos = 0;
			for (; pos < bytesToEncode; pos += 3) {
				if (charsInLine + 4 > lineLength) {
					out.append(lineSeparator);
					charsInLine = 0;
				}
				char outputBlock[] = encodeBlock(data, pos);
				out.append(outputBlock);
				charsInLine += 4;
			}

			if (charsInLine >= lineLength)
				out.append(lineSeparator);
		} else {
			int pos = 0;
			for (; pos < dataLimit; pos += 3) {
				if (charsInLine + 4 > lineLength) {
					out.append(lineSeparator);
					charsInLine = 0;
				}
				char outputBlock[] = encodeBlock(data, pos);
				out.append(outputBlock);
				charsInLine += 4;
			}

			if (charsInLine >= lineLength)
				out.append(lineSeparator);
			if (dataLimit < bytesToEncode) {
				char block[] = encodeFinalBlock(data, dataLimit);
				out.append(block);
			}
		}
		return bytesToEncode;
	}

	/**
	 * Same chunking and return value as encodeBlocks, but each block goes to out as bytes in the
	 * platform default charset.
	 */
	private static int encodeToStream(byte data[], OutputStream out, boolean finalBlock) throws IOException {
		int charsInLine = 0;
		int dataLimit = data.length / 3 * 3;
		int i;
		if (!finalBlock) {
			i = data.length / 57 * 57;
			int pos = 0;
			for (; pos < i; pos += 3) {
				if (charsInLine + 4 > lineLength) {
					out.write(lineSeparator.getBytes());
					charsInLine = 0;
				}
				char outputBlock[] = encodeBlock(data, pos);
				out.write((new String(outputBlock)).getBytes());
				charsInLine += 4;
			}

			if (charsInLine >= lineLength)
				out.write(lineSeparator.getBytes());
		} else {
			i = data.length;
			int pos = 0;
			for (; pos < dataLimit; pos += 3) {
				if (charsInLine + 4 > lineLength) {
					out.write(lineSeparator.getBytes());
					charsInLine = 0;
				}
				char outputBlock[] = encodeBlock(data, pos);
				out.write((new String(outputBlock)).getBytes());
				charsInLine += 4;
			}

			if (charsInLine >= lineLength)
				out.write(lineSeparator.getBytes());
			if (dataLimit < data.length) {
				char block[] = encodeFinalBlock(data, dataLimit);
				out.write((new String(block)).getBytes());
			}
		}
		return i;
	}

	/**
	 * Encodes the one or two bytes left at offset, counting missing bytes as zero. bytesLeft is
	 * the remaining count minus one: with one byte left it is 0 and both last characters become
	 * '='; with two it is 1 and only the last does.
	 */
	private static char[] encodeFinalBlock(byte data[], int offset) {
		int value = 0;
		int bytesLeft = data.length - offset - 1;
		for (int i = 0; i < 3; i++) {
			int x = (byte) (offset + i >= data.length ? 0 : data[offset + i]);
			if (x < 0)
				x += 256;
			value = (value <<= 8) + x;
		}

		char block[] = new char[4];
		for (int i = 3; i >= 0; i--) {
			block[i] = toBase64Char(value & 0x3f);
			value >>= 6;
		}

		if (bytesLeft <= 0)
			block[2] = '=';
		if (bytesLeft < 2)
			block[3] = '=';
		return block;
	}

	/**
	 * The caller must ensure offset+2 is in range. Masking with 0xff stops sign extension, and the
	 * loop fills from the end 6 bits at a time, so "Man" = 0x4D616E gives "TWFu".
	 */
	private static char[] encodeBlock(byte data[], int offset) {
		int value = ((data[offset] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8) + (data[offset + 2] & 0xff);
		char block[] = new char[4];
		for (int i = 3; i >= 0; i--) {
			block[i] = toBase64Char(value & 0x3f);
			value >>= 6;
		}

		return block;
	}

	private static char toBase64Char(int x) {
		if (x >= 0 && x < 26)
			return (char) (65 + x);
		if (x >= 26 && x < 52)
			return (char) (97 + (x - 26));
		if (x >= 52 && x < 62)
			return (char) (48 + (x - 52));
		if (x == 62)
			return '+';
		if (x == 63)
			return '/';
		else
			return '?';
	}

	/**
	 * The null branch needs a runtime without UTF-8, which every Java platform must support.
	 */
	public static byte[] decodeBytes(byte data[]) {
		try {
			return decodeString(new String(data, "UTF-8"));
		} catch (UnsupportedEncodingException uex) {
			return null;
		}
	}

	private static byte[] decodeString(String data) {
		StringTokenizer tokens = new StringTokenizer(data, " \n\r\t", false);
		StringBuffer tokenBuffer = new StringBuffer(data.length());
		for (; tokens.hasMoreElements(); tokenBuffer.append(tokens.nextToken()))
			;
		String rawTokenBuffer = tokenBuffer.toString();
		int padding = 0;
		// Counts trailing '=' but never index 0, and the output shrinks by one byte per '=':
		// "TWE=" gives 1*3-1 = 2 bytes. The text length must be a multiple of four, or the last
		// group reads past the end.
		for (int i = rawTokenBuffer.length() - 1; i > 0 && rawTokenBuffer.charAt(i) == '='; i--)
			padding++;

		byte rawTokens[] = new byte[rawTokenBuffer.length() / 4 * 3 - padding];
		int charsProcessed = 0;
		for (int tokenBufferPos = 0; tokenBufferPos < rawTokenBuffer.length();) {
			int data_m = (fromBase64Char(rawTokenBuffer.charAt(tokenBufferPos)) << 18) + (fromBase64Char(rawTokenBuffer
					.charAt(tokenBufferPos + 1)) << 12)
					+ (fromBase64Char(rawTokenBuffer.charAt(tokenBufferPos + 2)) << 6)
					+ fromBase64Char(rawTokenBuffer.charAt(tokenBufferPos + 3));
			for (int i = 2; i >= 0; i--) {
				if (charsProcessed + i < rawTokens.length)
					rawTokens[charsProcessed + i] = (byte) data_m;
				data_m >>= 8;
			}

			tokenBufferPos += 4;
			charsProcessed += 3;
		}

		return rawTokens;
	}

	private static byte[] decodeRaw(String data) {
		int padding = 0;
		for (int i = data.length() - 1; i > 0 && data.charAt(i) == '='; i--)
			padding++;

		byte rawTokens[] = new byte[data.length() / 4 * 3 - padding];
		int charsProcessed = 0;
		for (int tokenBufferPos = 0; tokenBufferPos < data.length();) {
			int data_m = (fromBase64Char(data.charAt(tokenBufferPos)) << 18) + (fromBase64Char(data.charAt(tokenBufferPos + 1)) << 12)
					+ (fromBase64Char(data.charAt(tokenBufferPos + 2)) << 6) + fromBase64Char(data.charAt(tokenBufferPos + 3));
			for (int i = 2; i >= 0; i--) {
				if (charsProcessed + i < rawTokens.length)
					rawTokens[charsProcessed + i] = (byte) data_m;
				data_m >>= 8;
			}

			tokenBufferPos += 4;
			charsProcessed += 3;
		}

		return rawTokens;
	}

	private static int fromBase64Char(char token) {
		if (token >= 'A' && token <= 'Z')
			return token - 65;
		if (token >= 'a' && token <= 'z')
			return token - 97 + 26;
		if (token >= '0' && token <= '9')
			return token - 48 + 52;
		if (token == '+')
			return 62;
		if (token == '/')
			return 63;
		// '=' counts as zero so a padded group still sums correctly; a character outside the
		// alphabet gives -1.
		if (token == '=')
			return 0;
		else
			return -1;
	}

}
