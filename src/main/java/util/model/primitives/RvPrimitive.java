package util.model.primitives;

public abstract class RvPrimitive {
}
