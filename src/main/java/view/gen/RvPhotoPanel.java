package view.gen;

public class RvPhotoPanel {
}
