package util.model.primitives;

public class RvPrimCylinder extends RvPrimitive {
}
