package util.components.parsing;

/**
 * A block opened while parsing, with the line it was opened on.
 */
public class ParsedBlockInfo
{
	private final ParsedBlock m_eBlock;
	private final int m_iLine;

	public ParsedBlockInfo(ParsedBlock eBlock, int iLine)
	{ m_eBlock = eBlock; m_iLine = iLine; }

	public ParsedBlock getBlock() { return m_eBlock; }

	public int getLine() { return m_iLine; }

	@Override public String toString()
	{ return String.format("%s block opened on line %d", m_eBlock.name(), m_iLine); }
}
