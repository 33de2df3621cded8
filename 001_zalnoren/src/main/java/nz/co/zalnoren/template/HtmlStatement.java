package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class HtmlStatement extends TemplateStatement
{
  String text = "";

  protected void write(TemplateInfo info, OutputStream out)
    throws IOException
  {
    out.write(this.text.getBytes());
  }

  protected void parse(TemplateTokeniser in, Template template)
    throws IOException
  {
    int flag = TemplateStatement.controlFlag;
    for (int done = in.tokenType; ; done = in.nextToken()) {
      switch (done) {
      case -120:
        return;
      case -1:
        return;
      case -3:
        this.text += in.tokenText;
        if (flag == 0)
          continue;
        // fall through
      case -2:
        this.text += String.valueOf(in.number);
        if (flag == 0)
          continue;
        // fall through
      default:
        this.text += (char)in.tokenType;
      }
    }
  }
}
