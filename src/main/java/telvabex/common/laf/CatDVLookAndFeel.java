package telvabex.common.laf;

import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * The program's own look and feel: the JDK's Nimbus under its own name, so that isInstalled can
 * tell it apart.
 */
public class CatDVLookAndFeel extends NimbusLookAndFeel
{
	public static void install()
	{
		try {
			UIManager.setLookAndFeel(new CatDVLookAndFeel());
		}
		catch (Exception ex) {
			System.out.println("Failed to install look and feel: " + ex);
		}
	}

	public static boolean isInstalled()
	{
		return UIManager.getLookAndFeel() instanceof CatDVLookAndFeel;
	}

	@Override
	public String getName()
	{
		return "CatDV";
	}

	@Override
	public String getID()
	{
		return "CatDV";
	}
}
