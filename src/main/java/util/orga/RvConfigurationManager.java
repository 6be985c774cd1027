package util.orga;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.logging.Rvlog;

/**
 * An ordered bag of values keyed by any object (mostly strings), used both as a settings store
 * and as an event payload. Each item may carry a second object, its "arguments".
 * Items keep their insertion order, so {@link #configurationItemKey(int)} walks them by index.
 *
 * <p>{@link #readXML(URL)} reads the application configuration:
 * {@code <Configuration><item name="KEY" type="TYPE" value="VALUE" [args="ARGS"]/>...</Configuration>}
 * where TYPE is String, Integer/int, Long, Short, Double/double, Float/float, Boolean/boolean,
 * StringArray (values split on ';'), Color ("r,g,b[,a]" or "#rrggbb"), Col3f (a colour written as
 * Color is, for Java3D) or Manager (the item's own child items make a nested manager). An unknown
 * type keeps the value as a string.
 */
public class RvConfigurationManager
{
	private final LinkedHashMap<Object, Object> m_items = new LinkedHashMap<>();
	private final Map<Object, Object> m_arguments = new LinkedHashMap<>();

	public RvConfigurationManager() {}

	/** A shallow copy: the same values under the same keys, in the same order. */
	public RvConfigurationManager(RvConfigurationManager src)
	{
		if (src != null)
			putAll(src);
	}

	/** A manager filled from "key=value;key=value" or "key: value, key: value" (see {@link #setConfigurationItems(String)}). */
	public RvConfigurationManager(String items)
	{
		setConfigurationItems(items);
	}

	// ------------------------------------------------------------------ items

	public synchronized void setConfigurationItem(Object key, Object value)
	{
		m_items.put(key, value);
	}

	/** Sets the value and its arguments at once. */
	public synchronized void setConfigurationItem(Object key, Object value, Object arguments)
	{
		m_items.put(key, value);
		if (arguments == null)
			m_arguments.remove(key);
		else
			m_arguments.put(key, arguments);
	}

	public synchronized Object getConfigurationItem(Object key)
	{
		return m_items.get(key);
	}

	/**
	 * The value under key, or defaultValue when there is none; with bStoreDefault the default is
	 * stored, so later reads find it.
	 */
	public synchronized Object getConfigurationItem(Object key, Object defaultValue, boolean bStoreDefault)
	{
		if (m_items.containsKey(key))
			return m_items.get(key);
		if (bStoreDefault)
			m_items.put(key, defaultValue);
		return defaultValue;
	}

	public synchronized boolean containsConfigurationItem(Object key)
	{
		return m_items.containsKey(key);
	}

	public synchronized Object removeConfigurationItem(Object key)
	{
		m_arguments.remove(key);
		return m_items.remove(key);
	}

	public synchronized void removeAllConfigurationItems()
	{
		m_items.clear();
		m_arguments.clear();
	}

	public synchronized int nbConfigurationItems()
	{
		return m_items.size();
	}

	/** The key of the index-th item, in insertion order, or null when out of range. */
	public synchronized Object configurationItemKey(int index)
	{
		if (index < 0 || index >= m_items.size())
			return null;
		int i = 0;
		for (Object k : m_items.keySet())
			if (i++ == index)
				return k;
		return null;
	}

	public synchronized Object getConfigurationItemArguments(Object key)
	{
		return m_arguments.get(key);
	}

	public synchronized void setConfigurationItemArguments(Object key, Object arguments)
	{
		if (arguments == null)
			m_arguments.remove(key);
		else
			m_arguments.put(key, arguments);
	}

	/**
	 * Adds string items written as "key=value" or "key: value" pairs separated by ';' or ','
	 * (for example "rowHeight=20;sortable=false" or "rowHeight: 20, sortable: true"). A pair
	 * without separator is stored with an empty value.
	 */
	public synchronized void setConfigurationItems(String items)
	{
		if (items == null)
			return;
		for (String pair : items.split("[;,]"))
		{
			if (pair.trim().isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				eq = pair.indexOf(':');
			if (eq < 0)
				m_items.put(pair.trim(), "");
			else
				m_items.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	/** Copies every item (and its arguments) of other into this manager, replacing same keys. */
	public synchronized void putAll(RvConfigurationManager other)
	{
		if (other == null || other == this)
			return;
		synchronized (other)
		{
			m_items.putAll(other.m_items);
			m_arguments.putAll(other.m_arguments);
		}
	}

	/** Same as {@link #putAll(RvConfigurationManager)}. */
	public void add(RvConfigurationManager other)
	{
		putAll(other);
	}

	// ------------------------------------------------------------------ views

	/** The keys in insertion order. */
	public synchronized Object[] getKeys()
	{
		return m_items.keySet().toArray();
	}

	/** The keys as strings, sorted alphabetically. */
	public synchronized List<String> getsortedKeyList()
	{
		List<String> l = new ArrayList<>();
		for (Object k : m_items.keySet())
			l.add(String.valueOf(k));
		Collections.sort(l);
		return l;
	}

	/** A snapshot of the entries, in insertion order, safe to iterate while the manager changes. */
	public synchronized Set<Map.Entry<Object, Object>> getiterableSet()
	{
		return new LinkedHashMap<>(m_items).entrySet();
	}

	/** A copy of the items as a map, in insertion order (typed as the caller needs: keys and values are not checked). */
	@SuppressWarnings("unchecked")
	public synchronized <K, V> Map<K, V> toMap()
	{
		return (Map<K, V>) new LinkedHashMap<>(m_items);
	}

	// ------------------------------------------------------------------ typed getters

	/** The value when it is an instance of cls, else null. */
	public synchronized <T> T get(Object key, Class<T> cls)
	{
		Object o = m_items.get(key);
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	/** The list stored under key, created and stored when absent, so callers may add to it. */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getAsList(Object key, Class<T> cls)
	{
		Object o = m_items.get(key);
		if (o instanceof List)
			return (List<T>) o;
		List<T> l = new ArrayList<>();
		if (o == null)
			m_items.put(key, l);
		return l;
	}

	public synchronized String getString(Object key, String defaultValue)
	{
		Object o = m_items.get(key);
		return o == null ? defaultValue : o.toString();
	}

	public synchronized boolean getBoolean(Object key, boolean defaultValue)
	{
		Object o = m_items.get(key);
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof String)
		{
			String s = ((String) o).trim();
			if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes"))
				return true;
			if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no"))
				return false;
		}
		if (o instanceof Number)
			return ((Number) o).intValue() != 0;
		return defaultValue;
	}

	public synchronized int getInt(Object key, int defaultValue)
	{
		Number n = number(m_items.get(key));
		return n == null ? defaultValue : n.intValue();
	}

	public synchronized double getDouble(Object key, double defaultValue)
	{
		Number n = number(m_items.get(key));
		return n == null ? defaultValue : n.doubleValue();
	}

	public synchronized float getFloat(Object key, float defaultValue)
	{
		Number n = number(m_items.get(key));
		return n == null ? defaultValue : n.floatValue();
	}

	private static Number number(Object o)
	{
		if (o instanceof Number)
			return (Number) o;
		if (o instanceof String)
		{
			try
			{
				return Double.valueOf(((String) o).trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ XML

	/** Adds the items of the XML configuration at url (format in the class comment). */
	public void readXML(URL url)
	{
		try (InputStream in = url.openStream())
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Element root = db.parse(in).getDocumentElement();
			readItems(root, this);
		}
		catch (Exception e)
		{
			if (Rvlog.logger != null)
				Rvlog.logger.error("cannot read configuration " + url + " : " + e);
		}
	}

	private static void readItems(Element parent, RvConfigurationManager into)
	{
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE || !"item".equals(n.getNodeName()))
				continue;
			Element el = (Element) n;
			String name = el.getAttribute("name");
			String type = el.getAttribute("type").trim();
			Object value;
			if (type.equalsIgnoreCase("Manager"))
			{
				RvConfigurationManager sub = new RvConfigurationManager();
				readItems(el, sub);
				value = sub;
			}
			else
				value = parseTyped(type, el.hasAttribute("value") ? el.getAttribute("value") : el.getTextContent().trim());
			if (el.hasAttribute("args"))
				into.setConfigurationItem(name, value, el.getAttribute("args"));
			else
				into.setConfigurationItem(name, value);
		}
	}

	/** The value of a configuration string read as the named type. */
	public static Object parseTyped(String type, String value)
	{
		try
		{
			switch (type.toLowerCase())
			{
			case "integer": case "int": return Integer.valueOf(value.trim());
			case "long": return Long.valueOf(value.trim());
			case "short": return Short.valueOf(value.trim());
			case "double": return Double.valueOf(value.trim());
			case "float": return Float.valueOf(value.trim());
			case "boolean": return Boolean.valueOf(value.trim());
			case "stringarray": return value.isEmpty() ? new String[0] : value.split(";");
			case "color":
			{
				java.awt.Color c = util.gen.RvUtilParsing.parseColor(value);
				return c != null ? c : value;
			}
			case "col3f":
			{
				java.awt.Color c = util.gen.RvUtilParsing.parseColor(value);
				return c != null ? new tuples.Col3f(c) : value;
			}
			default: return value;
			}
		}
		catch (NumberFormatException e)
		{
			if (Rvlog.logger != null)
				Rvlog.logger.warn("bad " + type + " value in configuration: " + value);
			return value;
		}
	}

	@Override
	public synchronized String toString()
	{
		return m_items.toString();
	}
}
