/*
 * Gives a hook for rewriting a message's body and preview text. Model copies them into mutable
 * fields beside the untouched message. The base transform returns the model as is.
 */
package com.garvidor.library.messages;

public abstract class GarvidorMessageTransformation {

    public static class Model {
        public String body;
        public String previewText;
        public final GarvidorMessage originalMessage;

        public Model(final GarvidorMessage originalMessage) {
            this.body = originalMessage.body();
            this.previewText = originalMessage.previewText();
            this.originalMessage = originalMessage;
        }
    }

    public Model transform(final Model model) {
        return model;
    }

}
