package algo.gen;

public class RvEigenStructure {
}
