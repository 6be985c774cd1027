package object.obj3d.volumes;

public class RvPartition {
}
