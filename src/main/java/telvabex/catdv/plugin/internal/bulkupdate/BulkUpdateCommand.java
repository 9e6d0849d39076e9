/*
 * Adds a multi-clip command that writes typed text into configured user fields of every selected
 * clip. The constructor parses the bulkupdate.fields system property into title and index pairs.
 * getArguments turns each pair into a text box placed after a leading label. execute reads the
 * entered values back by the same position and copies each non-blank one onto all clips. The two
 * methods stay aligned only because both walk the same list in the same order.
 */
package telvabex.catdv.plugin.internal.bulkupdate;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * @description Sets user fields of the selected clips
 */
public class BulkUpdateCommand implements Command
{
  /**
   * Pairs the title shown in the dialog with the zero-based user-field index it writes to.
   */
  private class BulkUpdateField
  {
    public String name;
    public int userFieldIndex;

    public BulkUpdateField(String title, int userFieldIndex)
    {
      this.name = title;
      this.userFieldIndex = userFieldIndex;
    }
  }

  /**
   * Built once in the constructor, and order matters: entry f here is argument f+1 in execute.
   */
  private List<BulkUpdateField> bulkUpdateFields = new ArrayList<BulkUpdateField>();

  public BulkUpdateCommand()
  {
    //eg "User Field 1:U1,User Field 2:U2,User Field 6:U6,User Field 13:U13"
    String fieldSpec = System.getProperty("bulkupdate.fields", "User Field 1:U1,User Field 2:U2");
    // Each comma-separated entry must be "title:Unumber"; an entry without a colon makes parts[1]
    // throw, and a non-numeric suffix makes parseInt throw, so construction fails.
    String[] fields = fieldSpec.split(",");
    for (String field : fields)
    {
      String[] parts = field.split(":");
      String title = parts[0];
      // Drops the leading letter and converts the one-based number to zero-based, e.g. "U13" gives
      // 13 - 1 = 12.
      int userFieldIndex = Integer.parseInt(parts[1].substring(1)) - 1;
      this.bulkUpdateFields.add(new BulkUpdateField(title, userFieldIndex));
    }
  }

  @Override
  public String getName()
  {
    return "Update Selected Clips";
  }

  @Override
  public int getMenu()
  {
    return Command.MENU_WEBCLIENT;
  }

  @Override
  public int getClipMode()
  {
    return Command.CLIPMODE_IN_MEMORY_MULTIPLE;
  }

  @Override
  public String getShortcut()
  {
    return null;
  }

  @Override
  public CommandArgument[] getArguments()
  {
    List<CommandArgument> arguments = new ArrayList<CommandArgument>();
    // Argument 0 is only this label, which shifts each field's value to index f+1 in execute.
    arguments.add(new CommandArgument("Enter values to apply to all selected clips. Blank values are ignored", CommandArgument.TYPE_LABEL));
    for (BulkUpdateField field : bulkUpdateFields)
    {
      arguments.add(new CommandArgument(field.name, CommandArgument.TYPE_TEXT));
    }
    return arguments.toArray(new CommandArgument[arguments.size()]);
  }

  @Override
  public CommandResponse execute(ClientContext context, CommandParameters params)
    throws Exception
  {
    // updates the Clip objects and returns those
    CommandResponse response = new CommandResponse();
    // Web clients get the changes saved, while other clients get the updated clip objects back.
    response.resultMode = context.isWebClient() ? CommandResponse.RESULT_SAVE_CHANGES : CommandResponse.RESULT_UPDATE_CLIPS;
    response.clips = params.clips;

    //update each clip in turn with the supplied values
    for (int i=0; i<params.clips.length; i++)
    {
      for (int f=0; f<bulkUpdateFields.size(); f++)
      {
        BulkUpdateField field = bulkUpdateFields.get(f);
        String value = params.arguments[f+1];
        // first argument is the label of the dialog. With an empty
        // argument we don't make any change to the clip
        if (value != null && value.length() > 0)
        {
          // The same value goes to this field on every selected clip, replacing whatever it held.
          response.clips[i].setUser(field.userFieldIndex, value);
        }
      }
    }
    return response;
  }
}
