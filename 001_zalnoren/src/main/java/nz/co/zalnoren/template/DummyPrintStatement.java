/*
 * A statement that reads no tokens and writes nothing, leaving the stream and output untouched.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class DummyPrintStatement extends TemplateStatement
{
  protected void write(TemplateInfo info, OutputStream out)
    throws IOException
  {
  }

  protected void parse(TemplateTokeniser in, Template template)
    throws IOException
  {
  }
}
