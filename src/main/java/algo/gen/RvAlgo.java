package algo.gen;

public class RvAlgo {
}
