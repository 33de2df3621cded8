/*
 * Stand-in for the maker's common library net.zalnoren.common.lang.Base64, handing on to
 * java.util.Base64.
 */
package net.zalnoren.common.lang;

import java.io.IOException;
import java.io.OutputStream;

public class Base64 {

    public static void encode(byte[] data, int offset, int length, OutputStream out) throws IOException {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        out.write(java.util.Base64.getEncoder().encode(part));
    }

    public static void decode(char[] data, int offset, int length, OutputStream out) throws IOException {
        out.write(decode(new String(data, offset, length)));
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
