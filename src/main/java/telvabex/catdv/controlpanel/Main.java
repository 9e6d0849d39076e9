/*
 * Starts the control panel: it redirects console output to a log file, logs startup details,
 * builds the server configuration from the arguments and properties, initialises the database
 * layer, installs the custom look and feel unless stored preferences turn it off, then shows the
 * main frame.
 */
package telvabex.catdv.controlpanel;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.util.TimestampPrintStream;
import telvabex.util.Util;

public class Main
{
    public static void main(String[] args) throws Exception
    {
        File logfile = null;
        try
        {
            // An unset property means a temporary log file, the value none keeps output on the
            // console, and any other value is used as the log file path.
            String f = System.getProperty("catdv.redirect");
            if (f == null)
            {
                logfile = File.createTempFile("CatDVControlPanel", ".log");
            }
            else if (!f.equals("none"))
            {
                logfile = new File(f);
            }
            
            if (logfile != null)
            {
                TimestampPrintStream out = new TimestampPrintStream(new FileOutputStream(logfile), true);
                PrintStream orig = System.out;
                // Both streams go to one timestamping stream with auto-flush; the notice is
                // printed on the saved original stdout so it still reaches the console.
                System.setOut(out);
                System.setErr(out);
                orig.println("Redirected control panel output to " + logfile);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On any failure output stays on the console and the frame receives a null log file.
            logfile = null;
        }

        System.out.println(new Date());
        System.out.println("CatDV Server Control Panel 7.1.3");
        for (int i = 0; i<args.length; i++)
            System.out.println("args[" + i + "] = " + args[i]);
        Util.dumpProperties(System.out);

        // First argument is the install directory, second the database URL; each is optional and
        // becomes null when missing.
        String installDir = args.length > 0 ? args[0] : null;
        String dbUrl = args.length > 1 ? args[1] : null;

        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "CatDV Control Panel");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("catdv.inMemoryTables", "true");

        String propertiesFile = System.getProperty("catdv.properties");

        // Created here so that ProcessUtils can later fetch this instance through
        // ServerConfiguration.getInstance.
        ServerConfiguration serverConfig = ServerConfiguration.createInstance(installDir, propertiesFile, dbUrl);
        
        DbManager.initialise();
        
        boolean catdvLAF = true;
        try
        {
            ServerPreferences prefs = ServerPreferences.getInstance();
            prefs.load();
            // The look and feel is skipped only when the stored extra properties contain exactly
            // this text, spaces included; if loading the preferences throws, it stays enabled.
            if (prefs.otherProperties.indexOf("catdv.laf = false") >= 0)
                catdvLAF = false;
        }
        catch (Exception ex)
        {
        }
        
        if (catdvLAF)
            CatDVLookAndFeel.install();

        ControlFrame frame = new ControlFrame(serverConfig, logfile);
        frame.setLocation(50,50);
        frame.pack();
        Dimension d = frame.getPreferredSize();
        System.out.println(d);
        // Enforces a minimum width: a preferred size of 520 by 400 becomes 600 by 400, while wider
        // sizes are kept.
        if (d.width < 600)
            d.width = 600;
        frame.setSize(d);
        frame.show();
    }
}
