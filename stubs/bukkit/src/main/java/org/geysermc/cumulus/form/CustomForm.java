// Stand-in for Cumulus (Bedrock forms): toggles, answered with one true/false per toggle.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomForm implements Form {
    private final Builder builder;

    private CustomForm(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add(builder.title);
        for (int i = 0; i < builder.labels.size(); i++) {
            lines.add("  [" + (builder.defaults.get(i) ? "x" : " ") + "] " + builder.labels.get(i));
        }
        return lines;
    }

    @Override
    public void answer(String... answers) {
        List<Object> values = new ArrayList<>();
        for (String answer : answers) {
            if (!answer.equals("true") && !answer.equals("false")) break;
            values.add(Boolean.parseBoolean(answer));
        }
        if (values.size() != builder.labels.size()) {
            // An invalid answer only prints a line, because this stub has no closed or invalid
            // result handlers, which Cumulus builders offer.
            System.out.println("Invalid form answer; form closed");
            return;
        }
        if (builder.handler != null) builder.handler.accept(new CustomFormResponse(values));
    }

    public static final class Builder {
        private String title = "";
        private final List<String> labels = new ArrayList<>();
        private final List<Boolean> defaults = new ArrayList<>();
        private Consumer<CustomFormResponse> handler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder toggle(String text, boolean defaultValue) {
            labels.add(text);
            defaults.add(defaultValue);
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(this);
        }
    }
}
