/*
 * Renders one of two child lists depending on a test. parse reads either a single Name or two
 * Names separated by token type 61, then requires keywords[2] in any letter case. It parses the
 * then branch and, if that branch stopped on keywords[0], an else branch. write evaluates the test
 * against TemplateInfo and renders the chosen branch.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class IfStatement extends TemplateStatement
{
  private Name condition;
  private Name left;
  private Name right;
  private CompoundStatement thenBranch;
  private CompoundStatement elseBranch;
  private static final int[] KEY = { 60, 68, 49, 108, 101, 49, 125 };
  private static final String[] keywords;

  static
  {
    String[] decoded = new String[3];
    unpack("", 4, decoded, 0);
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

  public void write(TemplateInfo info, OutputStream out)
    throws IOException
  {
    int flag = TemplateStatement.controlFlag;
    boolean conditionMet = false;
    // Each test exits this labelled block early and jumps to the rendering step.
    evaluate:
    {
      if (this.condition != null)
      {
        // With a single condition, isTrue decides; a nonzero controlFlag continues into the
        // equality test, whose result can overwrite conditionMet.
        if (!info.isTrue(this.condition))
          break evaluate;
        conditionMet = true;
        if (flag == 0)
          break evaluate;
      }
      Object leftValue = info.get(this.left);
      Object rightValue = info.get(this.right);

      // Both sides must resolve to non-null values; otherwise conditionMet keeps its earlier
      // value.
      if ((leftValue != null) && (rightValue != null))
      {
        conditionMet = leftValue.equals(rightValue);
      }
    }
    if (conditionMet)
    {
      this.thenBranch.write(info, out);
      // With controlFlag nonzero, the else branch renders after the then branch as well.
      if (flag == 0) return;

    }

    if (this.elseBranch == null) return;

    this.elseBranch.write(info, out);
  }

  void parse(TemplateTokeniser in, Template template)
    throws IOException
  {
    int flag = TemplateStatement.controlFlag;
    in.nextToken();
    Name exp = new Name();
    exp.parse(in, template);
    if (in.tokenType == 61)
    {
      this.left = exp;
      in.nextToken();
      this.right = new Name();
      this.right.parse(in, template);
      // With controlFlag nonzero, the left name also becomes the condition, so write checks isTrue
      // first; TemplateProcessor.flag counts each such case.
      if (flag != 0)
      {
        TemplateProcessor.flag += 1;
        this.condition = exp;
      }
    }
    else
    {
      this.condition = exp;
    }

    if (!String.valueOf(in.tokenText).toLowerCase().equals(keywords[2])) {
      throw new IOException(keywords[1]);
    }
    in.nextToken();
    this.thenBranch = new CompoundStatement();
    this.thenBranch.parse(in, template);
    // CompoundStatement.parse returns without consuming its ending keyword, so this checks the
    // token that stopped the then branch.
    if (String.valueOf(in.tokenText).toLowerCase().equals(keywords[0])) {
      in.nextToken();
      this.elseBranch = new CompoundStatement();
      this.elseBranch.parse(in, template);
    }

    // Consumes the token that ended the last branch.
    in.nextToken();
  }
}
