package object.obj3d.volumes;


public class RvGenericBoxItem extends RvMeshItem {
}
