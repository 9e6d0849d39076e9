/*
 * Registers the consent form plug-in, reporting fixed name, version and vendor text and logging
 * init and shutdown to standard output.
 */
package telvabex.catdv.plugin.internal.consent;

import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.ServerContext;

/**
 * Consent form plugin. Links consent forms to clips.
 */
public class ConsentFormPlugin implements Plugin
{
  @Override
  public String getPluginName()
  {
    return "Consent Form Plugin";
  }

  @Override
  public String getPluginVersion()
  {
    return "0.3";
  }

  @Override
  public String getVendorName()
  {
    return "Example Vendor Ltd.";
  }

  @Override
  public String getVendorDetails()
  {
    return "Consent Form Linking plug-in. Developed by Example Vendor Ltd. http://www.vendor.example";
  }

  @Override
  public void init(ServerContext context)
  {
    System.out.println("ConsentFormPlugin.init");
  }

  @Override
  public void shutdown()
  {
    System.out.println("ConsentFormPlugin.shutdown");
  }

  @Override
  public Command[] getCommands()
  {
    // Only the first step is listed; LinkCommand_Step2 is reached by chaining from it, not from a
    // menu.
    return new Command[]
    {
      new LinkCommand_Step1()
    };
  }

  @Override
  public String getActivationCode()
  {
    // Unlike the other two plug-ins, which return a code string, this one returns null.
    return null;
  }
}
