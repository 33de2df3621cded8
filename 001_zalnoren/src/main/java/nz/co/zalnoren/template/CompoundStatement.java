/*
 * Holds an ordered list of template statements, builds it from tokens and renders it. parse pulls
 * tokens from a TemplateTokeniser and creates a child for each recognised item: an HtmlStatement
 * while the tokeniser is in HTML text, a PrintStatement for token type 61, or a ForStatement or
 * IfStatement for matching keyword text. Each child parses its own tokens and is then appended.
 * write renders the children in the same order with one shared TemplateInfo and output stream.
 * Both methods read the static TemplateStatement.controlFlag, and subclasses reuse these loops for
 * loop and branch bodies.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

class CompoundStatement extends TemplateStatement
{
  /**
   * Child statements in source order; write visits them in exactly this order.
   */
  protected Vector stmts;
  private static final int[] KEY = { 120, 117, 52, 10, 30, 51, 31 };
  /**
   * Filled once at class load by unpack; parse compares token text against entries 0 to 4 by
   * index.
   */
  private static final String[] keywords;

  static
  {
    String[] decoded = new String[5];
    int count = unpack("", 4, decoded, 0);
    // This call starts writing at the count the first call returned, so both sets of segments land
    // in one array.
    unpack("", 3, decoded, count);
    keywords = decoded;
  }

  CompoundStatement()
  {
    this.stmts = new Vector();
  }

  // Strings are stored as length-prefixed segments, each XORed with a rolling seven-entry key
  private static int unpack(String data, int length, String[] out, int count)
  {
    // pos walks data: each pass takes length chars and XORs char j with KEY[j % 7], so the ninth
    // char (j = 8) uses KEY[1]. It interns the result and reads the next char as the following
    // segment's length, then returns the advanced count.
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

  protected void write(TemplateInfo info, OutputStream out)
    throws IOException
  {
    int flag = TemplateStatement.controlFlag;
    Enumeration e = this.stmts.elements();
    while (e.hasMoreElements()) {
      ((TemplateStatement)e.nextElement()).write(info, out);
      // With controlFlag nonzero, the loop stops after the first child has written.
      if (flag != 0) break; 
    }
  }

  protected void parse(TemplateTokeniser in, Template template)
    throws IOException
  {
    int flag = TemplateStatement.controlFlag;
    while (true)
    {
      // An open tag is skipped when controlFlag is zero and end of input ends the list; any other
      // token is classified below.
      switch (in.nextToken())
      {
      case TemplateTokeniser.TOKEN_OPEN_TAG:
        if (flag == 0)
          continue;
        break;
      case TemplateTokeniser.TOKEN_EOF:
        return;
      default:
        break;
      }
      if (in.inHtml)
      {
        HtmlStatement html = new HtmlStatement();
        html.parse(in, template);
        this.stmts.addElement(html);
        if (flag == 0)
          continue;
      }
      if (in.tokenType == 61)
      {
        PrintStatement print = new PrintStatement();
        // The type-61 token is consumed before PrintStatement parses the name that follows it.
        in.nextToken();
        print.parse(in, template);
        this.stmts.addElement(print);
        if (flag == 0)
          continue;
      }
      if (String.valueOf(in.tokenText).equals(keywords[3]))
      {
        ForStatement stmt = new ForStatement();
        stmt.parse(in, template);
        this.stmts.addElement(stmt);
        if (flag == 0)
          continue;
      }
      if (String.valueOf(in.tokenText).equals(keywords[2]))
      {
        IfStatement stmt = new IfStatement();
        stmt.parse(in, template);
        this.stmts.addElement(stmt);
        if (flag == 0)
          continue;
      }
      // Keywords 0, 4 and 1 end this list without consuming the token, so the enclosing statement
      // sees it; IfStatement checks for keywords[0] after its then branch.
      if (String.valueOf(in.tokenText).equals(keywords[0])) {
        return;
      }
      if (String.valueOf(in.tokenText).equals(keywords[4])) {
        return;
      }
      if (String.valueOf(in.tokenText).equals(keywords[1])) {
        return;
      }
    }
  }
}
