package com.cynovik.plist.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A &lt;dict&gt;: keys map to values in document order. */
public class PListDict extends PListObject {
	private static final long serialVersionUID = -4193722706413520368L;

	private final Map<String, PListObject> map = new LinkedHashMap<>();

	public PListDict() {
		super();
		setType(PListObjectType.DICT);
	}

	public void putConfig(String key, PListObject value) {
		map.put(key, value);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public int size() {
		return map.size();
	}

	public Collection<PListObject> values() {
		return map.values();
	}

	public PListObject getConfigurationObject(String key) {
		return map.get(key);
	}

	/**
	 * The value as text: a string as is, integer and real as their decimal text, true/false as
	 * "True"/"False". Null when the key is absent or holds a dict or array.
	 */
	public PListString getConfiguration(String key) {
		PListObject o = map.get(key);
		if (o instanceof PListString)
			return (PListString) o;
		if (o instanceof True)
			return new PListString("True");
		if (o instanceof False)
			return new PListString("False");
		if (o instanceof PListInteger || o instanceof PListReal)
			return new PListString(String.valueOf(((IPListSimpleObject<?>) o).getValue()));
		return null;
	}

	public PListString getConfigurationWithDefault(String key, PListString defaultValue) {
		PListString value = getConfiguration(key);
		return value != null ? value : defaultValue;
	}

	public PListArray getConfigurationArray(String key) {
		PListObject o = map.get(key);
		return o instanceof PListArray ? (PListArray) o : null;
	}

	/** An &lt;integer&gt;, or a &lt;string&gt; holding one; null if absent or not a number. */
	public PListInteger getConfigurationInteger(String key) {
		PListObject o = map.get(key);
		if (o instanceof PListInteger)
			return (PListInteger) o;
		if (o instanceof PListString) {
			PListInteger i = new PListInteger();
			try {
				i.setValue(((PListString) o).getValue());
				return i;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public String getPListString() {
		StringBuilder sb = new StringBuilder("<dict>\n");
		for (Map.Entry<String, PListObject> e : map.entrySet())
			sb.append("<key>").append(PListString.escape(e.getKey())).append("</key>\n")
					.append(e.getValue().getPListString());
		return sb.append("</dict>\n").toString();
	}
}
