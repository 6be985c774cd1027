package planning.helper;

public class DrivingSpecialCapacity {
}
