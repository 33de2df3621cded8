/*
 * Writes the string value of one Name looked up in TemplateInfo. parse expects the tokeniser on
 * the name's first word and leaves it on the token after the path.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

class PrintStatement extends TemplateStatement
{
  Name expression;

  protected void write(TemplateInfo info, OutputStream out)
    throws IOException
  {
    String value = info.getString(this.expression);
    String valueStr = "";
    if (value != null)
      valueStr = String.valueOf(value);
    // A null or empty value produces no output.
    if (!valueStr.equals("")) {
      out.write(valueStr.getBytes());
    }
  }

  protected void parse(TemplateTokeniser in, Template template)
    throws IOException
  {
    this.expression = new Name();
    this.expression.parse(in, template);
  }
}
