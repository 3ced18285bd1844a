package app.listener;

/**
 * Hands every received message on to the listeners added here.
 */
public interface MessageHub {
    void addListener(MessageListener listener);
}
