/*
 * Registers the bulk update plug-in with the host. It reports fixed name, version and vendor text,
 * logs its init and shutdown calls to standard output, and exposes one command, the clip field
 * updater.
 */
package telvabex.catdv.plugin.internal.bulkupdate;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.ServerContext;

/**
 * @description BulkUpdate plug-in. Provides command Update Selected Clips.
 */
public class BulkUpdatePlugin implements Plugin
{
  @Override
  public String getPluginName()
  {
    return "Bulk Update Plugin";
  }

  @Override
  public String getPluginVersion()
  {
    return "0.1";
  }

  @Override
  public String getVendorName()
  {
    return "Example Vendor Ltd.";
  }

  @Override
  public String getVendorDetails()
  {
    return "Bulk Update plug-in. Developed by Example Vendor Ltd. http://www.vendor.example";
  }

  @Override
  public void init(ServerContext context)
  {
    System.out.println("BulkUpdatePlugin.init");
  }

  @Override
  public void shutdown()
  {
    System.out.println("BulkUpdatePlugin.shutdown");
  }

  @Override
  public Command[] getCommands()
  {
    // A new command is built on every call, so its constructor re-reads the bulkupdate.fields
    // property each time.
    return new Command[]
    {
      new BulkUpdateCommand()
    };
  }

  @Override
  public String getActivationCode()
  {
    return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
  }
}
