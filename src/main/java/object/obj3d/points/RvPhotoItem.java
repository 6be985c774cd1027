package object.obj3d.points;


public class RvPhotoItem extends RvPointBaseItem {
}
