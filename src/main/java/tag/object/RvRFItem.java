package tag.object;

import app.deitem.RvDEItem;

public class RvRFItem extends RvDEItem {
}
