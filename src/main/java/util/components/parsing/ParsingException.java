package util.components.parsing;

/**
 * An error in a rules file, with the line it was found on.
 */
public class ParsingException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final int m_iLine;

	public ParsingException(String sMessage, int iLine)
	{ super(String.format("[line %d] %s", iLine, sMessage)); m_iLine = iLine; }

	public int getLine() { return m_iLine; }
}
