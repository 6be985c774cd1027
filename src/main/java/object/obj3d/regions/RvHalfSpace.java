package object.obj3d.regions;

public class RvHalfSpace {
}
