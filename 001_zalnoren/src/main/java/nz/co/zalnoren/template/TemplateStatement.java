/*
 * Base for template parts: parse reads from the tokeniser and write emits output, and both do
 * nothing here.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.OutputStream;

// base class for template components
class TemplateStatement {
	public static int offset;
	
	void write(TemplateInfo dic, OutputStream bos) throws IOException {

	}

	void parse(TemplateTokeniser tokeniser, Template template)
			throws IOException {

	}
}
