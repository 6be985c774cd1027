package app;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;
import util.indexation.BlockType;

/** Helpers between the blocks of index files and the properties they store. */
public final class MslNodeHelper
{
	private MslNodeHelper() {}

	/**
	 * The property of the provider that a block of this type stores: the one of the same name
	 * (case and '_' ignored). A provider without such a property (a single-value one) gets a
	 * string property named after the block.
	 */
	public static IProperty blockToProp(BlockType eBlock, IRvPropertyProvider provider)
	{
		String wanted = normalize(eBlock.name());
		IProperty found = provider.getAllPropertiesStream().filter(p -> normalize(p.toString()).equals(wanted)).findFirst().orElse(null);
		if (found != null) return found;
		return new IProperty() {
			@Override public TypeField getTypeField() { return TypeField.STRING; }
			@Override public String name() { return eBlock.name(); }
			@Override public String toString() { return eBlock.name(); }
		};
	}

	private static String normalize(String s) { return (s == null) ? "" : s.replace("_", "").toLowerCase(); }
}
