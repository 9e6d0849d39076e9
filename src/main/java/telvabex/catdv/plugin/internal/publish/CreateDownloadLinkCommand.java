/*
 * Produces a time-limited download URL for the media of one selected clip. The constructor fixes
 * the media URL prefix and the list of expiry periods, and getArguments offers those periods as a
 * list. execute turns the chosen period into an expiry date, encrypts "mediaID:expiryMillis:1"
 * with the private key from the server.keypair property, and appends the base-36 result to the
 * prefix. Instead of changing clips, it chains to an inner command whose dialog shows the URL and
 * its expiry.
 */
package telvabex.catdv.plugin.internal.publish;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Creates a temporary download URL for the media of the selected clip.
 */
public class CreateDownloadLinkCommand implements Command
{
  /**
   * Holds publish.serverUrl with "/media/" appended; the encrypted token is added directly after
   * it.
   */
  private String mediaApiUrl;
  /**
   * Shared by all instances; SimpleDateFormat is not thread-safe, so formatDate locks on it.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  /**
   * Each entry must be "<number> <unit>" separated by one space, because execute splits on a
   * single space and parses the first part as an int.
   */
  private String[] periods = new String[]
   {
    "3 hours",
    "8 hours",
    "1 day",
    "3 days",
    "1 week",
    "2 weeks",
    "1 month",
    "3 months"
  };

  public CreateDownloadLinkCommand()
  {
    this.mediaApiUrl = System.getProperty("publish.serverUrl", "http://localhost:8080") + "/media/";

    String periodList = System.getProperty("publish.periods");
    if (periodList != null)
    {
      // Splits on commas and trims the whitespace around them, e.g. "1 hour , 2 days" gives "1
      // hour" and "2 days".
      periods = periodList.trim().split("\\s*,\\s*");
    }
  }

  @Override
  public String getName()
  {
    return "Create Download URL";
  }

  @Override
  public int getMenu()
  {
    return Command.DEFAULT_MENU;
  }

  @Override
  public int getClipMode()
  {
    return Command.CLIPMODE_ON_SERVER_SINGLE;
  }

  @Override
  public String getShortcut()
  {
    return null;
  }

  @Override
  public CommandArgument[] getArguments()
  {
    CommandArgument[] args =
    {
      new CommandArgument("How long should the link be active?", CommandArgument.TYPE_LIST, periods)
    };

    //default to the first period
    args[0].initialValue = periods[0];

    return args;
  }

  @Override
  public CommandResponse execute(ClientContext context, CommandParameters params)
    throws Exception
  {
    Clip clip = params.clips[0];
    
    int mediaID = clip.getSourceMediaID();

    // With no chosen value the first period is used; e.g. "3 days" splits into "3" and "days", so
    // n is 3.
    String[] period = params.arguments[0] != null ? params.arguments[0].split(" ") : periods[0].split(" ");
    int n = Integer.parseInt(period[0].trim());
    String units = period[1];
    Calendar cal = Calendar.getInstance();
    // Adds n of the unit to the current time; "3 days" maps to DAY_OF_YEAR and moves the date
    // three days ahead, rolling into later months or years as needed.
    cal.add(getDataField(units), n);
    Date expiryDate = cal.getTime();

    // pack the required variables into a colon-separated string
    String linkInfo = Integer.toString(mediaID) + ":" + Long.toString(expiryDate.getTime()) + ":1";

    // Expects three base-36 numbers, modulus:public exponent:private exponent, as RSAKeyPair
    // parses them; encrypt throws "String too long" if linkInfo reaches the modulus's byte length.
    String packedKeyPair = System.getProperty("server.keypair");
    if (packedKeyPair == null)
    {
      throw new Exception("server.keypair entry not configured");
    }

    // tear the server's key pair apart
    Encryption.RSAKeyPair serverKeypair = new Encryption.RSAKeyPair(packedKeyPair);

    // use the server's private key to encrypt the raw string into a number
    String encryptedLink = Encryption.encrypt(linkInfo, serverKeypair.privateKey);

    // generate the temporary download URL
    String url = mediaApiUrl + encryptedLink + "?download=true";
    
    CommandResponse response = new CommandResponse();
    // Chaining shows the inner command's dialog instead of saving any clip changes.
    response.resultMode = CommandResponse.RESULT_CHAIN_ACTION;
    response.chainedAction = new DisplayMessage_DummyChainedCommand(url, expiryDate);
    return response;
  }
  
  private static String formatDate(Date date)
  {
    synchronized (DATE_FORMAT)
    {
      return DATE_FORMAT.format(date);
    }
  }

  /**
   * Maps a unit word to a Calendar field by prefix, so singular and plural both match ("hour" and
   * "hours"); any other word, including "year", falls through to YEAR.
   */
  private int getDataField(String units)
  {
    if (units.startsWith("hour"))
    {
      return Calendar.HOUR;
    }
    if (units.startsWith("day"))
    {
      return Calendar.DAY_OF_YEAR;
    }
    if (units.startsWith("week"))
    {
      return Calendar.WEEK_OF_YEAR;
    }
    if (units.startsWith("month"))
    {
      return Calendar.MONTH;
    }
    return Calendar.YEAR;
  }

  /**
   * Display-only command: its arguments carry the URL and expiry into a dialog, and its execute
   * does nothing.
   */
  private class DisplayMessage_DummyChainedCommand implements Command
  {
    private String temporaryUrl;
    private Date expiryDate;

    public DisplayMessage_DummyChainedCommand(String url, Date expiryDate)
    {
      this.temporaryUrl = url;
      this.expiryDate = expiryDate;
    }

    @Override
    public String getName()
    {
      return "Temporary Link";
    }

    @Override
    public int getMenu()
    {
      return Command.DEFAULT_MENU;
    }

    @Override
    public int getClipMode()
    {
      return Command.CLIPMODE_ON_SERVER_SINGLE;
    }

    @Override
    public String getShortcut()
    {
      return null;
    }

    @Override
    public CommandArgument[] getArguments()
    {
      CommandArgument[] args =
      {
        new CommandArgument("This link expires " + formatDate(expiryDate), CommandArgument.TYPE_LABEL),
        new CommandArgument("URL", CommandArgument.TYPE_MULTILINE),
        new CommandArgument(null, CommandArgument.TYPE_SUBMIT, new String[] { "OK" })
      };
      // Prefills the multiline box so the user can copy the URL from it.
      args[1].initialValue = this.temporaryUrl;
      return args;
    }

    @Override
    public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
    {
      //nothing to do!
      return new CommandResponse();
    }
  }
}
