/*
 * Converts bytes to standard-alphabet Base64 text and back without a library codec. encode packs
 * each 3 bytes into four 6-bit indexes, pads a short tail with '=', and inserts a space after
 * every 60 characters. decodeToStream skips spaces and control characters between groups, so the
 * two directions round-trip, and maps each character through decodeChar. decode wraps it to return
 * a byte array.
 */
package com.renvivex.activatelib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        int length = data.length;
        StringBuffer out = new StringBuffer(data.length * 3 / 2);
        int end = length - 3;
        int i = 0;
        int n = 0;
        // end is the last index where a full three-byte group can start; with 5 bytes end is 2, so
        // one group runs and i ends at 3.
        while (i <= end) {
            int d = ((((int)data[i]) & 0x0ff) << 16)
                    | ((((int)data[i + 1]) & 0x0ff) << 8)
                    | (((int)data[i + 2]) & 0x0ff);

            out.append(ALPHABET[(d >> 18) & 63]);
            out.append(ALPHABET[(d >> 12) & 63]);
            out.append(ALPHABET[(d >> 6) & 63]);
            out.append(ALPHABET[d & 63]);

            i += 3;

            // a space after every 15 groups
            if (n++ >= 14) {
                // n counts groups since the last space, so 15 groups (45 bytes, 60 characters)
                // come before each space; an input whose length is a multiple of 45 ends with a
                // space.
                n = 0;
                out.append(" ");
            }
        }
        // Two bytes left over give three characters and one '='; in the 5-byte example i is 3 = 5
        // - 2. Empty input matches neither branch and yields an empty string.
        if (i == 0 + length - 2) {
            int d = ((((int)data[i]) & 0x0ff) << 16)
                    | ((((int)data[i + 1]) & 255) << 8);
            out.append(ALPHABET[(d >> 18) & 63]);
            out.append(ALPHABET[(d >> 12) & 63]);
            out.append(ALPHABET[(d >> 6) & 63]);
            out.append("=");
        } else if (i == 0 + length - 1) {
            // One byte left over gives two characters and '=='.
            int d = ((((int)data[i]) & 0x0ff) << 16);
            out.append(ALPHABET[(d >> 18) & 63]);
            out.append(ALPHABET[(d >> 12) & 63]);
            out.append("==");
        }
        return out.toString();
    }

    private static int decodeChar(char data) {
        int d = 0;
        switch (data) {
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'U':
            case 'V':
            case 'W':
            case 'X':
            case 'Y':
            case 'Z':
                d = data - 'A';
                break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'u':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
                d = 26 + (data - 'a');
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                d = 52 + (data - '0');
                break;
            case '+':
                d = 62;
                break;
            case '/':
                d = 63;
                break;
            // '=' counts as zero so padding adds no bits to the group.
            case '=':
                d = 0;
                break;
            default:
                // Any character outside the alphabet, such as '-' or '_', throws.
                throw new RuntimeException("unexpected code: " + data);
        }
        return d;
    }

    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeToStream(s, bos);
        } catch (IOException e) {
            // The IOException is replaced by an unchecked exception with no message.
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    private static void decodeToStream(String s, OutputStream dos)
            throws IOException {
        int i = 0;
        int len = s.length();
        while (true) {
            // Only whitespace and control characters at a group boundary are skipped; then four
            // characters are read directly, so text whose remaining length isn't a multiple of
            // four throws StringIndexOutOfBoundsException.
            if (i < len && s.charAt(i) <= ' ') {
                i++;
                continue;
            }
            if (i == len)
                break;

            // Example: "TWE=" gives (19 << 18) + (22 << 12) + (4 << 6) + 0 = 5071104, which writes
            // 77 then 97 and stops at the '='.
            int tri = (decodeChar(s.charAt(i)) << 18)
                    + (decodeChar(s.charAt(i + 1)) << 12)
                    + (decodeChar(s.charAt(i + 2)) << 6)
                    + (decodeChar(s.charAt(i + 3)));
            dos.write((tri >> 16) & 255);
            // '=' in the third position means the group held one byte, in the fourth two bytes;
            // decoding stops at either and ignores anything after it.
            if (s.charAt(i + 2) == '=')
                break;
            dos.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=')
                break;
            dos.write(tri & 255);

            i += 4;
        }
    }
}
