package app.xmpp;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * Contains necessary methods to initialize Smack extensions and providers off the main thread.
 */
@Singleton
public class ExtensionInitializer {

    @Inject
    public ExtensionInitializer() {}

    /**
     * Returns at once. The registration runs later on an io worker, so the providers may not be
     * registered yet when this method returns.
     */
    public void initExtensions() {
        // Initiate the XMPP extensions in a Background Thread
        io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> {
            // Runs first within the same task, before any provider is registered.
            com.garvidor.common.smack.stringprep.GarvidorXmppStringprep.setup();

            // Lets incoming "received" elements in the delivery receipts namespace parse as
            // DeliveryReceipt. XmppOpenMessageManager.reactOnAck only counts receipts of that
            // type.
            org.jivesoftware.smack.provider.ProviderManager.addExtensionProvider(
                    "received",
                    DeliveryReceipt.NAMESPACE,
                    new DeliveryReceipt.Provider()
            );
            // Register message type extension
            com.garvidor.common.smack.extensions.MessageType.enableExtension();

            // Register timestamp extension
            com.garvidor.common.smack.extensions.Timestamp.enableExtension();

            // Register fallback message extension
            com.garvidor.common.smack.extensions.FallbackSMS.enableExtension();

            // Register preview text extension
            com.garvidor.common.smack.extensions.PreviewText.enableExtension();

            // Register read notification extension
            com.garvidor.common.smack.extensions.ReadNotification.enableExtension(null);

            // Register attachment extension
            com.garvidor.common.smack.extensions.Attachment.enableExtension();

            // Register attachment preview extension
            com.garvidor.common.smack.extensions.AttachmentPreview.enableExtension();

            // Register payload extension
            com.garvidor.common.smack.extensions.OptionalData.enableExtension();

            // Register reply to extension
            com.garvidor.common.smack.extensions.ReplyTo.enableExtension();

            // Register channel extension
            com.garvidor.common.smack.extensions.Channel.enableExtension();
        });
    }

}
