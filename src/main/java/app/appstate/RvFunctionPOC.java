package app.appstate;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import java.util.ArrayList;
import java.util.List;
import object.obj3d.volumes.RvMeshItem;
import rv3D.Nullable;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * Trial functions on meshes: an item turned into one mesh textured from the station images,
 * and the items of a group merged into one mesh. The new mesh goes next to what it was made from.
 */
public final class RvFunctionPOC
{
	/** Precision of the texture, in metres per pixel, and its largest side. */
	public static final double TEXTURE_PRECISION = 0.005;
	public static final int TEXTURE_MAX_SIZE = 4096;

	private RvFunctionPOC() {}

	/** A mesh of the item's shape, textured from the station images, in the item's group. */
	public static @Nullable RvDEItem createTexturedMesh(RvDEItem item)
	{
		List<RvDEItem> items = new ArrayList<>(List.of(item));
		RvPrimIndexedMesh mesh = RvMeshItem.createFusionMesh(items, true, true, TEXTURE_PRECISION, TEXTURE_MAX_SIZE, false, false, true);
		return addMesh(mesh, item.getRelatedProject(), item.getGroup());
	}

	/** One mesh merging the meshes of the items of the group (and of its groups), in the group. */
	public static @Nullable RvDEItem createFusionMesh(RvDEItemGroup group, boolean bOneSingleGroup)
	{
		List<RvDEItem> items = new ArrayList<>();
		group.forAllItemsRecursive(items::add);
		RvPrimIndexedMesh mesh = RvMeshItem.createFusionMesh(items, false, false, TEXTURE_PRECISION, TEXTURE_MAX_SIZE, false, true, bOneSingleGroup);
		return addMesh(mesh, group.getRelatedProject(), group);
	}

	private static @Nullable RvDEItem addMesh(@Nullable RvPrimIndexedMesh mesh, @Nullable RvProject project, @Nullable RvDEItemGroup group)
	{
		if (mesh == null || project == null || group == null) {
			Rvlog.logger.error("no mesh could be made");
			return null;
		}
		RvDEItem meshItem = mesh.createDEItem(RvAppState.getCurrent(), project, true, false);
		if (meshItem != null) meshItem.introduceToDE(group, null);
		return meshItem;
	}
}
