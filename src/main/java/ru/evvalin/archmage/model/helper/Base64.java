/*
 * Converts bytes to standard Base64 text with '=' padding and back, using the 64-character
 * alphabet and a reverse lookup table filled once from it in the static block.
 */
package ru.evvalin.archmage.model.helper;

public class Base64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Indexed by character code; characters outside the alphabet, including '=', keep the default
     * 0.
     */
    private static int[] toInt = new int[128];

    static {
        for (int i = 0; i < ALPHABET.length; i++) {
            toInt[ALPHABET[i]] = i;
        }
    }

    public static String encode(byte[] buf) {
        int size = buf.length;
        // Each group of up to three bytes becomes four characters, rounded up: 4 bytes give
        // (6/3)*4 = 8 characters.
        char[] ar = new char[((size + 2) / 3) * 4];
        int a = 0;
        int i = 0;
        while (i < size) {
            byte b0 = buf[i++];
            // Missing trailing bytes are read as 0 so the last group still fills four slots; the
            // padding step then overwrites the surplus ones.
            byte b1 = (i < size) ? buf[i++] : 0;
            byte b2 = (i < size) ? buf[i++] : 0;

            int mask = 0x3F;
            ar[a++] = ALPHABET[(b0 >> 2) & mask];
            // Masking with 0xFF stops sign extension when a negative byte is shifted right.
            ar[a++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
            ar[a++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
            ar[a++] = ALPHABET[b2 & mask];
        }
        // Case 1 falls through into case 2: one leftover byte ends in '==', two leftover bytes end
        // in a single '='.
        switch (size % 3) {
            case 1:
                ar[--a] = '=';
            case 2:
                ar[--a] = '=';
        }
        return new String(ar);
    }

    public static byte[] decode(String s) {
        // The padding count feeds the output size: an 8-character input ending in '==' gives 8*3/4
        // - 2 = 4 bytes.
        int padding = s.endsWith("==") ? 2 : (s.endsWith("=") ? 1 : 0);

        // increment over the length of this encrypted string, four characters
        // at a time
        byte[] d = new byte[s.length() * 3 / 4 - padding];
        for (int i = 0, o = 0; i < s.length(); i += 4, o += 3) {

            // each of these four characters represents a 6-bit index in the
            // base64 alphabet according to the index of the character
            int c0 = toInt[s.charAt(i)];
            int c1 = toInt[s.charAt(i + 1)];
            d[o] = (byte) (((c0 << 2) | (c1 >> 4)) & 0xff);
            // Returning once the output is full keeps the loop from reading the padding characters
            // of the final group.
            if (o + 1 >= d.length) {
                return d;
            }

            int c2 = toInt[s.charAt(i + 2)];
            d[o + 1] = (byte) (((c1 << 4) | (c2 >> 2)) & 0xff);
            if (o + 2 >= d.length) {
                return d;
            }
            d[o + 2] = (byte) (((c2 << 6) | toInt[s.charAt(i + 3)]) & 0xff);
        }
        return d;
    }
}
