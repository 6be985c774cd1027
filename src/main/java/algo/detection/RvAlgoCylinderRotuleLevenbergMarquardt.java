package algo.detection;

public class RvAlgoCylinderRotuleLevenbergMarquardt {
}
