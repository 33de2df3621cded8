/*
 * Parses a dotted, optionally indexed path into a linked chain of Name nodes, each holding one
 * identifier, an index and the next node. Parsing is recursive. After an identifier, token type 40
 * introduces a numeric index, and token type 46 starts another segment. Any other token ends the
 * path.
 */
package nz.co.zalnoren.template;

import java.io.IOException;

class Name
{
  private String identifier;
  /**
   * -1 marks a segment without an index.
   */
  private int index = -1;
  private Name next;
  private static final int[] KEY = { 76, 57, 37, 81, 125, 46, 71 };
  private static final String[] keywords;

  static
  {
    String[] decoded = new String[2];
    unpack("", 15, decoded, 0);
    keywords = decoded;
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

  void parse(TemplateTokeniser in, Template template) throws IOException
  {
    if (in.tokenType != TemplateTokeniser.TOKEN_WORD)
    {
      // The error message joins two decoded parts around the tokeniser's current line number.
      throw new IOException(keywords[0] + in.getLineNumber() + keywords[1]);
    }
    this.identifier = in.tokenText;
    in.nextToken();
    switch (in.tokenType)
    {
    case 40:
      // Reads the number as the index, skips the single token after it, then examines the next one
      // for a following segment.
      in.nextToken();
      this.index = in.number;
      in.nextToken();
      in.nextToken();
      if (in.tokenType == 46)
      {
        in.nextToken();
        this.next = new Name();
        this.next.parse(in, template);
      }
      return;
    case 46:
      in.nextToken();
      this.next = new Name();
      this.next.parse(in, template);
      return;
    default:
      // Any other token ends the path and stays current for the caller.
      return;
    }
  }

  Name getNext()
  {
    return this.next;
  }

  String getIdentifier()
  {
    return this.identifier;
  }

  int getIndex()
  {
    return this.index;
  }
}
