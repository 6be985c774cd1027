package properties;

/**
 * A property whose value a provider lets set.
 */
public interface ISettable<P extends IRvPropertyProvider, V> extends IProperty.IGettable<P, V>
{
	/**
	 * @param bInformWorld whether observers are told of the change
	 * @return whether the value was accepted
	 */
	boolean setValue(P provider, V value, boolean bInformWorld);
}
