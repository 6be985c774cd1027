/*
 * Wraps a consumer with a caption: accepting a value passes it straight to the wrapped action, and
 * the caption is only stored for callers to read.
 */
package app.appstate;

import java.util.function.Consumer;
import util.RvTranslation;

/** An action with the caption shown while it runs. */
public class ConsumerCaptioned<T> implements Consumer<T>
{
	private final Consumer<? super T> m_action;
	private final RvTranslation m_caption;

	public ConsumerCaptioned(Consumer<? super T> action, RvTranslation caption)
	{
		m_action = action;
		m_caption = caption;
	}

	@Override
	public void accept(T t) { m_action.accept(t); }

	public RvTranslation getCaption() { return m_caption; }
}
