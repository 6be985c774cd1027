package app;

import util.indexation.BlockType;
import properties.IRvPropertyProvider;
import java.util.Objects;
import util.indexation.ProviderMslPayload;

public final class MslNodeHelper
{

	// util/indexation/ProviderMslPayload.java:254: m_property = MslNodeHelper.blockToProp(Objects.requireNonNull(eBlock), m_provider); (+1)
	public static Object blockToProp(BlockType a0, IRvPropertyProvider a1) { return null; }
}
