/*
 * Sends bytes written to this stream into a Swing text area, decoding each write with the platform
 * default charset; close does nothing, so the area stays usable.
 */
package nz.co.zalnoren.hmsonline.util;

import java.io.OutputStream;

import javax.swing.JTextArea;

public class JTextAreaOutputStream extends OutputStream {
    
    private JTextArea textArea;
    
    public JTextAreaOutputStream(JTextArea textArea) {
        this.textArea = textArea;
    }
    
    public void close() {
    }
    
    public void write(byte[] b) {
        this.write(b, 0, b.length);
    }
    
     public void write(byte[] b, int off, int len) {
        byte[] bytes = new byte[len];
        System.arraycopy(b, off, bytes, 0, len);
        this.textArea.append(new String(bytes));
        // Moving the caret to the document end scrolls the area to the newest text; the
        // single-byte write below does not do this.
        this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
    }
     
    public void write(int b) {
        byte[] b2 = new byte[1];
        b2[0] = (byte)b;
        this.textArea.append(new String(b2));
    }
}
