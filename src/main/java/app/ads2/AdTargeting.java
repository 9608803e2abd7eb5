/*
 * Read-only view of a targeting level, enabled and testing flags, and a raw keyword set.
 */
package app.ads2;

import java.util.Set;

public interface AdTargeting
{
    int getTargetingLevel();

    boolean isEnabled();

    Set getKeywords();

    boolean isTesting();
}
