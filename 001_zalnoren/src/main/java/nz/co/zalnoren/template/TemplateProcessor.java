package nz.co.zalnoren.template;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Merges data into a template and generates the output.
 */
public class TemplateProcessor {
	private Hashtable templateCache = new Hashtable();

	private long timeout = 10000L;

	public static int flag;

	private static final String[] stringTable;

	static {
		String[] table = new String[7];
		int count = decrypt("", 14, table, 0);
		decrypt("", 55, table, count);
		stringTable = table;
	}

	// decodes XOR-scrambled chunks; every chunk after the first is preceded by its length
	private static int decrypt(String encoded, int length, String[] table, int count) {
		int pos = 0;
		while (true) {
			char[] chars = encoded.substring(pos, pos + length).toCharArray();
			int i = 0;
			do {
				int key = switch (i % 7) {
					case 0 -> 9;
					case 1 -> 38;
					case 2 -> 1;
					case 3 -> 110;
					case 4 -> 91;
					case 5 -> 16;
					default -> 25;
				};
				chars[i] = (char) (chars[i] ^ key);
			} while (++i < chars.length);
			table[count++] = new String(chars).intern();
			pos += length;
			if (pos >= encoded.length())
				return count;
			length = encoded.charAt(pos++);
		}
	}

	/**
	 * Sets how long it takes a Template before it is reloaded from the file.
	 * Defaults to 10,000 milliseconds.
	 * 
	 * @param timeout
	 *            timeout in milliseconds
	 */
	public void setTemplateTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Processes the contents of a template file. The data in the parameters and
	 * session objects of the request are added to the replacement data
	 * dictionary prior to generating the results.
	 * 
	 * @param templateFile
	 *            the template file in which the data is to be merged.
	 *            Typically a relative to the template processor class.
	 * @param dic
	 *            a dictionary of objects used to generate the html. Can be null
	 *            if only the request parameters are being used.
	 * @param request
	 *            the http/1.1 request object. Used for parameter extraction.
	 * @param response
	 *            the http/1.1 response object. Used for setting content-type
	 *            and output stream.
	 */
	public void write(String templateFile, Dictionary dic, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		int offset = TemplateStatement.offset;
		response.setContentType(stringTable[3]);
		if (dic == null)
			dic = new Hashtable();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String paramName = (String) names.nextElement();
			String[] values = request.getParameterValues(paramName);
			if (values != null) {
				if (values.length == 1)
					dic.put(paramName, values[0]);
				else if (values.length > 1)
					dic.put(paramName, values);
			}
			if (offset != 0)
				break;
		}
		HttpSession session = request.getSession(false);
		if (session != null) {
			dic.put(stringTable[1], session);
		}
		write(templateFile, response.getOutputStream(), new TemplateInfo(dic));
	}

	/**
	 * Processes the contents of a template file. Replacement data will be
	 * retrieved from the objects in the dictionary.
	 * 
	 * @param templateFile
	 *            the template file in which the data is to be merged.
	 *            Typically a relative to the template processor class.
	 * @param outputStream
	 *            the output destination for the processed request.
	 * @param dic
	 *            a dictionary of objects used to generate the html.
	 */
	public void write(String templateFile, OutputStream outputStream,
			Dictionary dic) {
		write(templateFile, outputStream, new TemplateInfo(dic));
	}

	/**
	 * Processes the contents of a template file. Replacement data will be
	 * retrieved from the objects referenced by the info.
	 * 
	 * @param templateFile
	 *            the template file in which the data is to be merged.
	 *            Typically a relative to the template processor class.
	 * @param outputStream
	 *            the output destination for the processed request.
	 * @param info
	 *            a repository of objects used to generate the html.
	 */
	public void write(String templateFile, OutputStream outputStream,
			TemplateInfo info) {
		BufferedOutputStream bos = new BufferedOutputStream(outputStream);
		try {
			loadTemplate(templateFile).write(info, bos);
			bos.close();
		} catch (Exception e) {
			try {
				bos.write((stringTable[4] + escapeHtml(String.valueOf(e.getMessage())) + stringTable[0]).getBytes());
				e.printStackTrace(new PrintStream(System.err));
				bos.write(stringTable[2].getBytes());
				bos.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Processes the contents of a template file and returns the resulting html.
	 * 
	 * @param templateFile
	 *            the template file in which the data is to be merged.
	 *            Typically a relative to the template processor class.
	 * @param dictionary
	 *            a dictionary of objects used to generate the html.
	 */
	public String getHtml(String templateFile, Dictionary dictionary) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		write(templateFile, outputStream, dictionary);
		return new String(outputStream.toByteArray());
	}

	Template loadTemplate(String templateFile) throws IOException {
		Template template = (Template) templateCache.get(templateFile);
		if (template != null
				&& System.currentTimeMillis() - template.version <= timeout)
			return template;
		InputStream is = null;
		is = getClass().getResourceAsStream(templateFile);
		if (is == null)
			throw new IOException(stringTable[5] + templateFile + stringTable[6] + getClass().getResource(templateFile));
		InputStreamReader isr = new InputStreamReader(is);
		TemplateTokeniser tokeniser = new TemplateTokeniser(new BufferedReader(isr));
		template = new Template();
		try {
			template.parse(tokeniser);
		} finally {
			is.close();
		}
		template.version = System.currentTimeMillis();
		templateCache.put(templateFile, template);
		return template;
	}

	/**
	 * Adds the specified object with key to the application specific global
	 * dictionary.
	 * 
	 * @param key
	 *            key identifier for a data object
	 * @param value
	 *            data object to be included in the application specific global
	 *            dictionary
	 */
	public static void addApplicationTemplateData(String key, Object value) {
		TemplateInfo.putApplicationData(key, value);
	}// addApplicationTemplateData()
}
