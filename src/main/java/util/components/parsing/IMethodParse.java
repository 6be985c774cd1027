package util.components.parsing;

/**
 * A method recognised in rules files: its key in the rules syntax and the minimum number of
 * parameters it takes.
 */
public interface IMethodParse
{
	String getKey();

	int getMinParams();
}
