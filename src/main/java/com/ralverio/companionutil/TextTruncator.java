/*
 * Shortens a string so that its encoding in a given charset fits a byte limit, cutting only
 * between whole characters. truncateToBytes does nothing when even the worst case per character
 * fits. Otherwise it copies a prefix into a char buffer and lets encodeLimited encode it into
 * exactly byteLimit bytes, keeping only the characters that were consumed.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public final class TextTruncator {
	private TextTruncator() {
	}

	/**
	 * Example in UTF-8, whose encoder reports 3 bytes per character at most: a string of three
	 * 3-byte characters with byteLimit 7 gives 7 < 9. Two characters fill 6 bytes, the third
	 * overflows, and the result is the first two characters. Charset.forName throws an unchecked
	 * exception for an unknown charset name.
	 */
	protected static final String truncateToBytes(String origin, int byteLimit, String targetCharcode) throws CharacterCodingException {
		Charset cset = Charset.forName(targetCharcode);
		CharsetEncoder encoder = cset.newEncoder();

		if(byteLimit < encoder.maxBytesPerChar() * origin.length()){
			// At most byteLimit characters are copied, since in common charsets each character
			// takes at least one byte.
			CharBuffer inBuffer = CharBuffer.wrap(new char[Math.min(origin.length(), byteLimit)]);
			origin.getChars(0, Math.min(origin.length(), inBuffer.length()), inBuffer.array(), 0);
			inBuffer = encodeLimited(encoder, inBuffer, byteLimit);
			origin = inBuffer.toString();
		}
		return origin;
	}

	private static final CharBuffer encodeLimited(CharsetEncoder encoder, CharBuffer origin, int byteLimit) {
		if(byteLimit < encoder.maxBytesPerChar() * origin.limit()){
			ByteBuffer outBuffer = ByteBuffer.allocate(byteLimit);
			encoder.reset();
			// An empty buffer skips encoding. Encoding stops at the first character that does not
			// fit or cannot be encoded, leaving the position just after the last character that
			// was written.
			CoderResult result = origin.hasRemaining()?
					encoder.encode(origin, outBuffer, true) : CoderResult.UNDERFLOW;
			// Flush only when all input was consumed; on overflow the output buffer is already
			// full.
			if(result.isUnderflow()){
				encoder.flush(outBuffer);
			}
			// keep only the characters that fit into byteLimit
			origin = (CharBuffer) ((Buffer) origin).flip();
		}
		return origin;
	}
}
