package telvabex.catdv.controlpanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A round status light in the given colour, drawn beside the status labels of the control panel.
 */
public class BlobIcon implements Icon
{
	private static final int SIZE = 12;

	private Color color;

	public BlobIcon(Color color)
	{
		this.color = color;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.fillOval(x + 1, y + 1, SIZE - 2, SIZE - 2);
		g2.setColor(color.darker());
		g2.drawOval(x + 1, y + 1, SIZE - 2, SIZE - 2);
		g2.dispose();
	}

	public int getIconWidth()
	{
		return SIZE;
	}

	public int getIconHeight()
	{
		return SIZE;
	}
}
