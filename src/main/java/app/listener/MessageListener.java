package app.listener;

import com.garvidor.library.messages.GarvidorMessage;

public interface MessageListener {
    /**
     * Called once per delivered message, with that GarvidorMessage.
     */
    void onMessage(GarvidorMessage message);
}
