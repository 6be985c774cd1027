/*
 * Holds an ordered list of parsed elements with the delimiter that joins their words, and a
 * wildcard flag that is true when any non-null element is a wildcard. set, remove, setList and the
 * constructors recompute the flag from all elements, while add can only raise it. getWord joins
 * the words with the delimiter; getListAsStrings keeps nested lists in bracket form.
 */
package util.components.parsing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A list of elements of a rules file, such as [a, b, c] or a/b/c, with the delimiter that
 * separated them.
 */
public class ElementCodeList implements IElementCode
{
	private final List<IElementCode> m_vElems = new ArrayList<>();
	/**
	 * The comma stays for the empty constructor and for createFrom of an element that is not a
	 * list.
	 */
	private char m_cDelim = ',';
	private boolean m_bWild;

	public ElementCodeList() {}

	/**
	 * A null array goes on as a null list, which gives an empty list.
	 */
	public ElementCodeList(char cDelim, String[] vWords)
	{ this(cDelim, vWords == null ? null : Arrays.asList(vWords)); }

	public ElementCodeList(char cDelim, List<String> vWords)
	{
		m_cDelim = cDelim;
		if (vWords != null)
			for (String s : vWords)
				m_vElems.add(new ElementCodeWord(s));
		setWild();
	}

	/**
	 * A list is copied; any other element becomes a one-element list.
	 */
	public static ElementCodeList createFrom(IElementCode el)
	{
		final ElementCodeList list = new ElementCodeList();
		if (el == null)
			return list;
		// Only another list brings its delimiter; its elements are then added as the same objects,
		// not copies, while a word or a method is added as one element.
		if (el instanceof ElementCodeList)
			list.m_cDelim = ((ElementCodeList) el).m_cDelim;
		if (el.isArray())
			list.m_vElems.addAll(el.getList());
		else
			list.m_vElems.add(el);
		list.setWild();
		return list;
	}

	/**
	 * The flag is only raised here, never cleared; null elements are accepted and skipped by the
	 * flag checks.
	 */
	public boolean add(IElementCode el)
	{ m_vElems.add(el); if (el != null && el.isWild()) m_bWild = true; return true; }

	public boolean add(ElementCodeList el)
	{ return add((IElementCode) el); }

	/**
	 * The replaced element may have been the only wildcard, so the flag is recomputed from all
	 * elements.
	 */
	public IElementCode set(int i, IElementCode el)
	{ final IElementCode old = m_vElems.set(i, el); setWild(); return old; }

	public IElementCode get(int i) { return m_vElems.get(i); }

	public IElementCode remove(int i) { final IElementCode el = m_vElems.remove(i); setWild(); return el; }

	public int size() { return m_vElems.size(); }

	public IElementCode last() { return m_vElems.isEmpty() ? null : m_vElems.get(m_vElems.size() - 1); }

	public char getDelim() { return m_cDelim; }

	public void setDelim(char cDelim) { m_cDelim = cDelim; }

	/**
	 * The words joined by the delimiter, e.g. a/b/c.
	 */
	@Override public String getWord()
	{ return m_vElems.stream().map(e -> e == null ? "" : e.getWord()).collect(Collectors.joining(String.valueOf(m_cDelim))); }

	/**
	 * Always refused: the word of a list is derived from its elements.
	 */
	@Override public boolean setWord(String sWord) { return false; }

	@Override public List<IElementCode> getList() { return m_vElems; }

	/**
	 * A nested list shows as its toString, e.g. "[a, b]", a word as its text, and null as empty.
	 */
	@Override public List<String> getListAsStrings()
	{ return m_vElems.stream().map(e -> e == null ? "" : e.isArray() ? e.toString() : e.getWord()).collect(Collectors.toList()); }

	@Override public boolean setList(List<IElementCode> vElems)
	{ m_vElems.clear(); if (vElems != null) m_vElems.addAll(vElems); setWild(); return true; }

	@Override public boolean isWord() { return false; }
	@Override public boolean isArray() { return true; }
	@Override public boolean isEmpty() { return m_vElems.isEmpty(); }
	@Override public boolean isWild() { return m_bWild; }
	@Override public void setWild(boolean bWild) { m_bWild = bWild; }

	@Override public boolean setWild()
	{ m_bWild = m_vElems.stream().anyMatch(e -> e != null && e.isWild()); return m_bWild; }

	@Override public ElementCodeMethod parseTokensAsMethod() { return null; }

	@Override public boolean needsEval()
	{ return m_vElems.stream().anyMatch(e -> e != null && e.needsEval()); }

	/**
	 * Only the elements are compared, not the delimiter, so a/b and [a, b] are equal.
	 */
	@Override public boolean equals(Object o)
	{ return o instanceof ElementCodeList && m_vElems.equals(((ElementCodeList) o).m_vElems); }

	@Override public int hashCode() { return m_vElems.hashCode(); }

	@Override public String toString()
	{ return m_vElems.toString(); }
}
