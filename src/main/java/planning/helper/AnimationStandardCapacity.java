package planning.helper;

public class AnimationStandardCapacity {
}
