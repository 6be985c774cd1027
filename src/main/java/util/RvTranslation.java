package util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A text to show, given by its key in the translation bundle (translations/messages*.properties)
 * and the arguments that fill its {0}, {1}... (or %s) placeholders. The text is looked up when
 * it is shown ({@link #toString()}), so a change of language shows at the next display.
 * A key missing from the bundle shows as the key itself (followed by its arguments), a missing
 * tooltip (key ending in .tooltip) as nothing; a null key shows its arguments.
 */
public class RvTranslation
{
	public static final String BUNDLE = "translations.messages";

	/** Shows as an empty string. */
	public static final RvTranslation EMPTY = new RvNonTranslation("");

	private static volatile ResourceBundle s_bundle;
	private static volatile Locale s_locale = Locale.getDefault();

	protected final String m_key;
	protected final Object[] m_args;

	/** The empty text. */
	public RvTranslation()
	{
		this("");
	}

	public RvTranslation(String key, Object... args)
	{
		m_key = key;
		m_args = args == null ? new Object[0] : args;
	}

	public String getKey() { return m_key; }

	/** The translation whose key is this key followed by suffix, with the same arguments. */
	public RvTranslation appendKey(String suffix)
	{
		return new RvTranslation((m_key == null ? "" : m_key) + suffix, m_args);
	}

	/** The tooltip of this text: the key followed by ".tooltip". */
	public RvTranslation getTooltip()
	{
		return appendKey(TOOLTIP);
	}

	private static final String TOOLTIP = ".tooltip";

	/** The tooltip of the given text, or {@link #EMPTY} for none. */
	public static RvTranslation getTooltipKey(RvTranslation tr)
	{
		return tr == null || tr.m_key == null || tr.m_key.isEmpty() ? EMPTY : tr.getTooltip();
	}

	@Override
	public String toString()
	{
		if (m_key == null)
		{
			StringBuilder sb = new StringBuilder();
			for (Object a : m_args)
				sb.append(a);
			return sb.toString();
		}
		return getString(m_key, m_args);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof RvTranslation))
			return false;
		RvTranslation t = (RvTranslation) o;
		return java.util.Objects.equals(getClass(), t.getClass()) && java.util.Objects.equals(m_key, t.m_key)
				&& java.util.Arrays.equals(m_args, t.m_args);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hashCode(m_key) * 31 + java.util.Arrays.hashCode(m_args);
	}

	// ------------------------------------------------------------------ static access

	/** The translated text of key, its placeholders filled with args; the key itself when unknown. */
	public static String getString(String key, Object... args)
	{
		if (key == null)
			return "";
		String text = lookup(key);
		// a tooltip the bundle lacks is none (its callers show no tooltip for an empty text)
		if (text == null && key.endsWith(TOOLTIP))
			return "";
		if (text == null)
			text = key;
		return format(text, args);
	}

	/**
	 * Fills {n} (MessageFormat) or %s (printf) placeholders; a text without placeholders (a key
	 * missing from the bundle for instance) is followed by the arguments, so none is lost.
	 */
	public static String format(String text, Object... args)
	{
		if (args == null || args.length == 0)
			return text;
		Object[] a = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = args[i] instanceof RvTranslation ? args[i].toString() : args[i];
		try
		{
			if (text.contains("{0"))
				return new MessageFormat(text.replace("'", "''"), s_locale).format(a);
			if (text.contains("%"))
				return String.format(s_locale, text, a);
		}
		catch (IllegalArgumentException e)
		{
			// a malformed pattern shows as it is, with its arguments
		}
		StringBuilder sb = new StringBuilder(text);
		for (Object o : a)
			sb.append(' ').append(o);
		return sb.toString();
	}

	public static Locale getLocale() { return s_locale; }

	/** Selects the language of the texts. */
	public static synchronized void setLocale(Locale locale)
	{
		s_locale = locale == null ? Locale.getDefault() : locale;
		s_bundle = null;
	}

	private static String lookup(String key)
	{
		ResourceBundle b = bundle();
		if (b == null)
			return null;
		try
		{
			return b.getString(key);
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}

	private static ResourceBundle bundle()
	{
		ResourceBundle b = s_bundle;
		if (b == null)
		{
			synchronized (RvTranslation.class)
			{
				if (s_bundle == null)
				{
					try
					{
						s_bundle = ResourceBundle.getBundle(BUNDLE, s_locale);
					}
					catch (MissingResourceException e)
					{
						return null;
					}
				}
				b = s_bundle;
			}
		}
		return b;
	}
}
