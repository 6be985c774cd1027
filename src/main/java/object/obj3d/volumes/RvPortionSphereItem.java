package object.obj3d.volumes;


public class RvPortionSphereItem extends RvMeshItem {
}
