/*
 * Repeats its inherited body once per element of a collection. parse reads an optional loop
 * variable and a source Name, requires a closing keyword, then fills the body through
 * CompoundStatement.parse. write looks up the source in TemplateInfo and binds each element to the
 * variable name. It renders the body for each binding and removes the binding when iteration ends.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

class ForStatement extends CompoundStatement
{
  private String varName = "";
  private Name source;
  private int bodyStart;
  private int bodyEnd;
  private static final int[] KEY = { 111, 4, 8, 77, 123, 13, 11 };
  /**
   * Three strings, used by parse: entry 2 introduces the variable, entry 0 is the required
   * terminator and entry 1 is the error message.
   */
  private static final String[] keywords2;

  static
  {
    String[] decoded = new String[3];
    unpack("", 2, decoded, 0);
    keywords2 = decoded;
  }

  // Strings are stored as length-prefixed segments, each XORed with a rolling seven-entry key
  private static int unpack(String data, int length, String[] out, int count)
  {
    int pos = 0;
    while (true)
    {
      char[] chars = data.substring(pos, pos + length).toCharArray();
      for (int j = 0; j < chars.length; j++)
        chars[j] = (char)(chars[j] ^ KEY[j % 7]);
      out[count++] = new String(chars).intern();
      pos += length;
      if (pos >= data.length())
        return count;
      length = data.charAt(pos);
      pos++;
    }
  }

  public void write(TemplateInfo info, OutputStream out)
    throws IOException
  {
    int flag = TemplateStatement.controlFlag;
    // Object arrays, Enumerations and Vectors are iterated; any other value, including null,
    // renders nothing.
    Object valToIter = info.get(this.source);

    if ((valToIter instanceof Object[]))
    {
      Object[] arr = (Object[])valToIter;
      for (int i = 0; i < arr.length; i++)
      {
        info.put(this.varName, arr[i]);
        super.write(info, out);
        // A nonzero controlFlag stops after the first element and then also lets the Enumeration
        // and Vector tests run.
        if (flag != 0) break; 
      }
      info.remove(this.varName);
      if (flag == 0) return;

    }

    if ((valToIter instanceof Enumeration))
    {
      // Walking an Enumeration consumes it, so rendering the same one again finds no elements.
      Enumeration elms = (Enumeration)valToIter;
      while (true)
      {
        if (!elms.hasMoreElements()) break;
        info.put(this.varName, elms.nextElement());
        super.write(info, out);
        if (flag != 0) {
          break;
        }
      }

      info.remove(this.varName);
      if (flag == 0) return;

    }

    if (!(valToIter instanceof Vector)) return;

    Enumeration elms = ((Vector)valToIter).elements();
    while (elms.hasMoreElements())
    {
      info.put(this.varName, elms.nextElement());
      super.write(info, out);
      if (flag != 0) break; 
    }

    info.remove(this.varName);
  }

  protected void parse(TemplateTokeniser in, Template template)
    throws IOException
  {
    in.nextToken();
    // If this token is not keywords2[2], varName stays empty and source stays null.
    if (String.valueOf(in.tokenText).equals(keywords2[2]))
    {
      in.nextToken();
      this.varName = in.tokenText;
      // Two advances skip the variable name and the token after it, landing on the source name.
      in.nextToken();
      in.nextToken();
      this.source = new Name();
      this.source.parse(in, template); 
    }

    // After the source name the tokeniser must sit on keywords2[0]; otherwise parsing fails with
    // keywords2[1] as the message.
    if (!String.valueOf(in.tokenText).equals(keywords2[0])) throw new IOException(keywords2[1]);

    in.nextToken();
    super.parse(in, template);
    // Skips the token that ended the body.
    in.nextToken();
  }
}
