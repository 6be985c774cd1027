package util;

/**
 * A text shown as it is, with no bundle lookup (names, numbers, texts already translated),
 * wherever an {@link RvTranslation} is expected.
 */
public class RvNonTranslation extends RvTranslation
{
	private final String m_text;

	public RvNonTranslation(String text)
	{
		super(text);
		m_text = text == null ? "" : text;
	}

	/** Freezes the current text of tr. */
	public RvNonTranslation(RvTranslation tr)
	{
		this(tr == null ? "" : tr.toString());
	}

	@Override
	public RvTranslation getTooltip()
	{
		return EMPTY;
	}

	@Override
	public RvTranslation appendKey(String suffix)
	{
		return new RvNonTranslation(m_text + suffix);
	}

	@Override
	public String toString()
	{
		return m_text;
	}

	/**
	 * A text built by the caller (from names and already translated parts) just before it is
	 * shown; it is not looked up either.
	 */
	public static class LazyTempTranslation extends RvNonTranslation
	{
		public LazyTempTranslation(String text)
		{
			super(text);
		}
	}
}
