package ui.edition;

public interface IRvEditable {
}
