package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * Defines query parameters (or a filter) used when retrieving events.
 *
 */
public class EventQuery implements Serializable {

    /**
     * A bare instance leaves every field at its Java default: 0, null or false, including dateMin
     * and dateMax.
     */
    static final long serialVersionUID = 0;

    public int catalogID;
    public String name;
    public String notes;
    public String metadata;
    public boolean hasClips;
    public int userID;
    public int groupID;
    public long dateMin;
    public long dateMax;
    public String anyText;
}
