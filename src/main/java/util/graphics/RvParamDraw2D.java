/*
 * Holds the paint, stroke and composite for filling and for edging an overlay shape, plus its text
 * attributes, each fixed at construction and returned as given by the accessors. RvUtilJava2D
 * hands the six drawing values to drawShape, where a null one keeps the graphics context's own
 * setting, and passes the attributes to drawTextInfo.
 */
package util.graphics;

import java.awt.Composite;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
 * How a 2D overlay shape is drawn: paint, stroke and composite of its filling and of its edge,
 * and the attributes of its text.
 */
public class RvParamDraw2D
{
	private final Paint m_fillPaint, m_hedgePaint;
	private final Stroke m_fillStroke, m_hedgeStroke;
	private final Composite m_fillComposite, m_hedgeComposite;
	/**
	 * Kept as given, not copied; drawTextInfo derives its font from these and takes the text
	 * colour from a FOREGROUND entry that is a Color.
	 */
	private final Hashtable<TextAttribute, Object> m_textAttributes;

	public RvParamDraw2D(Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite,
		Hashtable<TextAttribute, Object> textAttributes)
	{
		m_fillPaint = fillPaint;
		m_hedgePaint = hedgePaint;
		m_fillStroke = fillStroke;
		m_hedgeStroke = hedgeStroke;
		m_fillComposite = fillComposite;
		m_hedgeComposite = hedgeComposite;
		m_textAttributes = textAttributes;
	}

	public Paint fillPaint() { return m_fillPaint; }
	public Paint hedgePaint() { return m_hedgePaint; }
	public Stroke fillStroke() { return m_fillStroke; }
	public Stroke hedgeStroke() { return m_hedgeStroke; }
	public Composite fillComposite() { return m_fillComposite; }
	public Composite hedgeComposite() { return m_hedgeComposite; }
	public Hashtable<TextAttribute, Object> textAttributes() { return m_textAttributes; }
}
