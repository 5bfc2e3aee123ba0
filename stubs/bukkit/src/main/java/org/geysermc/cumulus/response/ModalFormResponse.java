// Stand-in for Cumulus (Bedrock forms): which of the two buttons a player pressed.
package org.geysermc.cumulus.response;

public class ModalFormResponse {
    private final int clickedButtonId;

    public ModalFormResponse(int clickedButtonId) {
        this.clickedButtonId = clickedButtonId;
    }

    public int clickedButtonId() {
        return clickedButtonId;
    }
}
