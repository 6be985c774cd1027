/*
 * Installs a drop target on a component and, with the recursive flag, on each descendant present
 * at construction, so that a file list dragged over any of them is accepted as a copy. All these
 * targets share this object's listener and border state. Entering swaps the drag border onto the
 * main component only. Leaving or dropping puts back the saved border, and a drop passes the files
 * to the listener as an array. An error while reading the dropped data is logged, and the drop is
 * reported as failed.
 */
package util.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.border.Border;

import util.logging.Rvlog;

/**
 * Lets files be dropped on a component (and, when recursive, on its children): while files are
 * dragged over it the component shows the drag border, and the dropped files go to the listener.
 */
public class FileDrop
{
	private final Consumer<File[]> m_listener;
	private final Component m_main;
	private final Border m_dragBorder;
	/**
	 * Saved when a drag enters, so that exit or drop can put it back.
	 */
	private Border m_normalBorder;

	public FileDrop(Component c, Border dragBorder, boolean bRecursive, Consumer<File[]> listener)
	{
		m_main = c;
		m_dragBorder = dragBorder;
		m_listener = listener;
		install(c, bRecursive);
	}

	private void install(Component c, boolean bRecursive)
	{
		// The last argument makes the target active at once; each child gets its own target but
		// shares this listener and border.
		new DropTarget(c, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetDragEvent e)
			{
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					e.acceptDrag(DnDConstants.ACTION_COPY);
					showDragBorder(true);
				}
				else
					e.rejectDrag();
			}

			@Override
			public void dragExit(DropTargetEvent e)
			{ showDragBorder(false); }

			@Override
			public void drop(DropTargetDropEvent e)
			{
				showDragBorder(false);
				if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					e.rejectDrop();
					return;
				}
				// The drop must be accepted before its transfer data is read.
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try
				{
					@SuppressWarnings("unchecked")
					final List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					if (m_listener != null)
						m_listener.accept(files.toArray(new File[0]));
					e.dropComplete(true);
				}
				catch (Exception ex)
				{
					Rvlog.logger.error(Rvlog.toString(ex));
					e.dropComplete(false);
				}
			}
		}, true);
		if (bRecursive && c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				install(child, true);
	}

	private void showDragBorder(boolean bDragging)
	{
		if (!(m_main instanceof JComponent) || m_dragBorder == null)
			return;
		final JComponent jc = (JComponent) m_main;
		if (bDragging)
		{
			// A second dragEnter, for instance from a child's target while the drag border is
			// already shown, would otherwise save the drag border itself as the normal one.
			if (jc.getBorder() != m_dragBorder)
				m_normalBorder = jc.getBorder();
			jc.setBorder(m_dragBorder);
		}
		else
			jc.setBorder(m_normalBorder);
	}
}
