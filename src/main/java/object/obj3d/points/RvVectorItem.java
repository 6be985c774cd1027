package object.obj3d.points;


public class RvVectorItem extends RvPointBaseItem {
}
