package ui.immediate;

public class ImmediateModeHelper implements AutoCloseable {
	public void close() {}
}
