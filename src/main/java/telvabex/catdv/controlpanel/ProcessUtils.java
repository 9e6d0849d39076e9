/*
 * Runs external commands and uses them to start and stop the server and Tomcat and to copy web
 * application archives into Tomcat's webapps folder. Plain commands go through exec, which can
 * wait for the exit status and show stderr on failure; commands that need administrator rights on
 * Mac OS go through authExec and one cached Authorization object. Starting and stopping pick a
 * per-platform mechanism (Windows service commands, a launch-control command on Mac OS, a launch
 * script elsewhere), with a termination file as the other stop signal. exec and authExec report
 * failures in a MessageBox dialog and return false instead of throwing.
 */
package telvabex.catdv.controlpanel;

import glguerin.authkit.Authorization;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Task;
import telvabex.util.Util;

public class ProcessUtils
{
    /** Max time to wait for server to start up */
    private static final int MAX_SERVER_START_TIME = 30 * 1000;    

    /**
     * Archive names looked up in the install folder and in webapps; the web client archive is
     * always handled before this one.
     */
    public static final String CATDV_WEB2 = "catdv.war";

    public static final String CATDV_WEB_CLIENT = "catdv2.war";
    
    public static boolean exec(String[] cmd, boolean waitFor, Component parent)
    {
        // The command line is built only for error messages, while each argument is logged, so it
        // is filled in even if exec then throws.
        StringBuffer cmdline = new StringBuffer();
        try
        {
            for (int i = 0; i<cmd.length; i++)
            {
                System.out.println("exec[" + i + "]: " + cmd[i]);
                cmdline.append(cmd[i]).append(" ");
            }
            Process p = Runtime.getRuntime().exec(cmd);
            // Without waiting, true only means the process was launched; its exit status is never
            // checked.
            if (!waitFor)
                return true;
            
            // Collect stderr for the error message
            final BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            final StringBuffer stderrOutput = new StringBuffer();
            Thread readStdErrThread = new Thread(new Runnable() {
                public void run()
                {
                    String line;
                    try
                    {
                        while ((line = stderr.readLine()) != null)
                        {
                            stderrOutput.append(line).append('\n');
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            readStdErrThread.start();
            
            int res = p.waitFor();
            // Joining after exit ensures stderrOutput holds all error text before it goes into the
            // message.
            readStdErrThread.join();
            System.out.println("result = " + res);
            // Exit status 0 is success; any other value shows the command line, the status and the
            // collected stderr.
            if (res == 0)
                return true;

            MessageBox.showError(parent, "Error", "Command '" + cmdline.toString() + "' failed.\nStatus: " + res 
                + "\n" + stderrOutput);
            return false;
        }
        catch (Throwable ex)
        {
            System.out.println(ex);
            // Throwable is caught, so launch errors also come back as false with a dialog; an
            // empty message falls back to the exception's toString.
            String msg = ex.getMessage();
            if (msg == null || msg.length() == 0)
                msg = ex.toString();
            MessageBox.showError(parent, "Error", "Command '" + cmdline.toString() + "' failed: " + msg);
            return false;
        }
    }

    /**
     * Created on first use by authExec and reused for each later privileged command.
     */
    private static Authorization authorization = null;

    public static boolean authExec(String[] cmd, Component parent)
    {
        try
        {
            System.out.println("TMPDIR = " + System.getenv("TMPDIR") + " java.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
            // The folder named by TMPDIR is created when it is missing before the privileged call
            // is made.
            File f = new File(System.getenv("TMPDIR"));
            if (!f.exists())
                System.out.println("Temp dir doesn't exist, creating " + f.mkdirs());

            if (authorization == null)
            {
                // Load the Mac OS X authorization implementation by name
                authorization = (Authorization)Class.forName("glguerin.authkit.imp.macosx.MacOSXAuthorization").newInstance();
            }

            for (int i=0; i<cmd.length; i++)
                System.out.println("auth[" + i + "]: " + cmd[i]);

            authorization.execPrivileged(cmd);
            // The result does not depend on the command's own outcome: after this fixed 3-second
            // pause true is returned whenever nothing threw.
            Thread.sleep(3000); // allow auth to complete
            System.out.println("auth ok");
            return true;
        }
        catch (Throwable ex)
        {
            System.out.println("auth failed");
            ex.printStackTrace();
            String msg = ex.getMessage();
            if (msg == null || msg.length() == 0)
                msg = ex.toString();
            // A message containing this code gets an added hint to relaunch from /Applications.
            if (msg.indexOf("-60008") >= 0)
                msg += "\nPlease quit the control panel and relaunch it from /Applications";
            MessageBox.showError(parent, "Error", "Execution failed: " + msg);
            return false;
        }
    }

    /**
     * Task that stops and then starts the server in sequence, forwarding each step's messages to
     * the task's progress display.
     */
    private static class WaitForServerRestartTask extends Task
    {
        private Component parent;

        public WaitForServerRestartTask(Component parent)
        {
            super("Restarting CatDV Server", "Waiting for CatDV Server to restart...", true);
            this.parent = parent;
        }
        
        public String perform() throws Exception
        {
            // Stop messages are shown at progress 90 and start messages at 45, whatever status
            // code the listener is given.
            ProcessUtils.stopCatDVServer(parent, new ProgressListener() {
                public void updateProgress(int statusCode, String progressMessage)
                {
                    WaitForServerRestartTask.this.updateProgress(90, progressMessage);
                }
            });
            ProcessUtils.startCatDVServer(parent, new ProgressListener() {
                public void updateProgress(int statusCode, String progressMessage)
                {
                    WaitForServerRestartTask.this.updateProgress(45, progressMessage);
                }
            });
            return "Restarted";
        }

        /**
         * Empty override, so calls to showMessage display nothing.
         */
        protected void showMessage(Frame parent, String message)
        {
        }
    }

    /**
     * Shut down the server then start it again in a background task.
     */
    public static void restartCatDVServer(Frame parent)
    {
        WaitForServerRestartTask waitForServerRestartTask = new WaitForServerRestartTask(parent);
        waitForServerRestartTask.performInThread(parent);
    }
    
    /**
     * Start the server
     * @param statusListener for the GUI, to display a message
     * @return true if start was initiated
     */
    public static boolean startCatDVServer(Component parent, ProgressListener statusListener)
    {
        try
        {
            ServerConfiguration serverConfig = ServerConfiguration.getInstance();
            // The starting flag is set first and cleared only when the start command fails.
            StatusMonitor.getInstance().setServerIsStarting(true); 

            if (statusListener != null)
                statusListener.updateProgress("Stopping...");

            // The status before the stop request is kept so that a change in it shows the server
            // reacted.
            String origStatus = serverConfig.readStatusMessage();
            File f = serverConfig.getTerminationFile();
            // createNewFile returns false when the file already exists, so the exists check counts
            // an existing termination file as success; on Mac OS a file that could not be created
            // is touched with administrator rights instead.
            boolean success = f.createNewFile() || f.exists();
            if (!success && Platform.isMacOS())
            {
                success = ProcessUtils.authExec(new String[] { "/usr/bin/touch", f.getPath()}, parent);
            }
            // Fixed 6-second pause to give a running server time to notice the termination file.
            Thread.sleep(6000);

            // Wait for server to respond to stop request
            String status = serverConfig.readStatusMessage();
            // If the status is unchanged nothing more is waited for; otherwise it is polled every
            // 2 seconds while it starts with "Shutting down", for at most 60 seconds, about 30
            // polls.
            if (!Util.equals(origStatus, status))
            {
                long waitUntil = System.currentTimeMillis() + 60000; // 1 minute timeout
                while (status != null && status.startsWith("Shutting down") && System.currentTimeMillis() < waitUntil)
                {
                    // wait for server to acknowledge shutdown signal before trying to start
                    Thread.sleep(2000);
                    status = serverConfig.readStatusMessage();
                }
            }

            if (statusListener != null)
                statusListener.updateProgress("Starting...");

            boolean ok;
            // Windows starts the service without waiting for net to finish, Mac OS loads the
            // launch-control job with administrator rights, and other platforms run the launch
            // script without waiting.
            if (Platform.isWindows())
            {
                ok = exec(new String[] {"net", "start", "CatDV Server"}, false, parent);
            }
            else if (Platform.isMacOS())
            {
                ok = authExec(new String[] {serverConfig.getLaunchCtl(), "load"}, parent);
            }
            else
            {
                ok = exec(new String[] {serverConfig.getLaunchServer()}, false, parent);
            }
            if (ok)
            {
                if (statusListener != null)
                    statusListener.updateProgress(ProgressListener.SUCCESS, "Starting");
                StatusMonitor.getInstance().setServerIsStarting(true);
            }
            else
            {
                if (statusListener != null)
                    statusListener.updateProgress(ProgressListener.ERROR, status);
                StatusMonitor.getInstance().setServerIsStarting(false);
            }
            return ok;
        }
        catch (Exception ex)
        {
            // Exceptions, including interruption of the sleeps, go to a dialog when a parent
            // exists, otherwise to the listener; false is returned either way.
            ex.printStackTrace();
            if (parent != null)
                MessageBox.reportError(parent, "Failed to start server", ex);
            else if (statusListener != null)
                statusListener.updateProgress(ProgressListener.ERROR, "Failed to start server: " + ex.getMessage());
            return false;
        }
    }

    public static void stopCatDVServer(Component parent, ProgressListener statusListener)
    {
        try
        {
            // Tries the platform's service mechanism first and creates the termination file when
            // that fails or the platform has none; only failing to create that file counts as an
            // error.
            ServerConfiguration serverConfig = ServerConfiguration.getInstance();

            if (statusListener != null)
                statusListener.updateProgress("Stopping...");
            
            boolean success = false;
            
            if (Platform.isMacOS())
            { 
                success = ProcessUtils.authExec(new String[] {serverConfig.getLaunchCtl(), "unload"}, parent);
            }
            else if (Platform.isWindows())
            {
                // waitFor is false, so success here means net was launched, and the termination
                // file is then not created.
                success = ProcessUtils.exec(new String[] {"net","stop","CatDV Server"}, false, parent);
            }
            
            if (!success)
            {
                File f = serverConfig.getTerminationFile();
                success = f.createNewFile() || f.exists();
                if (!success)
                    MessageBox.showMessage(parent, "Error", "Failed to create " + f);
            }
            
            if (success)
            {
                if (statusListener != null)
                    statusListener.updateProgress("Stopped");
            }
            else
            {
                if (statusListener != null)
                    statusListener.updateProgress("Error");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            MessageBox.showMessage(parent, "Error", "Failed to stop server: " + ex);
        }
    }

    public static void startTomcat(Frame parent, ProgressListener statusListener)
    {
        // With no Tomcat path nothing happens. On Windows the named service is started and the
        // call waits for net; elsewhere bin/startup.sh is launched without waiting, and a missing
        // bin folder or script gives an error message.
        String path = ServerConfiguration.getInstance().getTomcatInstallPath();
        if (path == null)
            return;
        
        if (Platform.isWindows())
        {
            if (statusListener != null)
                statusListener.updateProgress(ProgressListener.SUCCESS, "Starting...");

            ProcessUtils.exec(new String[] {"net","start",ServerConfiguration.getInstance().getTomcatServiceName()}, true, parent);
        }
        else
        {
            File f = new File(path, "bin");
            if (f.isDirectory())
            {
                if (Platform.isWindows())
                {
                    f = new File(f, "startup.bat");
                }
                else
                {
                    f = new File(f, "startup.sh");
                }
                if (f.exists())
                {       
                    if (statusListener != null)
                        statusListener.updateProgress(ProgressListener.SUCCESS, "Starting...");

                    if (Platform.isMacOS())
                    {
                    }
                    
                    ProcessUtils.exec(new String[] {f.getPath()}, false, parent);
                    return;
                }
            }

            MessageBox.showMessage(parent, "Error", "Unable to locate Tomcat startup script");
        }
    }

    public static void stopTomcat(Frame parent, ProgressListener statusListener)
    {
        // Mirrors startTomcat with the service stop command or bin/shutdown.sh.
        String path = ServerConfiguration.getInstance().getTomcatInstallPath();
        if (path == null)
            return;
        
        if (Platform.isWindows())
        {
            if (statusListener != null)
                statusListener.updateProgress(ProgressListener.SUCCESS, "Stopping...");

            ProcessUtils.exec(new String[] {"net","stop",ServerConfiguration.getInstance().getTomcatServiceName()}, true, parent);
            return;
        }

        File f = new File(path, "bin");
        if (f.isDirectory())
        {
            if (Platform.isWindows())
            {
                f = new File(f, "shutdown.bat");
            }
            else
            {
                f = new File(f, "shutdown.sh");
            }
            if (f.exists())
            {       
                if (statusListener != null)
                    statusListener.updateProgress(ProgressListener.SUCCESS, "Stopping...");

                if (Platform.isMacOS())
                {
                }
                
                ProcessUtils.exec(new String[] {f.getPath()}, false, parent);
                return;
            }
        }

        MessageBox.showMessage(parent, "Error", "Unable to locate Tomcat shutdown script");
    }
    
    /**
     * Copy web apps from the install folder to the Tomcat webapps folder - includes catdv.war and catdv2.war.
     * @param parent main frame
     * @param setupForm config pane whose status is refreshed afterwards, or null
     * @param callback passed to the setup form's status update
     */
    public static void installOrUpdateWebApps(Frame parent, SetupForm_WebServer setupForm, SetupForm.Callback callback)
    {
        ServerConfiguration serverConfig = ServerConfiguration.getInstance();
        String tomcatPath = serverConfig.getTomcatInstallPath();
        // A missing Tomcat path is reported only when a setup form is given; other callers return
        // silently.
        if (tomcatPath == null)
        {
            if (setupForm != null)
                MessageBox.showMessage(parent, "Update Web Client", "Error: Tomcat install path is not set");
            return;
        }
        File tomcatDir = new File(tomcatPath);
        File webappsDir = new File(tomcatDir, "webapps");
        // Likewise a missing webapps folder ends silently unless a setup form is given.
        if (setupForm == null && !webappsDir.isDirectory())
            return;

        boolean writable = webappsDir.canWrite();
        // An unwritable folder is an error except on Mac OS, where installWebApp switches to
        // privileged commands.
        if (!writable && !Platform.isMacOS())
        {
            MessageBox.showMessage(parent, "Update Web Client", "Error: can't modify '" + webappsDir + "'");
            if (setupForm != null)
                setupForm.updateStatus(callback);
            return;
        }
        
        boolean isUpdate;
        File installDir = new File(serverConfig.getInstallPath());
        // Either archive already present makes this an update, which always asks for confirmation
        // and warns when an installed copy is newer than the source; a fresh install asks only
        // when no setup form is given.
        if (isInstalled(CATDV_WEB_CLIENT, webappsDir) || isInstalled(CATDV_WEB2, webappsDir))
        {
            isUpdate = true;
            
            if (isNewer(CATDV_WEB_CLIENT, installDir, webappsDir) || isNewer(CATDV_WEB2, installDir, webappsDir))
            {
                if (!MessageBox.askYesNo(parent, "Warning: Installed Version Newer", 
                    "Warning: Installed CatDV Web Applications are newer than source!\n" +
                    "Are you sure you want to reinstall them?"))
                {
                    return;
                }
            }
            else if (!MessageBox.askYesNo(parent, "Update CatDV Web Applications", 
                "Do you want to update the CatDV Web Applications in the Tomcat webapps folder?"))
            {
                return;
            }
        }
        else
        {
            isUpdate = false;

            if (setupForm == null && !MessageBox.askYesNo(parent, "Install CatDV Web Applications", 
                "Do you want to install the CatDV Web Applications in the Tomcat webapps folder?"))
            {
                return;
            }
        }

        // The second archive is copied only if the first succeeded, so a failure can leave just
        // the first one replaced.
        boolean success = installWebApp(CATDV_WEB_CLIENT, installDir, webappsDir, writable, parent);

        if (success)
            success = installWebApp(CATDV_WEB2, installDir, webappsDir, writable, parent);

        if (success)
        {
            MessageBox.showMessage(parent, (isUpdate ? "Update" : "Install") + " CatDV Web Application", 
                "Successfully " + (isUpdate ? "updated" : "installed") + " CatDV Web Applications");
        }
        else
        {
            MessageBox.showMessage(parent, "Fail", "Failed to copy 'war' files to Tomcat webapps directory!");
        }
        
        // The setup form's status is refreshed after both success and failure.
        if (setupForm != null)
        {
            setupForm.updateStatus(callback);
        }
    }

    private static boolean isInstalled(String webApp, File webappsDir)
    {
        return new File(webappsDir, webApp).exists();
    }
    
    private static boolean isNewer(String webApp, File installDir, File webappsDir)
    {
        File srcWebApp = new File(installDir, webApp);
        File installedWebApp = new File(webappsDir, webApp);
        // True only when the installed copy exists and was modified later than the source;
        // lastModified is 0 for a missing source, so any installed copy then counts as newer.
        return installedWebApp.exists() && installedWebApp.lastModified() > srcWebApp.lastModified();
    }
    
    /**
     * Copies one archive into webapps and moves the folder unpacked from the earlier archive
     * aside: for x.war the unpacked folder is x and it is moved to xold, after any leftover xold
     * is removed.
     */
    private static boolean installWebApp(String webApp, File installDir, File webappsDir, boolean writable, Frame parent)
    {
        boolean success = true;

        File srcWar = new File(installDir, webApp);
        File destWar = new File(webappsDir, webApp);
        File deployedDir = new File(webappsDir, webApp.replace(".war", ""));
        File oldDeployedDir = new File(webappsDir, webApp.replace(".war", "old"));
        boolean shouldRedeploy = destWar.exists();

        // Unwritable folder: rm, cp and mv run with administrator rights, and because cp -p keeps
        // the modification time, equal times on source and copy confirm the copy.
        if (!webappsDir.canWrite())
        {
            if (oldDeployedDir.exists())
            {
                success = success && ProcessUtils.authExec(new String[] {
                    "/bin/rm", "-fr", oldDeployedDir.getPath()}, parent);
            }
            success = success && ProcessUtils.authExec(new String[] {
                    "/bin/cp", "-p", srcWar.getPath(), destWar.getPath()}, parent);

            // Ensure copy has worked
            success = success && destWar.lastModified() == srcWar.lastModified();
            System.out.println("dest=" + destWar.lastModified() + " src=" + srcWar.lastModified() + " success=" + success); 
            
            // The unpacked folder is moved only when an archive was already in place; the move's
            // result is logged but does not change success.
            if (shouldRedeploy && deployedDir.exists())
            {
                boolean mvOk = ProcessUtils.authExec(new String[] {
                        "/bin/mv", deployedDir.getPath(), oldDeployedDir.getPath()}, parent);
                System.out.println("Rename " + deployedDir + " to " + oldDeployedDir + ": " + mvOk);
            }
        }
        else
        {
            if (oldDeployedDir.exists())
            {
                recursiveDelete(oldDeployedDir);
            }
            // The old archive is deleted first with its result ignored; Util.copyFile alone
            // decides success.
            destWar.delete();
            success = Util.copyFile(srcWar, destWar);
            if (shouldRedeploy && deployedDir.exists())
            {
                // Here the rename is tried only after a successful copy, and its result is again
                // only logged.
                boolean renamedOk = success && deployedDir.renameTo(oldDeployedDir);
                System.out.println("Rename " + deployedDir + " to " + oldDeployedDir + ": " + renamedOk);
            }
        }
        return success;
    }

    /**
     * Deletes depth-first because File.delete cannot remove a non-empty folder; a null from
     * listFiles goes straight to the delete attempt, and failed deletes are ignored.
     */
    private static void recursiveDelete(File dir)
    {
        if (dir == null || !dir.exists())
            return;
        
        System.out.println("delete " + dir);
        File[] contents = dir.isDirectory() ? dir.listFiles() : null;
        if (contents != null)
        {
            for (int i = 0; i < contents.length; i++)
            {
                recursiveDelete(contents[i]);
            }
        }
        dir.delete();
    }
}
