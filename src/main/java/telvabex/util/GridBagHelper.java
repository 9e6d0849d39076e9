package telvabex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lays out a container in rows on a GridBagLayout. Each add puts a component into the next cell
 * of the current row with a copy of constraints; addRow fills the rest of the row and ends it;
 * flowLeft starts a left-aligned panel in the rest of the row, which addFlowed fills.
 */
public class GridBagHelper
{
	public GridBagConstraints constraints = new GridBagConstraints();

	private final Container container;
	private int row;
	private int column;
	private JPanel flowPanel;

	public GridBagHelper(Container container)
	{
		this.container = container;
		container.setLayout(new GridBagLayout());
		constraints.insets = new Insets(4, 4, 0, 4);
		constraints.anchor = GridBagConstraints.WEST;
	}

	public void add(String label)
	{
		add(new JLabel(label));
	}

	public void add(Component component)
	{
		add(component, 1, 1);
	}

	public void add(Component component, int width, int height)
	{
		GridBagConstraints gbc = (GridBagConstraints) constraints.clone();
		gbc.gridx = column;
		gbc.gridy = row;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		container.add(component, gbc);
		column += width;
	}

	public void addRow(Component component)
	{
		add(component, GridBagConstraints.REMAINDER, 1);
		nextRow();
	}

	public void nextRow()
	{
		row++;
		column = 0;
	}

	public void nextColumn()
	{
		column++;
	}

	public void flowLeft()
	{
		flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		flowPanel.setOpaque(false);
		add(flowPanel, GridBagConstraints.REMAINDER, 1);
	}

	public void addFlowed(Component component)
	{
		if (flowPanel.getComponentCount() > 0) {
			flowPanel.add(Box.createHorizontalStrut(6));
		}
		flowPanel.add(component);
	}

	/**
	 * An empty cell that takes the spare width of its row.
	 */
	public void addFiller()
	{
		double weightx = constraints.weightx;
		constraints.weightx = 1.0;
		add(Box.createHorizontalGlue());
		constraints.weightx = weightx;
	}

	/**
	 * An empty row that takes the spare height.
	 */
	public void addVerticalFiller()
	{
		double weighty = constraints.weighty;
		constraints.weighty = 1.0;
		addRow(Box.createVerticalGlue());
		constraints.weighty = weighty;
	}
}
