package converter.pano;

public class PanoConverter {

}
