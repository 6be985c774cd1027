/*
 * Parses small rule scripts with ParserRules and checks the tree it builds, the errors it reports,
 * and how a condition tests a property provider. The Prop enum and the Thing class give the rules
 * one scriptable string property, KIND. A condition reads KIND through Thing.getValue when it is
 * tested.
 */
package util.components.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

class ParserRulesTest
{
	enum Prop implements IProperty
	{
		/**
		 * The script names the property by its alias KIND, and Thing is tied to it as its provider
		 * class.
		 */
		@IProperty.Scriptable(aliases = "KIND", providerClass = Thing.class)
		KIND;

		@Override public TypeField getTypeField() { return TypeField.STRING; }
	}

	static final class Thing implements IRvPropertyProvider
	{
		final String kind;

		Thing(String kind) { this.kind = kind; }

		@Override public Stream<IProperty> getAllPropertiesStream() { return Stream.of(Prop.values()); }

		@Override public Object getValue(IProperty p) { return p == Prop.KIND ? kind : null; }

		@Override public String contextDependentType() { return "Thing"; }
	}

	/**
	 * PIPES names a list, and the if branch tests membership in it. "tube" therefore matches,
	 * while "valve" falls to the else branch.
	 */
	private static final String RULES = String.join("\n",
		"version 1.0",
		"alias PIPES [pipe, tube]",
		"if prop(KIND) in PIPES",
		"  showInPM(KIND)",
		"else",
		"  showInBubble(KIND)",
		"end");

	@Test
	void conditionsBranchOnTheProvidersProperties()
	{
		// Parsing returns a parser even when the script is wrong, as the later tests show, so
		// results.ok() is what tells success. Its message is shown if the assertion fails.
		final ParserRules parser = ParserRules.parse(RULES);
		assertNotNull(parser);
		assertTrue(parser.getResults().ok(), parser.getResults().getMessage());
		final NodeRule root = parser.getRoot();
		// The if and the else become two sibling RuleCondition children of the root.
		assertEquals(2, root.getNumChildren());
		final RuleCondition ifBranch = (RuleCondition) root.getChild(0), elseBranch = (RuleCondition) root.getChild(1);
		// showInPM maps to OUT_PM and showInBubble maps to OUT_BUBBLE.
		assertEquals(RuleAction.RuleActionType.OUT_PM, ((RuleAction) ifBranch.getChild(0)).getType());
		assertEquals(RuleAction.RuleActionType.OUT_BUBBLE, ((RuleAction) elseBranch.getChild(0)).getType());
		assertTrue(ifBranch.test(new Thing("tube")));
		assertFalse(ifBranch.test(new Thing("valve")));
	}

	@Test
	void missingEndIsAnError()
	{
		// Without "end" the if block stays open, and the results report a failure.
		final ParserRules parser = ParserRules.parse("if prop(KIND) equals \"pipe\"\n  showInPM(KIND)\n");
		assertNotNull(parser);
		assertFalse(parser.getResults().ok());
	}

	@Test
	void anEqualityWithoutItsRightOperandIsAnError()
	{
		// An unquoted pipe after equals is not taken as the right operand.
		final ParserRules parser = ParserRules.parse("if prop(KIND) equals pipe\n  showInPM(KIND)\nend\n");
		assertNotNull(parser);
		assertFalse(parser.getResults().ok());
	}

	@Test
	void wildcardsMatchWholeListsOrParts()
	{
		// Here "*" takes the place of "b". A shorter pattern without a wildcard does not match.
		// containsWild finds "a" followed by "?" as a run inside the longer list.
		assertTrue(ParserRules.equalsWild(java.util.List.of("a", "b", "c"), java.util.List.of("a", "*", "c")));
		assertFalse(ParserRules.equalsWild(java.util.List.of("a", "b"), java.util.List.of("a")));
		assertTrue(ParserRules.containsWild(java.util.List.of("x", "a", "b"), java.util.List.of("a", "?")));
	}
}
