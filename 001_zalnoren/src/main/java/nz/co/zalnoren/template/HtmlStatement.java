/*
 * Collects a run of literal text and writes it out unchanged. parse starts at the current token
 * and appends words, numbers and single-character tokens. It stops at an open tag or end of input
 * and leaves that token for the caller.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class HtmlStatement extends TemplateStatement
{
  String text = "";

  protected void write(TemplateInfo info, OutputStream out)
    throws IOException
  {
    // getBytes encodes with the platform default charset.
    out.write(this.text.getBytes());
  }

  protected void parse(TemplateTokeniser in, Template template)
    throws IOException
  {
    int flag = TemplateStatement.controlFlag;
    for (int token = in.tokenType; ; token = in.nextToken()) {
      switch (token) {
      case TemplateTokeniser.TOKEN_OPEN_TAG:
        return;
      case TemplateTokeniser.TOKEN_EOF:
        return;
      case TemplateTokeniser.TOKEN_WORD:
        this.text += in.tokenText;
        // With controlFlag nonzero, the word case falls into the number and character cases and
        // appends those too.
        if (flag == 0)
          continue;
        // fall through
      case TemplateTokeniser.TOKEN_NUMBER:
        this.text += String.valueOf(in.number);
        if (flag == 0)
          continue;
        // fall through
      default:
        // Any other token is a single character whose code is the token type.
        this.text += (char)in.tokenType;
      }
    }
  }
}
