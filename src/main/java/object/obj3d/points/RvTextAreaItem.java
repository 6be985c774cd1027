package object.obj3d.points;


public class RvTextAreaItem extends RvPointBaseItem {
}
