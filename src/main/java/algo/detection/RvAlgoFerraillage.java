package algo.detection;

public class RvAlgoFerraillage {
}
