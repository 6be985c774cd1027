package util;

// SKELETON
public interface IFileChooser
{
	public enum SelectMode {}
	public static class FileSelectionResult {}
}
