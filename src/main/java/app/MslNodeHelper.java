package app;

import app.de.RvDEBase;

import java.util.List;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;
import util.indexation.BlockType;

/** Helpers between the blocks of index files and the properties they store. */
public final class MslNodeHelper
{
	private MslNodeHelper() {}

	/**
	 * The property of the provider that a block of this type stores: among the provider's own
	 * properties, then the base ones every element answers (NAME, VERSION_SOFT, DATE_MOD...), the
	 * one of the same name (case and '_' ignored), else the first whose name begins the block's or
	 * begins with it (VERSION_SOFTWARE: VERSION_SOFT, VERSION: VERSIONDATE). A provider without
	 * such a property (a single-value one) gets a string property named after the block.
	 */
	public static IProperty blockToProp(BlockType eBlock, IRvPropertyProvider provider)
	{
		String wanted = normalize(eBlock.name());
		List<IProperty> props = Stream.concat(provider.getAllPropertiesStream(), Stream.of(RvDEBase.BaseProperty.values())).toList();
		IProperty found = props.stream().filter(p -> normalize(p.toString()).equals(wanted)).findFirst()
				.orElse(props.stream().filter(p -> wanted.startsWith(normalize(p.toString())) || normalize(p.toString()).startsWith(wanted)).findFirst().orElse(null));
		if (found != null) return found;
		return new IProperty() {
			@Override public TypeField getTypeField() { return TypeField.STRING; }
			@Override public String name() { return eBlock.name(); }
			@Override public String toString() { return eBlock.name(); }
		};
	}

	private static String normalize(String s) { return (s == null) ? "" : s.replace("_", "").toLowerCase(); }
}
