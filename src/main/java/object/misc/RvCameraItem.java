package object.misc;

import app.deitem.RvDEItem;

public class RvCameraItem extends RvDEItem {
}
