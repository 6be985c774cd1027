package util.components.parsing;

import app.ITreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvConfigCustomProperties;
import util.config.RvCustomProperty;
import util.logging.Rvlog;

/**
 * Parses rules files and evaluates the resulting rules and metaproperties
 * 
 * A given object is presented to the RuleManager.
 * 
 */
public class 
RvRuleManager
{
	
	public static class 
	EvaluatedRule
	{
		/**
		 * Joins the property translation and the text. For example, translation "Width" and text
		 * "12" give "Width|=12". A null text appears as "null".
		 */
		private static final String 
			SEP_PROP_VAL = "|=";

		@Nullable public IProperty 
			prop;
		@Nullable public String 
			sText;
		public boolean 
			bCollapsed = false;
		
		public @Nullable String serialize()
		{ return prop == null ? null : prop.getTranslation() + SEP_PROP_VAL + sText; }
	}
	
	public static @Nullable EvaluatedRule evalOutPMRule(@NotNull RuleAction nodeRuleAction, @NotNull IRvPropertyProvider provider) 
	{
		// Any other action type yields null, so callers can pass every action through here.
		if (nodeRuleAction.getType() != RuleAction.RuleActionType.OUT_PM)
			return null;
		
		final List<IElementCode>  
			vParams = nodeRuleAction.getParams();
		
		if (vParams.isEmpty())
			return null;
		
		final String 
			sProp = vParams.get(0).getWord();
		
		final EvaluatedRule values = new EvaluatedRule();
		// Built-in properties are searched first, then custom ones.
		values.prop = RvRuleManager.getCurrent().find(sProp, provider);
		if (values.prop == null)
		{ Rvlog.logger.error("Cannot display undefined custom attribute in PM: " + sProp); 
 			return null; }
 		
		// A second parameter is only logged; it has no effect on the result.
		if (vParams.size() > 1)
		{	final IElementCode
				elOptional = vParams.get(1); 
					
				Rvlog.logger.debug("TODO: Handle optional PM action param: " + elOptional); 
		}
		
		// A null value leaves sText null.
		final Object val = provider.getValue(values.prop);
		if (val != null)
			values.sText = val.toString();

		return values;
	}

	public static @Nullable EvaluatedRule evalBubbleRule(@NotNull RuleAction rule, @NotNull IRvPropertyProvider prov) 
	{
		if (rule.getType() != RuleAction.RuleActionType.OUT_BUBBLE)
			return null;
		
		final EvaluatedRule 
			eval = new EvaluatedRule();
		
		final ElementCodeMethod
			elMethod = rule.getElement();
		
		final List<IElementCode> 
			vParams = elMethod.getList();
		
		if (vParams.isEmpty())
			return null;
		
		eval.prop = RvRuleManager.getCurrent().find(vParams.get(0).getWord(), prov);
		if (eval.prop == null)
			return null;

		// Only custom properties can be collapsed. Built-in ones always show expanded.
		if (eval.prop instanceof RvCustomProperty)
		{ eval.bCollapsed = ((RvCustomProperty) eval.prop).getBubble() == RvConfigCustomProperties.PropertyVisibility.COLLAPSED; }
 
		String sValue;
		
		// An optional second parameter is evaluated and used instead of the property's value
		if (vParams.size() > 1)
		{	final IElementCode 
				elRunTime = ParserRules.eval(vParams.get(1), prov); 
			
				sValue = elRunTime.getWord(); 
		}
		else
		{ sValue = prov.getValueAsString(eval.prop); }

		eval.sText = sValue;
		
		return eval;
	}

	/**
	 * Created on the first getCurrent call and never replaced here.
	 */
	private static RvRuleManager
		s_current;
	
	/**
	 * Both a parser and its results must exist.
	 */
	boolean 
	hasResults()
	{ if (m_parser == null || m_parser.getResults() == null) return false; return true; }
	
	/**
	 * The current hierarchical storage object of rules,
	 * perhaps resulting from a single user input file (or copy histories)
	 * @return The root from parsing rules,
	 * or a new empty {@linkplain RuleCondition} if there are no parse results
	 */
	public @NotNull NodeRule getRoot() { return hasResults() ? m_parser.getResults().getRoot() : new RuleCondition(); }
	
	/**
	 * The parsed rules
	 * @param parser The parser
	 */
	public void setParser(ParserRules parser) { m_parser = parser; } 
		
	public @Nullable File getcustomRulesFile()
	{ return getResults() == null ? null : getResults().getFileSource(); }
	
	/**
	 * The results of the current parser
	 * @return The parse results, or null if there is no parser
	 */
	public @Nullable ParserResults<IRvPropertyProvider> getResults()
	{ return getParser() == null ? null : getParser().getResults(); }

	public @Nullable ParserRules getParser() { return m_parser; }

	/**
	 * The results from parsing rules,
	 */
	@Nullable
	protected ParserRules
		m_parser;
	
	{ m_parser = null; }
	
	/**
	 * Allows a function to operate on all child nodes in the simplest iteration possible.
	 * This is mainly for {@linkplain RuleAction} instances
	 * @param actionToApply A simple action, perhaps for a lambda method
	 * @param subject The item to which the rules are being applied
	 * @return False if the action node is null or cannot be applied
	 */
	public boolean walkNodes(Consumer<ITreeNode<IRvPropertyProvider>> actionToApply, IRvPropertyProvider subject)
	{
		if (actionToApply == null)
			return false;
		
		// With no results, getRoot returns a fresh empty node, so the walk applies nothing and
		// returns true.
		return getRoot().forAllChildrenRecursive(actionToApply, subject);
	}
	
	/**
	 * Each run has only single instance that holds the structure representing
	 * the user's rules file.
	 * @return The current singleton of this program
	 */
	public static @NotNull RvRuleManager getCurrent()
	{
		if (s_current == null)
			s_current = new RvRuleManager();
		
		return s_current;
	}
	
	public IProperty find(String sProp, IRvPropertyProvider provider)
	{
		// A built-in property hides a custom one with the same name.
		IProperty 
			prop = IProperty.find(sProp, provider);
		
		if (prop == null)
		{
			final RvCustomProperty
				propCustom = RvCustomProperty.find(sProp); 
			
			if (propCustom == null)
			{ Rvlog.logger.debug("Cannot find property from exposed name: " + sProp); 
				return null; }
			
			prop = propCustom;
		}
		
		return prop;
	}
	
	/**
	 * Parse the rules file <b>in preparation for</b> a user query.
	 * @param fileSource The {@linkplain File} the user has picked
	 * @return Whether the parsing was successful
	 */
	public boolean readCustomRules(File fileSource)
	{
		// fileSource must not be null.
		if (!fileSource.exists())
		{ Rvlog.logger.warn("Rules file does not exist: " + fileSource);
			return false; }
		
		final ParserRules 
			parser = ParserRules.parseResource(fileSource);

		// An empty parse with no exception counts as a hard failure. An empty parse that has an
		// exception continues, so its error is reported through the results.
		if (parser == null || (parser.isEmpty() && !parser.hasException()))
		{	Rvlog.logger.error("Major failure compiling rules file: " + fileSource);
			return false; }
		
		// The parser is installed before the results are checked, so even a failed parse replaces
		// the previous rules.
		setParser(parser);

		final ParserResults<IRvPropertyProvider>
			results = parser.getResults();

		if (results == null)
			return false;

		final boolean bOk = results.ok();
			if (!bOk)
				results.errorReport(null);
			else
			{	Rvlog.logger.info("Successfully compiled.");
				
				// Custom attributes are loaded only once per run. Later rule files do not replace
				// the list.
				if (!RvCustomProperty.isInit())
				{
					final List<RvCustomProperty> 
						vAttributes = parser.getAttributes();
					
					RvCustomProperty.setList(vAttributes);
					
					// If loading still leaves the list uninitialised, an empty list is installed
					// and false is returned, even though the rules compiled.
					if (!RvCustomProperty.isInit())
					{
						RvCustomProperty.setList(new ArrayList<RvCustomProperty>());
						return false;
					}
					
				}
				
			}
		
			return bOk;
	}

	/**
	 * Defaults to 1 when no parser is set.
	 */
	public int verbosity()
	{ return m_parser == null ? 1 : m_parser.m_iVerbosity; }
}
// RvRuleManager
