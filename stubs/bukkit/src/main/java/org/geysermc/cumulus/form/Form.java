// Stand-in for Cumulus (Bedrock forms): a form as lines to print, answered from the console.
package org.geysermc.cumulus.form;

import java.util.List;

public interface Form {
    List<String> describe();

    /** Runs the valid-result handler for a valid answer; an invalid one is reported and dropped. */
    void answer(String... answers);
}
