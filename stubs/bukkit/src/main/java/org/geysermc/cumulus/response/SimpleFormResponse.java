// Stand-in for Cumulus (Bedrock forms): the button a player pressed.
package org.geysermc.cumulus.response;

public class SimpleFormResponse {
    private final int clickedButtonId;

    public SimpleFormResponse(int clickedButtonId) {
        this.clickedButtonId = clickedButtonId;
    }

    public int clickedButtonId() {
        return clickedButtonId;
    }
}
