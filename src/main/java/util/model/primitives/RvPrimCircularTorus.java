package util.model.primitives;

public class RvPrimCircularTorus extends RvPrimitive {
}
