package app.deitem;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import object.misc.RvCameraItem;
import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.points.RvVectorItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;
import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;
import tag.object.RvClippingItem;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import util.RvSystemDef;
import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Creates items from their class id: for manual creation, from the binary records of the project
 * files (the class id comes first, then the item's own data) and from the records of the
 * project database and of the text descriptions (where the class is named).
 */
public class RvDEItemLegacyManager {

	/** Format versions up to this one write the items in their old layout. */
	public static final VersionNumber versionNumber_HandleLegacyItems = RvSystemDef.getVersionNumber("v1.1");

	private static final Map<Integer, Class<? extends RvDEItem>> s_classes = new LinkedHashMap<>();
	static {
		s_classes.put(RvPovItem.classId, RvPovItem.class);
		s_classes.put(RvCameraItem.classId, RvCameraItem.class);
		s_classes.put(RvSnapshotItem.classId, RvSnapshotItem.class);
		s_classes.put(RvTrihedronItem.classId, RvTrihedronItem.class);
		s_classes.put(RvLineItem.classId, RvLineItem.class);
		s_classes.put(RvPointItem.classId, RvPointItem.class);
		s_classes.put(RvAnnotation3DItem.classId, RvAnnotation3DItem.class);
		s_classes.put(RvTextAreaItem.classId, RvTextAreaItem.class);
		s_classes.put(RvPhotoItem.classId, RvPhotoItem.class);
		s_classes.put(RvVectorItem.classId, RvVectorItem.class);
		s_classes.put(RvCircleItem.classId, RvCircleItem.class);
		s_classes.put(RvEllipseItem.classId, RvEllipseItem.class);
		s_classes.put(RvGenericBoxItem.classId, RvGenericBoxItem.class);
		s_classes.put(RvDishItem.classId, RvDishItem.class);
		s_classes.put(RvPortionSphereItem.classId, RvPortionSphereItem.class);
		s_classes.put(RvPyramidItem.classId, RvPyramidItem.class);
		s_classes.put(RvRectangularTorusItem.classId, RvRectangularTorusItem.class);
		s_classes.put(RvSphereItem.classId, RvSphereItem.class);
		s_classes.put(RvCircularTorusItem.classId, RvCircularTorusItem.class);
		s_classes.put(RvGenericConeItem.classId, RvGenericConeItem.class);
		s_classes.put(RvMeshItem.classId, RvMeshItem.class);
		s_classes.put(RvGenericExtrudedPolygonItem.classId, RvGenericExtrudedPolygonItem.class);
		s_classes.put(RvGenericTubeItem.classId, RvGenericTubeItem.class);
		s_classes.put(RvRFItem.classId, RvRFItem.class);
		s_classes.put(RvSegmentationItem.classId, RvSegmentationItem.class);
		s_classes.put(RvClippingItem.classId, RvClippingItem.class);
		s_classes.put(RvGenericCylinderItem.classId, RvGenericCylinderItem.class);
		s_classes.put(RvPlatineAncrageItem.classId, RvPlatineAncrageItem.class);
		s_classes.put(RvHoleItem.classId, RvHoleItem.class);
		s_classes.put(RvSleeveItem.classId, RvSleeveItem.class);
	}

	/** The item class of this class id, or null when the id is unknown. */
	public static Class<? extends RvDEItem> getItemClass(int classId) {
		return s_classes.get(classId);
	}

	/** Whether the item can be written in a file of this format version. */
	public static boolean isItemSupported(RvDEItem item, VersionNumber versionNumber) {
		return item != null && s_classes.containsKey(item.classId());
	}

	/** Writes the class id that starts an item record; false when the id cannot be written. */
	public static boolean writeBinaryClassId(DataOutputStream dataOut, int classId, VersionNumber versionNumber) {
		if (!s_classes.containsKey(classId)) {
			return false;
		}
		try {
			dataOut.writeInt(classId);
			return true;
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Creates a new, empty item of this class in the project, as the (app state, project)
	 * constructor of the class does, or its default constructor followed by setProject.
	 */
	public static <T extends RvDEItem> T createItem(Class<T> itemClass, RvAppState appState, RvProject project) {
		try {
			try {
				Constructor<T> ctor = itemClass.getConstructor(RvAppState.class, RvProject.class);
				return ctor.newInstance(appState, project);
			} catch (NoSuchMethodException e) {
				T item = itemClass.getDeclaredConstructor().newInstance();
				item.setProject(appState, project);
				return item;
			}
		} catch (ReflectiveOperationException e) {
			Rvlog.logger.error("Unable to create an item of class " + itemClass.getName() + ": " + Rvlog.toString(e));
			return null;
		}
	}

	/** Creates an item for manual creation, with the creation parameters of its class if any. */
	public static RvDEItem createItem(Class<? extends RvDEItem> itemClass, String itemClassParams, RvAppState appState, RvProject project) {
		if (itemClass == null) {
			return null;
		}
		RvDEItem item = createItem(itemClass, appState, project);
		if (item != null && !RvUtil.isNullOrEmpty(itemClassParams)) {
			item.setParameters_DUM(itemClassParams);
		}
		return item;
	}

	/**
	 * Reads one item record: its class id, then the item's generic and specific data. Returns
	 * null when the class id is unknown (the rest of the record cannot be skipped then).
	 */
	public static RvDEItem createItemInstanceBinary_rv3d(DataInputStream dis, RvProject project, String versionId, String format, boolean bAllowTexture) throws IOException {
		int classId = dis.readInt();
		Class<? extends RvDEItem> itemClass = getItemClass(classId);
		if (itemClass == null) {
			Rvlog.logger.error("Unknown item class id " + classId);
			return null;
		}
		RvDEItem item = createItem(itemClass, RvAppState.getCurrent(), project);
		if (item == null) {
			return null;
		}
		item.readBinary(dis, versionId, format, false, bAllowTexture);
		return item;
	}

	/** Creates an item from a record of the project database, whose class is named by CLASSNAME. */
	public static RvDEItem createSingleItemInstanceFromRecord(RvConfigurationManager record, RvProject project) {
		RvDEItem item = createItemOfClass((String) record.getConfigurationItem("CLASSNAME"), project);
		if (item == null) {
			return null;
		}
		RvSiteStructure siteStructure = project != null ? project.getSiteStructure() : null;
		if (!item.instantiateFromDBRecord(record, siteStructure)) {
			return null;
		}
		item.calculateInnerFields();
		item.setFullyCreated(true);
		return item;
	}

	/**
	 * Creates an item from its text description: a "CLASSID:: id" or "CLASSNAME:: name" line, the
	 * other lines being the item's specific description.
	 */
	public static RvDEItem createSingleItemInstanceFromString(List<String> lines, RvProject project) {
		if (RvUtil.isNullOrEmpty(lines)) {
			return null;
		}
		RvDEItem item = null;
		List<String> description = new ArrayList<>();
		for (String line : lines) {
			String[] keyVal = line.split("::", 2);
			String tag = keyVal[0].trim();
			if (keyVal.length == 2 && RvDEItem.ASCII_TAG_ITEM_CLASSID.equals(tag)) {
				Class<? extends RvDEItem> itemClass = getItemClass(Integer.parseInt(keyVal[1].trim()));
				item = itemClass != null ? createItem(itemClass, RvAppState.getCurrent(), project) : null;
			} else if (keyVal.length == 2 && RvDEItem.ASCII_TAG_ITEM_CLASSNAME.equals(tag)) {
				item = createItemOfClass(keyVal[1].trim(), project);
			} else {
				description.add(line);
			}
		}
		if (item == null) {
			return null;
		}
		RvSiteStructure siteStructure = project != null ? project.getSiteStructure() : null;
		item.instantiateSpecificFieldsWithThisDescription(String.join("\n", description), siteStructure);
		item.calculateInnerFields();
		item.setFullyCreated(true);
		return item;
	}

	private static RvDEItem createItemOfClass(String className, RvProject project) {
		if (RvUtil.isNullOrEmpty(className)) {
			return null;
		}
		for (Class<? extends RvDEItem> itemClass : s_classes.values()) {
			if (itemClass.getName().equals(className)) {
				return createItem(itemClass, RvAppState.getCurrent(), project);
			}
		}
		Rvlog.logger.error("Unknown item class " + className);
		return null;
	}
}
