package telvabex.catdv.plugin.internal.consent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * @description Links a consent form to one or more clips
 */
public class LinkCommand_Step2 implements Command
{
  private class ConsentFormField
  {
    public String title;
    public int userField;
    public ConsentFormField(String title, int userField)
    {
      this.title = title;
      this.userField = userField;
    }
  }

  private int consentFormName_userField;
  private int consentFormLinks_userField;
  private int consentFormHtml_userField;
  private boolean linkToSidecar;
  private ConsentFormField[] consentFormFields = getConsentFormFields();
  private Clip[] consentForms;
  private String initialValue;
  private HashMap<String, Clip> clipLookup;

  public LinkCommand_Step2(ClientContext context, Clip selectedClip) throws Exception
  {
    consentForms = getConsentForms(context);
    initialValue = selectedClip.getUser(consentFormLinks_userField - 1);

    String linkType = System.getProperty("consent.linktosidecar");
    this.linkToSidecar = (linkType != null && linkType.equals("true"));
  }

  @Override
  public String getName()
  {
    return "Search for Forms";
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
    return null;
  }

  @Override
  public CommandArgument[] getArguments()
  {
    clipLookup = new HashMap<String, Clip>();
    List<String> refs = new ArrayList<String>();
    for (int i=0; i<consentForms.length; i++)
    {
      String ref = consentForms[i].getName();
      if (ref.endsWith(".xml") || ref.endsWith(".XML"))
      {
        ref = ref.substring(0, ref.length() - 4);
      }
      refs.add(ref);
      clipLookup.put(ref, consentForms[i]);
    }
    Collections.sort(refs);
    CommandArgument[] args =
    {
      new CommandArgument("Please select the required consent forms from the list by entering the start of a person's name", CommandArgument.TYPE_LABEL),
      new CommandArgument("Multiple Pick List", CommandArgument.TYPE_MULTILIST, refs.toArray(new String[refs.size()]))
    };
    //preselect the links already stored on the selected clip
    args[1].initialValue = initialValue;
    return args;
  }


  @Override
  public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
  {
    //the pick list argument of the dialog box gets passed back to
    //the execute() method as args[1]
    String formReferences = params.arguments[1];
    String[] refs = formReferences != null ? formReferences.split("\n") : new String[0];

    //build up a list of the consent forms
    List<Clip> linkedForms = new ArrayList<Clip>();
    for (int i=0; i<refs.length; i++)
    {
      Clip linkedForm = clipLookup.get(refs[i]);
      if (linkedForm != null)
      {
        linkedForms.add(linkedForm);
      }
    }

    // this command returns updated Clip objects to the client
    CommandResponse response = new CommandResponse();
    response.resultMode = context.isWebClient() ? CommandResponse.RESULT_SAVE_CHANGES : CommandResponse.RESULT_UPDATE_CLIPS;
    response.clips = params.clips;

    // write the consent form reference refs directly into the user field
    for (int i=0; i<params.clips.length; i++)
    {
      response.clips[i].setUser(consentFormLinks_userField-1, formReferences);

      // also write out a formatted block of html so the fields of the clip are
      // easier to read in the client browser
      response.clips[i].setUser(consentFormHtml_userField-1, formatAsHtml(linkedForms));
    }
    return response;
  }

  private Clip[] getConsentForms(ClientContext context) throws Exception
  {
    //return a list of all Clips that have the Consent Form metadata set
    return context.performQuery("andNot((clip.userFields[U" + consentFormName_userField + "])isBlank())");
  }

  private ConsentFormField[] getConsentFormFields()
  {
    //eg U50
    this.consentFormLinks_userField = Integer.parseInt(System.getProperty("consent.linkField", "U50").substring(1));
    this.consentFormHtml_userField = Integer.parseInt(System.getProperty("consent.htmlField", "U51").substring(1));
    this.consentFormName_userField = Integer.parseInt(System.getProperty("consent.nameField", "U53").substring(1));

    List<ConsentFormField> consentFormFields = new ArrayList<ConsentFormField>();

    //eg "Patient Name:U53,DOB:U54,Phone:U56,Zip:U58,Date:U59"
    String fieldSpec = System.getProperty("consent.displayFields", "Patient Name:U53,DOB:U54,Phone:U56,Zip:U58,Date:U59");
    String[] fields = fieldSpec.split(",");
    for (String field : fields)
    {
      String[] parts = field.split(":");
      String title = parts[0];
      int userFieldIndex = Integer.parseInt(parts[1].substring(1));
      consentFormFields.add(new ConsentFormField(title, userFieldIndex));
    }
    return consentFormFields.toArray(new ConsentFormField[consentFormFields.size()]);
  }


  private String formatAsHtml(List<Clip> linkedForms)
  {
    // write out a formatted block of html so the fields of the clip are
    // easier to read in the client browser
    StringBuilder sb = new StringBuilder();
    if (linkedForms.size() > 0)
    {
      sb.append("<style>\n");
      sb.append("table.links { background: #999999; border-spacing: 1px;}\n");
      sb.append("table.links th { background: #333333; }\n");
      sb.append("table.links td { background: #222222; padding: 4px; }\n");
      sb.append("table.links td a { color: #0097FF; }\n");
      sb.append("</style>\n");

      sb.append("<table class=\"links\">\n");
      //add the column headings
      sb.append("<tr>");
      for (ConsentFormField field : consentFormFields)
      {
        sb.append("<th>").append(escapeHtml(field.title)).append("</th>");
      }
      sb.append("</tr>\n");

      for (Clip linkedForm : linkedForms)
      {
        sb.append("<tr>");
        for (int i = 0; i < consentFormFields.length; i++)
        {
          ConsentFormField field = consentFormFields[i];
          sb.append("<td>");
          if (i == 0)
          {
            sb.append("<a href=\"").append(escapeHtml(buildUrl(linkedForm))).append("\">");
          }
          sb.append(escapeHtml(linkedForm.getUser(field.userField - 1)));
          if (i == 0)
          {
            sb.append("</a>");
          }
          sb.append("</td>");
        }
        sb.append("</tr>\n");
      }
      sb.append("</table>\n");
    }
    return sb.toString();
  }

  private static String escapeHtml(String s)
  {
    if (s == null) return null;
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  private String buildUrl(Clip linkedForm)
  {
    // make a link either to the sidecar for the media or via a catdv:// link
    if (linkToSidecar)
    {
      // replace(".jpg", ".xml") is quick and dirty way of extracting sidecar from any media
      return "file:///" + linkedForm.getMediaPath().replace(".jpg", ".xml").replace(".png", ".xml").replace('\\', '/');
    }
    return "catdv://clip/" + linkedForm.getClipID();
  }
}
