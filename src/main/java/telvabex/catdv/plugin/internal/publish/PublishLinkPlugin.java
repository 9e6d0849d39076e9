/*
 * Registers the publish link plug-in, reporting fixed name, version and vendor text, logging init
 * and shutdown to standard output, and offering the viewer-link and download-link commands.
 */
package telvabex.catdv.plugin.internal.publish;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.ServerContext;

/**
 * Publish Link plug-in.
 */
public class PublishLinkPlugin implements Plugin
{
  @Override
  public String getPluginName()
  {
    return "Publish Link Plugin";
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
    return "Publish Link plug-in. Developed by Example Vendor Ltd. http://www.vendor.example";
  }

  @Override
  public void init(ServerContext context)
  {
    System.out.println("PublishLinkPlugin.init");
  }

  @Override
  public void shutdown()
  {
    System.out.println("PublishLinkPlugin.shutdown");
  }

  @Override
  public Command[] getCommands()
  {
    // Both commands are rebuilt on each call, so they re-read publish.serverUrl, publish.viewerUrl
    // and publish.periods every time.
    return new Command[]
    {
      new PublishLinkCommand(),
      new CreateDownloadLinkCommand()
    };
  }

  @Override
  public String getActivationCode()
  {
    return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
  }

}
