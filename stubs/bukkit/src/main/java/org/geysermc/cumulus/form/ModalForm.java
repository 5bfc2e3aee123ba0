// Stand-in for Cumulus (Bedrock forms): a question with two buttons, answered 0 or 1.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.ModalFormResponse;

public final class ModalForm implements Form {
    private final Builder builder;

    private ModalForm(Builder builder) {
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
        lines.add("  0) " + builder.button1);
        lines.add("  1) " + builder.button2);
        return lines;
    }

    @Override
    public void answer(String... answers) {
        if (answers.length == 0 || !(answers[0].equals("0") || answers[0].equals("1"))) {
            // An invalid answer only prints a line, because this stub has no closed or invalid
            // result handlers, which Cumulus builders offer.
            System.out.println("Invalid form answer; form closed");
            return;
        }
        if (builder.handler != null) builder.handler.accept(new ModalFormResponse(Integer.parseInt(answers[0])));
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private String button1 = "";
        private String button2 = "";
        private Consumer<ModalFormResponse> handler;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button1(String text) {
            this.button1 = text;
            return this;
        }

        public Builder button2(String text) {
            this.button2 = text;
            return this;
        }

        public Builder validResultHandler(Consumer<ModalFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public ModalForm build() {
            return new ModalForm(this);
        }
    }
}
