package util.components.parsing;

import java.util.List;

/**
 * One parsed element of a rules file: a word, a list of elements, a method call or an operation.
 */
public interface IElementCode
{
	String getWord();

	boolean setWord(String sWord);

	List<IElementCode> getList();

	List<String> getListAsStrings();

	boolean setList(List<IElementCode> vElems);

	boolean isWord();

	boolean isArray();

	/**
	 * A single element (not a list).
	 */
	default boolean isElement()
	{ return isWord(); }

	boolean isEmpty();

	/**
	 * Whether the element holds a wildcard: "*" (any number of items) or "?" (exactly one).
	 */
	boolean isWild();

	void setWild(boolean bWild);

	/**
	 * Recomputes the wildcard flag from the content.
	 */
	boolean setWild();

	ElementCodeMethod parseTokensAsMethod();

	boolean needsEval();

	static boolean isWildWord(String s)
	{ return "*".equals(s) || "?".equals(s); }
}
