package object.obj3d.volumes;


public class RvRectangularTorusItem extends RvMeshItem {
}
