package util.model.primitives;

public class RvCylinderJunctionUnit {
}
