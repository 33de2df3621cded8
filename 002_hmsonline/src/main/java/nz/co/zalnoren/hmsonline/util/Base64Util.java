/*
 * Encodes a file's bytes into Base64 text in another file, or decodes such text back into bytes.
 * Both methods resolve their paths through FileUtils.getFixedPath and stop with a printed message
 * if the input is missing. An existing output is reported and then overwritten. Each method reads
 * the input with one read call into a buffer sized to the file length and passes Base64 only the
 * count that call returned, so the codec writes straight into the output stream. IO failures are
 * printed, not rethrown, so callers get no sign of failure.
 */
package nz.co.zalnoren.hmsonline.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.zalnoren.common.lang.Base64;

import nz.co.orion.hms2.FileUtils;

/**
 * A utility to base64 encode and decode files.
 */
public class Base64Util {

    public static void main(String[] args) {
        encode("D:\\temp\\xmls\\medTechRequest.xml", "D:\\temp\\xmls\\medTechRequest.xml.encoded");
    }
    
    public static void encode(String input, String output) {
        try {
            File fIn = FileUtils.getFixedPath(input);
            if (!fIn.exists()) {System.out.println("File " + input + " does not exist."); return;}
            File fOut = FileUtils.getFixedPath(output);
            if (fOut.exists())
                System.out.println("File " + output + " already exists, and will be overwritten.");

            // Opening the output with append false truncates any existing file, which is why the
            // warning above says it will be overwritten.
            try (FileInputStream fis = new FileInputStream(fIn);
                    FileOutputStream fos = new FileOutputStream(fOut, false)) {
                byte[] bytes = new byte[(int) fIn.length()];
                int i = fis.read(bytes);
                Base64.encode(bytes, 0, i, fos);
                fos.flush();
            }
            System.out.println("base64 encoding is done. the encoded content is in file " + fOut.getAbsolutePath());
        } catch (IOException ex) {
            System.out.println("IO error occurred.");
            ex.printStackTrace();
        }
    }

    public static void decode(String input, String output) {
        try {
            File fIn = FileUtils.getFixedPath(input);
            if (!fIn.exists()) {System.out.println("File " + input + " does not exist."); return;}
            File fOut = FileUtils.getFixedPath(output);
            if (fOut.exists())
                System.out.println("File " + output + " already exists, and will be overwritten.");

            try (FileInputStream fis = new FileInputStream(fIn);
                    FileOutputStream fos = new FileOutputStream(fOut, false)) {
                // US-ASCII maps one byte to one char, so a 400-byte encoded file yields 400 chars
                // and the char buffer sized by file length holds all of it.
                InputStreamReader isr = new InputStreamReader(fis, "US-ASCII");
                char[] chars = new char[(int) fIn.length()];
                int i = isr.read(chars);
                Base64.decode(chars, 0, i, fos);
                fos.flush();
            }
            System.out.println("base64 decoding is done. the decoded content is in file " + fOut.getAbsolutePath());
        } catch (IOException ex) {
            System.out.println("IO error occurred.");
            ex.printStackTrace();
        }
    }
}
