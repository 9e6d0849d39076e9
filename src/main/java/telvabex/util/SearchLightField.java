/*
 * Builds text fields that take a search style where the running look and feel or platform provides
 * one, and a plain field otherwise.
 */
package telvabex.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.common.laf.SearchBorder;

public class SearchLightField extends JTextField
{
	public static JTextField createSearchField(int columns)
	{
		return createSearchField(columns, false);
	}

	public static JTextField createSearchField(int columns, boolean forQueries)
	{
		if (CatDVLookAndFeel.isInstalled()) {
			final JTextField field = new JTextField(columns);
			field.setBorder(new SearchBorder());
			
			// Clicking inside the right border area clears the field
			field.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent ev)
				{
					if (ev.getX()>(field.getWidth()-(field.getInsets().right))) {
						field.setText(null);
					}
				}
			});
			return field;
		}

		if (Platform.isMac10_5()) {
			return new JTextField(columns) {
				public void updateUI()
				{
					super.updateUI();
					// Clearing first makes the second put a real change that fires, since updateUI
					// can run when the property is already set.
					putClientProperty("JTextField.variant", null);
					putClientProperty("JTextField.variant", "search");
				}
			};
		}

		return new JTextField(columns);
	}
}
