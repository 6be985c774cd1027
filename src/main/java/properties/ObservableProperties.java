package properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * The observers of the properties of one provider; each is told of the changes of the property it
 * observes, with a {@link PropertyEvent}.
 */
public class ObservableProperties
{
	private final Map<IProperty, List<Observer>> m_observers = new HashMap<>();

	public synchronized void observeProperty(IProperty prop, Observer observer)
	{
		final List<Observer> list = m_observers.computeIfAbsent(prop, p -> new ArrayList<>());
		if (!list.contains(observer))
			list.add(observer);
	}

	public synchronized void stopObservingParameter(IProperty prop, Observer observer)
	{
		final List<Observer> list = m_observers.get(prop);
		if (list == null)
			return;
		list.remove(observer);
		if (list.isEmpty())
			m_observers.remove(prop);
	}

	/**
	 * Tells the observers of this property, in the order they came.
	 */
	public void dispatchPropertyChange(IProperty prop, Object oldValue)
	{
		final List<Observer> copy;
		synchronized (this)
		{
			final List<Observer> list = m_observers.get(prop);
			if (list == null)
				return;
			copy = new ArrayList<>(list);
		}
		final PropertyEvent event = new PropertyEvent(null, prop, oldValue);
		for (Observer o : copy)
			o.update(null, event);
	}

	public synchronized boolean isObserved(IProperty prop)
	{ return m_observers.containsKey(prop); }
}
