package util.components.parsing;

import java.util.ArrayList;
import java.util.List;

/**
 * A method call of a rules file: an action (showInPM, ...) or a run-time method (prop, path, ...)
 * with its parameter list.
 */
public class ElementCodeMethod implements IElementCode
{
	private final IMethodParse m_eType;
	private List<IElementCode> m_vParams = new ArrayList<>();

	public ElementCodeMethod(IMethodParse eType)
	{ m_eType = eType; }

	/**
	 * Run-time methods are searched first, so that "prop(...)" gives a value that conditions
	 * evaluate, then actions; null when the name is neither.
	 */
	public static IMethodParse findMethod(String sName)
	{
		final IMethodParse eRunTime = ParserRules.RunTimeMethod.find(sName);
		if (eRunTime != null)
			return eRunTime;
		return RuleAction.RuleActionType.find(sName);
	}

	public IMethodParse getType() { return m_eType; }

	@Override public String getWord() { return m_eType == null ? "" : m_eType.getKey(); }

	@Override public boolean setWord(String sWord) { return false; }

	@Override public List<IElementCode> getList() { return m_vParams; }

	@Override public List<String> getListAsStrings()
	{ final List<String> v = new ArrayList<>(); for (IElementCode e : m_vParams) v.add(e == null ? "" : e.getWord()); return v; }

	@Override public boolean setList(List<IElementCode> vElems)
	{ m_vParams = vElems == null ? new ArrayList<>() : vElems; return true; }

	@Override public boolean isWord() { return false; }
	@Override public boolean isArray() { return false; }
	@Override public boolean isElement() { return true; }
	@Override public boolean isEmpty() { return m_eType == null; }
	@Override public boolean isWild() { return false; }
	@Override public void setWild(boolean bWild) {}
	@Override public boolean setWild() { return false; }
	@Override public ElementCodeMethod parseTokensAsMethod() { return this; }
	@Override public boolean needsEval() { return m_eType instanceof ParserRules.RunTimeMethod; }

	@Override public String toString() { return getWord() + m_vParams; }
}
