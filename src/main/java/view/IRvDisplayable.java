package view;

/**
 * Something that can show itself in a scene: it builds its shape once, then updates that shape
 * in place.
 *
 * @param <T> the class of the shape (a Java3D node)
 */
public interface IRvDisplayable<T> {

	/** the class of the shapes this displayable builds */
	Class<?> getShapeClass();

	T createShape();

	void updateShape(T shape);

	/** true when the shapes this displayable builds are of this class */
	static <T> boolean classCorrect(IRvDisplayable<T> displayable, Class<T> shapeClass) {
		return displayable != null && shapeClass != null && displayable.getShapeClass() != null
				&& shapeClass.isAssignableFrom(displayable.getShapeClass());
	}
}
