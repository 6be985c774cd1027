package preferences;

import java.util.Locale;
import util.RvTranslation;

/**
 * The texts of the user interface in the chosen language. They come from the same bundle as
 * {@link RvTranslation}, so a change of language here shows everywhere.
 */
public final class Translation
{
	private Translation() {}

	/** The text of the key in the current language; the key itself when the bundle lacks it. */
	public static String getString(String key) { return RvTranslation.getString(key); }

	public static String getString(String key, Object... args) { return RvTranslation.getString(key, args); }

	public static Locale getLocale() { return RvTranslation.getLocale(); }

	/** Selects the language of the texts. */
	public static void setLocalemsg(Locale locale) { RvTranslation.setLocale(locale); }
}
