/*
 * The root statement list; parse passes itself as the template to every nested parse.
 */
package nz.co.zalnoren.template;

import java.io.IOException;

class Template extends CompoundStatement
{
  long version;

  protected void parse(TemplateTokeniser in)
    throws IOException
  {
    super.parse(in, this);
  }
}
