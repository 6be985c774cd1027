/*
 * Holds one word, never null since null becomes empty, and recomputes the wildcard flag whenever
 * the word is set. As a list it gives a new one-element list holding itself, and setList is
 * refused.
 */
package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single word (or quoted literal) of a rules file.
 */
public class ElementCodeWord implements IElementCode
{
	private String m_sWord;
	private boolean m_bWild;

	/**
	 * The flag needs the whole word: "*" or "?" sets it, "a*" does not.
	 */
	public ElementCodeWord(String sWord)
	{ m_sWord = sWord == null ? "" : sWord; setWild(); }

	@Override public String getWord() { return m_sWord; }

	@Override public boolean setWord(String sWord)
	{ m_sWord = sWord == null ? "" : sWord; setWild(); return true; }

	/**
	 * A word as a list holds itself.
	 */
	@Override public List<IElementCode> getList()
	{ final List<IElementCode> v = new ArrayList<>(1); v.add(this); return v; }

	@Override public List<String> getListAsStrings()
	{ final List<String> v = new ArrayList<>(1); v.add(m_sWord); return v; }

	@Override public boolean setList(List<IElementCode> vElems) { return false; }
	@Override public boolean isWord() { return true; }
	@Override public boolean isArray() { return false; }
	@Override public boolean isEmpty() { return m_sWord.isEmpty(); }
	@Override public boolean isWild() { return m_bWild; }
	/**
	 * A flag set here holds until the next setWord or setWild().
	 */
	@Override public void setWild(boolean bWild) { m_bWild = bWild; }
	@Override public boolean setWild() { m_bWild = IElementCode.isWildWord(m_sWord); return m_bWild; }
	@Override public ElementCodeMethod parseTokensAsMethod() { return null; }
	@Override public boolean needsEval() { return false; }

	@Override public boolean equals(Object o)
	{ return o instanceof ElementCodeWord && Objects.equals(m_sWord, ((ElementCodeWord) o).m_sWord); }

	/**
	 * The word is never null, so no check is needed, and equal words give equal hashes.
	 */
	@Override public int hashCode() { return m_sWord.hashCode(); }

	@Override public String toString() { return m_sWord; }
}
