/*
 * Asks the client to upload files and passes the store directory to a chained step that runs after
 * the upload. That step moves each uploaded regular file into the store unless a file of that name
 * is already there. It then sets the media path of every selected clip whose file name matches a
 * moved file, and reports how many files were stored and which were skipped.
 */
package telvabex.catdv.plugin.internal.serverfiles;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.plugin.ChainedAction;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * @description Uploads files from the client to the server's file store (-Dserverfiles.dir).
 * The command asks the client to upload into a fresh upload directory; the chained step then
 * moves the uploaded files into the file store and points each selected clip whose file was
 * uploaded at its copy on the server.
 */
public class UploadFileCommand implements Command
{
  @Override
  public String getName()
  {
    return "Upload Files to Server";
  }

  @Override
  public int getMenu()
  {
    return Command.MENU_SERVER;
  }

  @Override
  public int getClipMode()
  {
    return Command.CLIPMODE_IN_MEMORY_ANY;
  }

  @Override
  public String getShortcut()
  {
    return null;
  }

  @Override
  public CommandArgument[] getArguments()
  {
    return null;
  }

  @Override
  public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
  {
    CommandResponse response = new CommandResponse();
    // The store is checked before any upload is requested, so nothing is uploaded when it is
    // unusable.
    File storeDir = getStoreDir();
    if (storeDir == null)
    {
      response.resultMode = CommandResponse.RESULT_ERROR;
      response.message = "serverfiles.dir is not set to a directory on the server";
      return response;
    }
    response.resultMode = CommandResponse.RESULT_UPLOAD_FILES;
    // The checked directory travels inside the chained action, so the second step does not read
    // the property again.
    response.chainedAction = new StoreUploadedFiles(storeDir);
    return response;
  }

  private static File getStoreDir()
  {
    String dir = System.getProperty("serverfiles.dir");
    // Null when the property is unset or names something that is not an existing directory, such
    // as a plain file.
    return (dir != null && new File(dir).isDirectory()) ? new File(dir) : null;
  }

  private static class StoreUploadedFiles extends ChainedAction
  {
    private File storeDir;

    public StoreUploadedFiles(File storeDir)
    {
      super("Store Uploaded Files");
      this.storeDir = storeDir;
    }

    @Override
    public int getClipMode()
    {
      return Command.CLIPMODE_IN_MEMORY_ANY;
    }

    @Override
    public CommandArgument[] getArguments()
    {
      return null;
    }

    @Override
    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
    {
      CommandResponse response = new CommandResponse();
      // listFiles gives null when uploadDir is not a readable directory; that case and an empty
      // upload both produce the warning.
      File[] uploaded = params.uploadDir != null ? params.uploadDir.listFiles() : null;
      if (uploaded == null || uploaded.length == 0)
      {
        response.resultMode = CommandResponse.RESULT_WARNING;
        response.message = "No files were uploaded";
        return response;
      }

      // an existing file of the same name in the store is left alone
      Map<String, File> stored = new HashMap<String, File>();
      StringBuilder skipped = new StringBuilder();
      for (File file : uploaded)
      {
        File target = new File(storeDir, file.getName());
        // Subdirectories and other entries that are not regular files are passed over without
        // being listed as skipped.
        if (!file.isFile())
        {
          continue;
        }
        if (target.exists())
        {
          skipped.append("\n").append(file.getName());
          continue;
        }
        // Files.move without options throws if the target exists at this moment, and the exception
        // ends the command.
        Files.move(file.toPath(), target.toPath());
        stored.put(file.getName(), target);
      }

      int updated = 0;
      for (int i = 0; params.clips != null && i < params.clips.length; i++)
      {
        Clip clip = params.clips[i];
        // Matching is by bare file name: a clip at /media/a/clip.mov takes the stored clip.mov.
        // Clips whose file was skipped keep their path, and two clips with the same name both
        // point at the one stored file.
        File target = clip.getFile() != null ? stored.get(new File(clip.getFile()).getName()) : null;
        if (target != null)
        {
          clip.setMediaPath(target.getPath());
          updated++;
        }
      }

      // For example: "2 file(s) stored in /srv/files\nAlready on the server, not
      // replaced:\nx.mov".
      response.message = stored.size() + " file(s) stored in " + storeDir
        + (skipped.length() > 0 ? "\nAlready on the server, not replaced:" + skipped : "");
      // Clips are returned only if at least one changed; otherwise resultMode stays at whatever
      // the CommandResponse constructor set.
      if (updated > 0)
      {
        response.resultMode = context.isWebClient() ? CommandResponse.RESULT_SAVE_CHANGES : CommandResponse.RESULT_UPDATE_CLIPS;
        response.clips = params.clips;
      }
      return response;
    }
  }
}
