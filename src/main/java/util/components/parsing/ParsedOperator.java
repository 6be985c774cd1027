package util.components.parsing;

import rv3D.NotNull;

/**
 * The binary operators recognized in {@linkplain ParserRules rules files}
 *
 */
@NotNull 
public enum 
ParsedOperator 
{	
	UNDEFINED, AND, OR, EQUALS, CONTAINS, IN;
	
	/**
	 * Matching is on the constant name, ignoring case. Null or an unknown key gives UNDEFINED,
	 * never null.
	 */
	public static @NotNull ParsedOperator find(@NotNull String sKey)
	{
		if (sKey != null)
		{
			sKey = sKey.toUpperCase();
			for (final ParsedOperator e : values())
			{
				if (e.name().equals(sKey))
					return e;
			}
		}
		
		return UNDEFINED;
	}
}
// ParsedOperator
