package view.threed;

public class RvPanel3D extends view.gen.RvPanel {
}
