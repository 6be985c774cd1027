package object.obj3d.volumes;


public class RvDishItem extends RvMeshItem {
}
