// Stand-in for Cumulus (Bedrock forms): the component values in the order they were added.
package org.geysermc.cumulus.response;

import java.util.Iterator;
import java.util.List;

public class CustomFormResponse {
    private final Iterator<Object> values;

    public CustomFormResponse(List<Object> values) {
        this.values = values.iterator();
    }

    @SuppressWarnings("unchecked")
    public <T> T next() {
        return (T) values.next();
    }
}
