/*
 * Serializable record for one entry of the list that ConflictListManager merges, saves and loads.
 * key matches an entry across lists, enabled marks it as chosen, and label is the text
 * HeadlineDialog shows.
 */
package app.headlines;

import java.io.Serializable;
import java.util.HashSet;

public class ConflictEntry implements Serializable {
    public boolean active = true;
    public String alias = null;
    public boolean archived = false;
    public String category = "";
    /** The file that RssService caches the headlines in. */
    public String feedOptions = "";
    /** The feed's address. */
    public String feedUrl = "";
    public String comment = "";
    public String group = "";
    public boolean draft = false;
    public boolean enabled = true;
    public boolean fixed = false;
    public boolean hidden = false;
    public String key = "";
    public String label = "";
    public boolean locked = false;
    public boolean mark = false;
    public String notes = "";
    public String overrideLink = null;
    public String overrideText = null;
    public int priority = 0;
    public boolean visible = true;
    public String ownerId = "";
    public String ownerName = "";
    public String ownerUrl = "";
    public boolean pinned = false;
    public String prefix = "";
    public boolean shown = true;
    /**
     * A raw set with no element type; because the field is final, the set is filled in place
     * rather than replaced.
     */
    public final HashSet sourceIds = new HashSet();
    public String suffix = "";
    public String tagLine = "";
}
