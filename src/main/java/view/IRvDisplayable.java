package view;

/**
 * Something that can show itself in a scene: it builds its shape once, then updates that shape
 * in place.
 *
 * @param <T> the class of the shape (a Java3D node)
 */
public interface IRvDisplayable<T> {

	T createShape();

	void updateShape(T shape);

	/** true when the shapes this displayable builds are of this class (checked on its createShape) */
	static <T> boolean classCorrect(IRvDisplayable<T> displayable, Class<T> shapeClass) {
		if (displayable == null || shapeClass == null)
			return false;
		try {
			return shapeClass.isAssignableFrom(displayable.getClass().getMethod("createShape").getReturnType());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
