package ui.edition;

public class RvEditionEvent {
}
