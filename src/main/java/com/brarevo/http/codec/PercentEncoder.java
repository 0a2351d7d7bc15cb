/*
 * Percent-encodes the characters in input from pos (inclusive) to limit (exclusive). canonicalize
 * scans for the first code point that needs changing and returns the plain substring if none does.
 * Otherwise it copies the unchanged prefix into an okio Buffer and lets writeCanonicalized encode
 * the rest. Encoding applies to control characters below 32 and 127, to non-ASCII when asciiOnly
 * is set, to anything in encodeSet, to '%' unless alreadyEncoded is set, and to '+' when
 * plusIsSpace is set.
 */
package com.brarevo.http.codec;

import okio.Buffer;

public class PercentEncoder {
    /**
     * Uppercase digits, so a byte like 0x2F becomes "%2F" rather than "%2f".
     */
    public static final char[] HEX_DIGITS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String canonicalize(String input, int pos, int limit, String encodeSet, boolean alreadyEncoded, boolean plusIsSpace, boolean asciiOnly) {
        int i = pos;

        while(i < limit) {
            int codePoint = input.codePointAt(i);
            // This test must pick out every code point that writeCanonicalized would change.
            // Otherwise such input would be returned unencoded through the fast path.
            if(codePoint < 32 || codePoint == 127 || codePoint >= 128 && asciiOnly || encodeSet.indexOf(codePoint) != -1 || codePoint == 37 && !alreadyEncoded || codePoint == 43 && plusIsSpace) {
                Buffer outCanonicalized = new Buffer();
                outCanonicalized.writeUtf8(input, pos, i);
                writeCanonicalized(outCanonicalized, input, i, limit, encodeSet, alreadyEncoded, plusIsSpace, asciiOnly);
                return outCanonicalized.readUtf8();
            }

            // charCount steps over both halves of a surrogate pair, so a character outside the BMP
            // is tested as one code point.
            i += Character.charCount(codePoint);
        }

        // Fast path: when nothing needs encoding, no Buffer is created.
        return input.substring(pos, limit);
    }

    public static void writeCanonicalized(Buffer out, String input, int pos, int limit, String encodeSet, boolean alreadyEncoded, boolean plusIsSpace, boolean asciiOnly) {
        Buffer utf8Buffer = null;

        int codePoint;
        for(int i = pos; i < limit; i += Character.charCount(codePoint)) {
            codePoint = input.codePointAt(i);
            // When alreadyEncoded is set, tab, LF, FF and CR are dropped entirely. Otherwise they
            // are encoded like other control characters, so LF becomes "%0A".
            if(!alreadyEncoded || codePoint != 9 && codePoint != 10 && codePoint != 12 && codePoint != 13) {
                if(codePoint == 43 && plusIsSpace) {
                    // With plusIsSpace set, '+' stays literal for already-encoded input and
                    // becomes "%2B" otherwise.
                    out.writeUtf8(alreadyEncoded?"+":"%2B");
                } else if(codePoint >= 32 && codePoint != 127 && (codePoint < 128 || !asciiOnly) && encodeSet.indexOf(codePoint) == -1 && (codePoint != 37 || alreadyEncoded)) {
                    out.writeUtf8CodePoint(codePoint);
                } else {
                    // The buffer is created lazily, once per call. The drain loop below empties it
                    // after each code point, so it can be reused.
                    if(utf8Buffer == null) {
                        utf8Buffer = new Buffer();
                    }

                    // Each UTF-8 byte becomes %XX. For example, é is encoded as bytes C3 A9,
                    // giving "%C3%A9". For 0xC3, 0xC3 >> 4 gives 12, which is 'C', and 0xC3 & 15
                    // gives 3, which is '3'.
                    utf8Buffer.writeUtf8CodePoint(codePoint);

                    while(!utf8Buffer.exhausted()) {
                        int b = utf8Buffer.readByte() & 255;
                        out.writeByte(37);
                        out.writeByte(HEX_DIGITS[b >> 4 & 15]);
                        out.writeByte(HEX_DIGITS[b & 15]);
                    }
                }
            }
        }

    }

}
