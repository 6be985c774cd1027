package object.obj3d.volumes;


public class RvEllipseItem extends RvCircleItem {
}
