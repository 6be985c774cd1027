package ui.edition;

public abstract class RvEditionGizmo {
}
