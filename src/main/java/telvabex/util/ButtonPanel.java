package telvabex.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A row of buttons at the right; addSeparator draws a line above them.
 */
public class ButtonPanel extends JPanel
{
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));

	public ButtonPanel()
	{
		super(new BorderLayout());
		super.add(buttons, BorderLayout.CENTER);
	}

	public JButton add(JButton button)
	{
		buttons.add(button);
		return button;
	}

	public void addSeparator()
	{
		super.add(new JSeparator(), BorderLayout.NORTH);
	}
}
