package object.obj3d.points;

import app.deitem.RvDEItem;

public abstract class RvPointBaseItem extends RvDEItem {
}
