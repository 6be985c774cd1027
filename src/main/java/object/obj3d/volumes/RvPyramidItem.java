package object.obj3d.volumes;


public class RvPyramidItem extends RvMeshItem {
}
