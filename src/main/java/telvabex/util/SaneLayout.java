/*
 * Provides box containers whose layout managers place children in one row or one column, each at
 * its preferred width or height and stretched across the other direction inside a margin, with
 * padding between neighbours. Minimum size equals preferred size, computed from the children's
 * preferred sizes.
 */
package telvabex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;

public class SaneLayout
{
	public static class HBox extends JComponent
	{
		public HBox(int margin, int padding, int alignment)
		{		    
			super.setLayout(new SaneHorizontalLayoutManager(margin, padding, alignment));
		}
		private static final long serialVersionUID = 1L;
	};

	public static class VBox extends JComponent
	{
		public VBox(int margin, int padding)
		{
			super.setLayout(new SaneVerticalLayoutManager(margin, padding));
		}
		private static final long serialVersionUID = 1L;
	}
	
	public static abstract class SaneLayoutManager implements LayoutManager
	{
		public SaneLayoutManager(int margin, int padding)
		{
			this.margin = margin;
			this.padding = padding;
		}
		
		/**
		 * Nothing is recorded on add or remove, since layout reads parent.getComponents() each
		 * time.
		 */
		public void addLayoutComponent(String name, Component comp)
		{
		}

		public void removeLayoutComponent(Component comp)
		{
		}

		public Dimension minimumLayoutSize(Container parent)
		{
			return preferredLayoutSize(parent);
		}

		protected int margin;
		protected int padding;
	}

	public static final int ALIGN_LEFT	= 1;
	public static final int ALIGN_RIGHT	= 3;

	public static class SaneHorizontalLayoutManager extends SaneLayoutManager
	{
		public SaneHorizontalLayoutManager(int margin, int padding, int alignment)
		{
			super(margin, padding);
			this.alignment = alignment;
		}

		public Dimension preferredLayoutSize(Container parent)
		{
			int width = 0;
			int height = 0;							
			for (Component child: parent.getComponents()) {	
				width += child.getPreferredSize().width+padding;
				height = Math.max(height, child.getPreferredSize().height+2*margin);
			}
			// Adds the outer margins and removes the padding counted after the last child: widths
			// 50 and 30 with margin 4 and padding 2 give 52+32+4+2 = 90, that is 4+50+2+30+4.
			width += margin+(margin-padding);
			return new Dimension(width, height);
		}

		public void layoutContainer(Container parent)
		{
			if (alignment==ALIGN_LEFT) {
				int x = margin;
				for (Component child: parent.getComponents()) {	
					int width = child.getPreferredSize().width;
					child.setBounds(x, margin, width, parent.getHeight()-(2*margin));
					x += width+padding;
				}
			}
			else {
				// Starting one padding beyond the margin offsets the padding subtracted per child:
				// in a 200-wide parent with margin 4 and padding 2, a 50-wide first child sits at
				// 146, ending 4 short of the edge.
				int x = parent.getWidth()-margin+padding;
				for (Component child: parent.getComponents()) {	
					int width = child.getPreferredSize().width;
					x -= width+padding;
					child.setBounds(x, margin, width, parent.getHeight()-(2*margin));
				}
			}
		}

		protected int alignment;
	}

	public static class SaneVerticalLayoutManager extends SaneLayoutManager
	{
		public SaneVerticalLayoutManager(int margin, int padding)
		{
			super(margin, padding);
		}

		public Dimension preferredLayoutSize(Container parent)
		{
			int width = 0;
			int height = 0;							
			for (Component child: parent.getComponents()) {
				height += child.getPreferredSize().height+padding;
				width = Math.max(width, child.getPreferredSize().width+2*margin);
			}
			height += margin+(margin-padding);
			return new Dimension(width, height);
		}

		public void layoutContainer(Container parent)
		{
			// Children stack down from the top margin; this direction has no alignment option.
			int y = 0;
			for (Component child: parent.getComponents()) {	
				int height = child.getPreferredSize().height;
				child.setBounds(margin, y+margin, parent.getWidth()-(2*margin), height);
				y += height+padding;
			}
		}
	}
}
