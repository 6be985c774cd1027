package util.components.treeTable;

import java.util.Arrays;

/**
 * An object that gives the values of its table columns by name. A column field is written
 * "method" or "method#argument".
 */
public interface IRvTableDisplayable
{
	Object invoke(String name, String... params);

	/**
	 * The first entry names the method, the others are its arguments.
	 */
	default Object invoke(String[] command)
	{
		if (command == null || command.length == 0)
			return null;
		return invoke(command[0], Arrays.copyOfRange(command, 1, command.length));
	}
}
