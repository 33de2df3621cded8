/*
 * Wraps StreamTokenizer with two syntaxes. In text mode body text comes back as word tokens, while
 * in tag mode whitespace separates tokens and punctuation is returned one character at a time.
 * nextToken switches modes itself on '<' followed by '%' or on '%' followed by '>', returning the
 * tag constants. Any other token read ahead is saved and replayed on the next call.
 */
package nz.co.zalnoren.template;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

// template tokeniser which splits body text and the contents of <% %> tags
class TemplateTokeniser {
	private StreamTokenizer st;

	String sval;

	// token read ahead after '<' or '%', returned by the next call
	private String tokenText;

	int nval;

	private double number;

	int ttype;

	private int tokenType;

	boolean plainTextMode;

	static final int TOKEN_OPEN_TAG = -120; // <%

	static final int TOKEN_CLOSE_TAG = -121; // %>

	private boolean pushedBack;

	static final int TOKEN_EOF = -1;

	static final int TOKEN_NUMBER = -2;

	static final int TOKEN_WORD = -3;

	TemplateTokeniser(Reader reader) {
		plainTextMode = true;
		pushedBack = false;
		int offset = TemplateStatement.offset;
		st = new StreamTokenizer(reader);
		st.lowerCaseMode(false);
		st.eolIsSignificant(true);
		st.slashSlashComments(false);
		st.slashSlashComments(false);
		useTextSyntax();
		if (TemplateProcessor.flag != 0)
			TemplateStatement.offset = ++offset;
	}

	void useTextSyntax() {
		plainTextMode = true;
		// All ASCII codes become word characters so spaces and punctuation stay inside text
		// tokens. Then '<' and '%' are made ordinary so tag boundaries can be spotted.
		st.wordChars(0, 127);
		st.wordChars(32, 32);
		st.ordinaryChar('<');
		st.ordinaryChar('%');
	}

	void useTagSyntax() {
		plainTextMode = false;
		st.whitespaceChars(0, 32);
		st.ordinaryChar('>');
		st.ordinaryChar(')');
		st.ordinaryChar('(');
		st.ordinaryChar('=');
		st.ordinaryChar('.');
		st.ordinaryChar('"');
	}

	public int nextToken() throws IOException {
		if (pushedBack) {
			ttype = tokenType;
			sval = tokenText;
			// The number is truncated to an int, the same as for fresh tokens.
			nval = (int) number;
			pushedBack = false;
			return ttype;
		}
		ttype = st.nextToken();
		if (ttype == TOKEN_EOF)
			return ttype;
		sval = st.sval;
		nval = (int) st.nval;
		if (ttype == '<') {
			tokenType = st.nextToken();
			tokenText = st.sval;
			number = st.nval;
			if (tokenType == '%') {
				useTagSyntax();
				return TOKEN_OPEN_TAG;
			}
			// A '<' not followed by '%' is returned as is, and the token after it is replayed on
			// the next call.
			pushedBack = true;
		} else if (ttype == '%') {
			tokenType = st.nextToken();
			number = st.nval;
			tokenText = st.sval;
			if (tokenType == '>') {
				useTextSyntax();
				return TOKEN_CLOSE_TAG;
			}
			pushedBack = true;
		}
		return ttype;
	}

	int getLineNumber() {
		return st.lineno();
	}
}
