// Stand-in for Cumulus (Bedrock forms): a list of buttons; the answer is a button number from 0.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;

public final class SimpleForm implements Form {
    private final Builder builder;

    private SimpleForm(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add(builder.title);
        for (String line : builder.content.split("\n")) lines.add(line);
        for (int i = 0; i < builder.buttons.size(); i++) {
            lines.add("  " + i + ") " + builder.buttons.get(i).replace("\n", " | "));
        }
        return lines;
    }

    @Override
    public void answer(String... answers) {
        int id;
        try {
            id = Integer.parseInt(answers[0]);
        } catch (RuntimeException e) {
            id = -1;
        }
        if (id < 0 || id >= builder.buttons.size()) {
            // An invalid answer only prints a line, because this stub has no closed or invalid
            // result handlers, which Cumulus builders offer.
            System.out.println("Invalid form answer; form closed");
            return;
        }
        if (builder.handler != null) builder.handler.accept(new SimpleFormResponse(id));
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}
