package object.misc;

import app.deitem.RvDEItem;

public class RvTrihedronItem extends RvDEItem {
}
