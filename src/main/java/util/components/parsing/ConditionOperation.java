/*
 * Holds one binary comparison: two operand elements, an operator and a negation flag. getEvalClone
 * copies a condition and resolves both operands against a property provider through
 * ParserRules.eval, leaving the source condition's operands as they were. toString and the list
 * views render operands with Objects.toString, so a missing operand appears as "null". isValid
 * needs a defined operator and both operands, while isEmpty holds only when all three are unset.
 */
package util.components.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * A conditional comparison between two operands (elements).
 */
class ConditionOperation implements IElementCode
{
	/**
	 * When set, toString places "not " before the operator key.
	 */
	protected boolean 
			m_bNot;
	protected @Nullable IElementCode
		m_op1, m_op2;
	
	/**
	 * The binary conditional operator
	 */
	protected @NotNull ParserRules.OperatorType 
		m_eOperator;
	
	public String inspectOp1() { return Objects.toString(m_op1); }
	
	public String inspectOp2() { return Objects.toString(m_op2); }
	
	/**
	 * The copy constructor shares operand references, but eval then reassigns the clone's own
	 * fields, so condRunTime keeps its unevaluated operands.
	 */
	public @NotNull static 
	ConditionOperation getEvalClone(ConditionOperation condRunTime, IRvPropertyProvider prov)
	{ final ConditionOperation condEval = new ConditionOperation(condRunTime); condEval.eval(prov); return condEval; }
	
	/**
	 * Each operand is replaced by whatever ParserRules.eval returns for it, and the result is
	 * SUCCESS in every case.
	 */
	public ParserRules.BlockResult eval(IRvPropertyProvider prov)
	{ m_op1 = ParserRules.eval(m_op1, prov); m_op2 = ParserRules.eval(m_op2, prov); return ParserRules.BlockResult.SUCCESS; }
	
	/**
	 * Tests whether this object was fully parsed, having a valid operator and two operands.
	 * 
	 * @return True if the operands and the binary operator have been parsed
	 */
	public boolean isValid() { if (m_eOperator == ParserRules.OperatorType.UNDEFINED || m_op1 == null || m_op2 == null) return false; return true; }
	
	public void inspectResult(Boolean bResult, int iLine)
	{ Rvlog.logger.debug(String.format("[%d] Condition: %s: %s", iLine, toString(), bResult.toString())); }
	
	@Override
	public String toString() 
	{
		final String 
			sOp1 = inspectOp1(),
			sBang = m_bNot ? "not "  : "",
			sOp = m_eOperator.getKey(),
			sOp2 = inspectOp2(),
			sWhole = String.format("%s %s%s %s", sOp1, sBang, sOp, sOp2);
			
		return sWhole;
	}

	/**
	 * Builds a binary conditional statement
	 * @param eOperator The conditional binary operator
	 * @param bNot Whether to apply boolean negation
	 */
	public ConditionOperation(ParserRules.OperatorType eOperator, boolean bNot)
	{
		// A null operator becomes UNDEFINED, so the getKey calls in toString, getWord and the list
		// views have an operator to read.
		m_eOperator = eOperator == null ? ParserRules.OperatorType.UNDEFINED : eOperator;
		m_bNot = bNot; 
	}
	
	public ConditionOperation(ParserRules.OperatorType eOperator)
	{ this(eOperator, false); }

	/**
	 * Shallow copy: both conditions point to the same operand objects until one of them is
	 * evaluated or swapped.
	 */
	public ConditionOperation(final ConditionOperation other)
	{ this.m_eOperator = other.m_eOperator; this.m_bNot = other.m_bNot; this.m_op1 = other.m_op1; this.m_op2 = other.m_op2; }

	public void swap()
	{ IElementCode temp = m_op1; m_op1 = m_op2; m_op2 = temp; }

	@Override
	public String getWord() { return m_eOperator.getKey(); }
	
	@Override public List<IElementCode> getList()
	{ final List<IElementCode> vList = new ArrayList<>(3); 

	  // For operands a and b with EQUALS the list is [a, word of EQUALS key, b]; a null operand
	  // stays as a null entry.
	  vList.add(m_op1); vList.add(new ElementCodeWord(m_eOperator.getKey())); vList.add(m_op2); return vList; }

	@Override public List<String> getListAsStrings()
	{ final List<String> vList = new ArrayList<>(3); 
	
	  vList.add(inspectOp1()); vList.add(m_eOperator.getKey()); vList.add(inspectOp2()); return vList; }

	@Override
	public boolean setWord(String sKeyOp) 
	{
		// An unrecognised keyword leaves the current operator untouched and reports false.
		final ParserRules.OperatorType eOp = ParserRules.OperatorType.find(sKeyOp);
		if (eOp == ParserRules.OperatorType.UNDEFINED)
			return false;
		
		m_eOperator = eOp; 
		
		return true;
	}
	
	@Override public boolean isWord() { return false; }

	@Override public boolean isArray() { return false; }
	
	@Override public boolean setList(List<IElementCode> vElems) { return false; }
	
	/**
	 * A condition can be neither empty nor valid, for example a defined operator with only one
	 * operand.
	 */
	@Override public boolean isEmpty() 
	{ if (m_op1 == null && m_op2 == null && m_eOperator == ParserRules.OperatorType.UNDEFINED) return true; else return false; }
	
	@Override public boolean isWild() { return false; }
	
	@Override public void setWild(boolean bWild) {}
	
	@Override public boolean setWild() { return false; }

	@Override public @Nullable
	ElementCodeMethod parseTokensAsMethod() { return null; }
	
	@Override public boolean needsEval() { return false; }
}
// ConditionOperation
