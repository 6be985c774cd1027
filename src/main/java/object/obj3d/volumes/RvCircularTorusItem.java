package object.obj3d.volumes;


public class RvCircularTorusItem extends RvMeshItem {
}
