package tag.object;

import app.deitem.RvDEItem;

/** Segmentations made for an item. */
public class RvSegmentationItemHelper {

	/**
	 * The segmentation (not added to the model) of the item's volume grown by inflate: its
	 * inflated volume when it has one, else its box grown by inflate. Null for no item.
	 */
	public static RvSegmentationItem createEmbeddingSegmentationItem(RvDEItem item, double inflate) {
		if (item == null || item.getBoundingBox() == null) return null;
		RvDEItem volume = item.getInflatedVolume(inflate);
		if (volume == null) volume = RvSegmentationItem.boxOf(item, inflate);
		return RvClippingItem.createFrom(volume, RvSegmentationItem.class);
	}
}
