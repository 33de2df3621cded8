/*
 * Wraps a dictionary of template data and resolves names against it by trying several reflective
 * accessors on each object in turn, then following a chain of names from one result to the next.
 * The constructor stores one class-wide dictionary inside every wrapped dictionary, so data given
 * to putApplicationData reaches every template. getString and isTrue turn a looked-up value into
 * text or a truth value.
 */
package nz.co.zalnoren.template;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

class TemplateInfo {
	protected Dictionary dic;

	/**
	 * Shared by all instances, because the constructor puts this same object into each wrapped
	 * dictionary, so later additions show up everywhere.
	 */
	protected static Dictionary staticData;

	private static final String[] stringTable;

	static {
		String[] table = new String[4];
		// The second call fills from the index the first one returned, so both batches land in the
		// table in order.
		int count = decrypt("", 3, table, 0);
		decrypt("", 11, table, count);
		stringTable = table;
		staticData = new Hashtable();
	}

	// decodes XOR-scrambled chunks; every chunk after the first is preceded by its length
	private static int decrypt(String encoded, int length, String[] table, int count) {
		int pos = 0;
		while (true) {
			char[] chars = encoded.substring(pos, pos + length).toCharArray();
			int i = 0;
			do {
				// The key depends on the position within the current chunk modulo 7, so it
				// restarts at each chunk.
				int key = switch (i % 7) {
					case 0 -> 42;
					case 1 -> 60;
					case 2 -> 74;
					case 3 -> 28;
					case 4 -> 96;
					case 5 -> 75;
					default -> 57;
				};
				chars[i] = (char) (chars[i] ^ key);
			} while (++i < chars.length);
			table[count++] = new String(chars).intern();
			pos += length;
			if (pos >= encoded.length())
				return count;
			// The char after each chunk gives the length of the next chunk.
			length = encoded.charAt(pos++);
		}
	}

	TemplateInfo(Dictionary dic) {
		// The caller's dictionary is changed rather than copied, so it must not be null.
		this.dic = dic;

		// exposes the application-wide data to every template
		this.dic.put(stringTable[2], staticData);
	}

	boolean isTrue(Name name) {
		Object obj = lookup(dic, name);
		if (obj != null && obj instanceof Boolean)
			return ((Boolean) obj).booleanValue();
		// Any non-null value that is not a Boolean counts as true, and a missing name counts as
		// false.
		return obj != null;
	}

	String getString(Name name) {
		int offset = TemplateStatement.offset;
		Object obj = lookup(this.dic, name);
		try {
			boolean checkVector = true;
			// Only the first array element is used. A Vector inside that element is unwrapped
			// further only when offset is non-zero, while a Vector found directly always gives its
			// first element.
			if (obj instanceof Object[]) {
				obj = ((Object[]) obj)[0];
				checkVector = offset != 0;
			}
			if (checkVector && obj instanceof Vector)
				obj = ((Vector) obj).elementAt(0);
		} catch (Exception e) {
			// an empty array or vector gives no value
			obj = null;
		}
		return obj != null ? obj.toString() : "";
	}

	Object get(Name name) {
		return lookup(this.dic, name);
	}

	// resolves the identifier by reflection on the target's public methods and fields, inherited ones too, then applies the index
	private Object lookup(Object dic, Name name) {
		String str = name.getIdentifier();
		int index = name.getIndex();
		Object value = null;
		if (value == null) {
			try {
				value = dic.getClass().getMethod(stringTable[1], new Class[] { Object.class }).invoke(dic,
						new Object[] { str });
			} catch (Exception e) {
			}
		}
		if (value == null) {
			try {
				value = dic.getClass().getMethod(stringTable[0], new Class[] { String.class }).invoke(dic,
						new Object[] { str });
			} catch (Exception e) {
			}
		}
		if (value == null) {
			try {
				value = dic.getClass().getMethod(stringTable[3], new Class[] { String.class }).invoke(dic,
						new Object[] { str });
			} catch (Exception e) {
			}
		}
		// Builds a no-argument method name from table entry 0 and the identifier with its first
		// letter upper-cased.
		if (value == null) {
			try {
				value = dic.getClass().getMethod(
						new StringBuilder().append(stringTable[0])
								.append(Character.toUpperCase(str.charAt(0))).append(str.substring(1, str.length()))
								.toString(),
						null).invoke(dic, null);
			} catch (Exception e) {
			}
		}
		if (value == null) {
			try {
				value = dic.getClass().getField(str).get(dic);
			} catch (Exception e) {
			}
		}
		// An index of -1 means no index. An index out of range gives null, and a value that is
		// neither an array nor a Vector ignores the index.
		if (index != -1) {
			if (value instanceof Object[]) {
				try {
					value = ((Object[]) value)[index];
				} catch (ArrayIndexOutOfBoundsException e) {
					value = null;
				}
			} else if (value instanceof Vector) {
				try {
					value = ((Vector) value).elementAt(index);
				} catch (ArrayIndexOutOfBoundsException e) {
					value = null;
				}
			}
		}
		if (value == null)
			return null;
		// Each next segment is resolved against the value just found, so a null at any step ends
		// the whole chain with null.
		if (name.getNext() != null)
			return lookup(value, name.getNext());
		return value;
	}

	void put(String key, Object value) {
		this.dic.put(key, value);
	}

	void remove(String key) {
		this.dic.remove(key);
	}

	static void putApplicationData(String key, Object value) {
		staticData.put(key, value);
	}
}
