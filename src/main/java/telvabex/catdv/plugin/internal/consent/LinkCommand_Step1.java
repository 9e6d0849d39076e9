/*
 * Starts the consent form linking flow from a menu command bound to F2. It declares no dialog
 * arguments, and on execute it hands straight over to LinkCommand_Step2, which shows the pick list
 * of forms.
 */
package telvabex.catdv.plugin.internal.consent;

import javax.swing.KeyStroke;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * @description Links a consent form to one or more clips
 */
public class LinkCommand_Step1 implements Command
{
  public LinkCommand_Step1()
  {
  }

  @Override
  public String getName()
  {
    return "Link to Consent Forms";
  }

  @Override
  public int getMenu()
  {
    return Command.DEFAULT_MENU;
  }

  @Override
  public int getClipMode()
  {
    return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
  }

  @Override
  public String getShortcut()
  {
    // Converts the F2 keystroke into the string form handed to the host as the shortcut.
    return KeyStroke.getKeyStroke("F2").toString();
  }

  @Override
  public CommandArgument[] getArguments()
  {
    // With no arguments declared there are no dialog values for execute to read.
    return null;
  }


  @Override
  public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
  {
    //simulate a click on the Search For Forms button by running step2
    CommandResponse response = new CommandResponse();
    // Step2 is built from the first selected clip only, so at least one clip must be selected;
    // that clip's stored links become the pick list's initial value, while Step2's own execute
    // later writes to every selected clip.
    response.chainedAction = new LinkCommand_Step2(context, params.clips[0]);
    response.resultMode = CommandResponse.RESULT_CHAIN_ACTION;
    return response;
  }
}
