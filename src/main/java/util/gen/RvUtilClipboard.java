package util.gen;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import tuples.Tuple3;

/**
 * The system clipboard. A copied 3-tuple is offered both as itself (within this program) and as
 * its text "x; y; z" (for other programs). Without a screen, a clipboard of the program's own
 * stands in.
 */
public final class RvUtilClipboard
{
	private RvUtilClipboard() {}

	/** A 3-tuple copied within this program. */
	public static final DataFlavor FLAVOR_TUPLE3 = new DataFlavor(Tuple3.class, "3D tuple");

	private static Clipboard s_local;

	private static synchronized Clipboard clipboard()
	{
		if (!GraphicsEnvironment.isHeadless())
		{
			try
			{
				return Toolkit.getDefaultToolkit().getSystemClipboard();
			}
			catch (RuntimeException e)
			{
				// fall back below
			}
		}
		if (s_local == null)
			s_local = new Clipboard("local");
		return s_local;
	}

	private static final class TupleSelection implements Transferable
	{
		private final Tuple3 m_tuple;

		TupleSelection(Tuple3 t) { m_tuple = t; }

		@Override
		public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { FLAVOR_TUPLE3, DataFlavor.stringFlavor }; }

		@Override
		public boolean isDataFlavorSupported(DataFlavor f) { return FLAVOR_TUPLE3.equals(f) || DataFlavor.stringFlavor.equals(f); }

		@Override
		public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException
		{
			if (FLAVOR_TUPLE3.equals(f)) return m_tuple.copy();
			if (DataFlavor.stringFlavor.equals(f)) return RvUtilFrom.toString(m_tuple);
			throw new UnsupportedFlavorException(f);
		}
	}

	public static void setClipboardContents(String s) { clipboard().setContents(new StringSelection(s), null); }

	public static void setClipboardContents(Tuple3 t) { clipboard().setContents(new TupleSelection(t.copy()), null); }

	public static boolean isFlavorAvailable(DataFlavor f)
	{
		try
		{
			return clipboard().isDataFlavorAvailable(f);
		}
		catch (IllegalStateException e)
		{
			return false;
		}
	}

	/** The clipboard contents in flavor f, null when it holds none. */
	public static Object getClipboardContents(DataFlavor f)
	{
		try
		{
			return clipboard().getData(f);
		}
		catch (UnsupportedFlavorException | IOException | IllegalStateException e)
		{
			return null;
		}
	}
}
