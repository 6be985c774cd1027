package algo.primitives;

public class RvAlgoCylinder {
}
