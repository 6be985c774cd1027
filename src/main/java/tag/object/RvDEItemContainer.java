package tag.object;

import app.deitem.RvDEItem;

public abstract class RvDEItemContainer extends RvDEItem {
}
