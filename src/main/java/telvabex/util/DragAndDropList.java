/*
 * Builds a JList on a DefaultListModel. With reorder set, one mouse listener records the pressed
 * row and, while the mouse drags, moves that row to whichever row is under the pointer.
 */
package telvabex.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * A list whose rows can be dragged to a new place when reorder is set.
 */
public class DragAndDropList<E> extends JList<E>
{
	private int dragIndex = -1;

	public DragAndDropList(final DefaultListModel<E> model, boolean reorder)
	{
		super(model);
		if (reorder) {
			MouseAdapter dragger = new MouseAdapter() {
				public void mousePressed(MouseEvent ev)
				{
					dragIndex = locationToIndex(ev.getPoint());
				}

				public void mouseDragged(MouseEvent ev)
				{
					int to = locationToIndex(ev.getPoint());
					// locationToIndex gives -1 only for an empty list; updating dragIndex after
					// each move lets the row follow the pointer step by step.
					if (dragIndex >= 0 && to >= 0 && to != dragIndex) {
						model.add(to, model.remove(dragIndex));
						dragIndex = to;
						setSelectedIndex(to);
					}
				}
			};
			addMouseListener(dragger);
			addMouseMotionListener(dragger);
		}
	}
}
