package telvabex.common.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;
import javax.swing.text.JTextComponent;

/**
 * A rounded search-field border. Its right inset holds a clear mark while the field has text;
 * SearchLightField clears the field on a click there.
 */
public class SearchBorder extends AbstractBorder
{
	private static final int RIGHT = 18;

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.set(3, 8, 3, RIGHT);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c.getForeground());
		g2.drawRoundRect(x, y, width - 1, height - 1, height - 1, height - 1);
		if (c instanceof JTextComponent && ((JTextComponent) c).getDocument().getLength() > 0) {
			int cx = x + width - RIGHT / 2 - 2;
			int cy = y + height / 2;
			g2.drawLine(cx - 3, cy - 3, cx + 3, cy + 3);
			g2.drawLine(cx - 3, cy + 3, cx + 3, cy - 3);
		}
		g2.dispose();
	}
}
