/*
 * Declares the outbound channel from the SDK core to the app and to MessagingService. It covers
 * status broadcasts for the connection, errors and the message lifecycle, plus commands that
 * start, stop or check the service. Callers depend on this interface, and the DI graph binds it to
 * IntentManager.
 */
package app.manager;

import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.GarvidorConnectionError;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;

/**
 * Sends intents to communicate with the SDK.
 * Implemented by IntentManager.
 */
public interface IntentSender {

    void sendConnected();

    void sendAuthenticationError(GarvidorAuthenticationError error);

    void sendConnectionError(GarvidorConnectionError error);

    void sendPushServiceError(PushServicesException error);

    void sendMessageOpened(GarvidorMessage message);

    void openMessage(String uuid);

    void sendStart(String identifier, String password);

    void sendStop();

    /**
     * Returns whether the background check could be started; IntentManager counts a successful
     * bind or a successful service start as success.
     */
    boolean startBackgroundCheck(boolean fromPush);

    void sendDisconnected(GarvidorConnectionError error);

    void sendMessageOpenedConfirmed(GarvidorMessage message);

    void sendConnecting();

    void sendMessageSent(GarvidorMessage message);

    void sendMessageReceived(GarvidorMessage message);
}
