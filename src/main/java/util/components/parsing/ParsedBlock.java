package util.components.parsing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The blocks of rules files, with their opening and closing tokens. Blocks opened by a word end
 * on "end"; a condition has the middle keyword "else". Blocks opened by a single character end on
 * their closing character.
 */
public enum ParsedBlock
{
	UNDEFINED("", ""),
	CONDITION("if", ParserRules.BLOCK_END, "else"),
	LOOP("foreach", ParserRules.BLOCK_END),
	INSTANTIATE("create", ParserRules.BLOCK_END),
	PARENTHESIS("(", ")"),
	ARRAY("[", "]");

	/**
	 * Never equal to a token type of the tokenizer.
	 */
	private static final int NO_CHAR = Integer.MIN_VALUE;

	private final String m_sOpen, m_sClose;
	private final List<String> m_vMiddles;

	ParsedBlock(String sOpen, String sClose, String... vMiddles)
	{ m_sOpen = sOpen; m_sClose = sClose; m_vMiddles = Arrays.asList(vMiddles); } // contains(null) is false for character tokens

	public String getOpen() { return m_sOpen; }

	public String getClose() { return m_sClose; }

	public List<String> getMiddles() { return Collections.unmodifiableList(m_vMiddles); }

	public boolean isCharToken() { return m_sOpen.length() == 1; }

	public int getOpenChar() { return isCharToken() ? m_sOpen.charAt(0) : NO_CHAR; }

	public int getCloseChar() { return m_sClose.length() == 1 ? m_sClose.charAt(0) : NO_CHAR; }
}
