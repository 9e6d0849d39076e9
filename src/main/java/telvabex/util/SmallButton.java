package telvabex.util;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A compact button for a symbol such as "+" or an arrow.
 */
public class SmallButton extends JButton
{
	public SmallButton(String text)
	{
		super(text);
		setMargin(new Insets(0, 4, 0, 4));
		putClientProperty("JComponent.sizeVariant", "small");
	}
}
