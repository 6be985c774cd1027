package util.components.parsing;

import app.ITreeNode;

import java.util.List;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/**
 * Compared to a conditional node, a terminal action node represents the leaf of a functional branch.
 * It's parent and ancestors tells you under what predicates the action should reasonably hold.  
 *
 */
public class RuleAction 
extends NodeRule
{
	/**
	 * The operation chosen from the command syntax
	 *
	 */
	public enum 
	RuleActionType implements IMethodParse
	{
		/**
		 * Entries with an empty key can never be returned by find, which rejects null or empty
		 * names before searching.
		 */
		ATTRIBUTE("", 0), 
		VALUE_PROXY("", 0),
		ASSEMBLY("assemble", 0),
		REMARKABLE("setAsRemarkable", 0),
		/**
		 * The second argument is the minimum number of parameters the command needs.
		 */
		ADD_META_IMPORT("addImportMeta", 2),
		SUBLIST_COLUMN("addColumnAssembly", 1),
		OUT_PM("showInPM", 1),
		OUT_BUBBLE("showInBubble", 1),
		PROP("prop", 1),
		OUT_CSV("addColumnCSV", 2)
		;
		
		@Override
		public String getKey()
		{ return m_sKey; }
		
		@Override 
		public int getMinParams()
		{ return m_iMinParams; }

		private String 
		/** 
		 * The method name of a command, used as its key in the rules syntax
		 */
			m_sKey;
		
		private int 
			m_iMinParams;
		
		/**
		 * The generic constructor
		 * @param sNameMethod The key in the rules file, and how it may be searched  
		 * @param iMinParams The minimum number of parameters the command takes
		 */
		private RuleActionType(String sNameMethod, int iMinParams)
		{ m_sKey = sNameMethod; m_iMinParams = iMinParams; }
			
		public static RuleActionType find(String sName)
		{
			if (RvUtil.isNullOrEmpty(sName))
				return null;
			
			for (final RuleActionType
				eMethod : values())
			{
				// An exact, case-sensitive match on the method name.
				if (eMethod.getKey().equals(sName))
					return eMethod;
			}
			
			return null;
		}
	}
	
	private @Nullable
	ElementCodeMethod 
		m_element;

	/**
	 * An action node is a leaf and cannot accept children
	 * @throws UnsupportedOperationException Always
	 */
	@Override
	public RvUtil.Result addChild(@NotNull ITreeNode<IRvPropertyProvider> child, int index)
	{ throw new UnsupportedOperationException("Action Nodes cannot have children!"); }
	
	/**
	 * Needs an element whose type is a RuleActionType; the cast relies on that.
	 */
	@NotNull
	public RuleActionType getType() { return (RuleActionType) m_element.getType(); }
	
	public @Nullable ElementCodeMethod getElement() { return m_element; }
	
	/**
	 * Null when the node has no element.
	 */
	public @Nullable List<IElementCode> getParams() { return m_element == null ? null : m_element.getList(); }
	
	protected RuleAction(NodeRule parent, @Nullable ElementCodeMethod el)
	{ super(parent); m_element = el; }
	
	/**
	 * A terminal node cannot interpret a predicate in the interest of recursion
	 */
	@Override
	protected boolean test(IRvPropertyProvider prov)
	{ return false; }
	
	/**
	 * Gives null instead of a node when either argument is null, so callers must check the result.
	 */
	public static NodeRule create(@NotNull NodeRule parent, @Nullable ElementCodeMethod elMethod)
	{ 
		if (parent == null || elMethod == null) 
			return null; 
		
		return new RuleAction(parent, elMethod); 
	}
	
	/**
	 * Calls getType, so it needs the element to be set.
	 */
	@Override
	public String toString()
	{ return String.format("%s : minParams=%d", m_element, getType().getMinParams()); }
	
	/**
	 * A null payload yields null. Otherwise the node is created blank, with no parent and no
	 * element.
	 */
	@Override
	protected RuleAction createFrom(IRvPropertyProvider payload)
	{ if (payload == null) return null; final RuleAction node = cloneBlank(); node.setPayload(payload); return node; }

	@Override 
	public RuleAction cloneBlank()
	{ return createBlank(); }

	/**
	 * The blank node has neither a parent nor an element.
	 */
	public static RuleAction createBlank()
	{ return new RuleAction(null, null); }
	
	/**
	 * The payload is duplicated with cloneSelf rather than shared between nodes.
	 */
	@Override public IRvPropertyProvider clonePayload(ITreeNode<IRvPropertyProvider> nodeSource)
	{ return nodeSource.getPayload().cloneSelf(); }
}
// RuleAction
