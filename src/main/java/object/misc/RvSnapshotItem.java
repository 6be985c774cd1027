package object.misc;

import app.deitem.RvDEItem;

public class RvSnapshotItem extends RvDEItem {
}
