package tag.object;

import app.deitem.RvDEItem;

public class RvSegmentationItem extends RvDEItem {
}
