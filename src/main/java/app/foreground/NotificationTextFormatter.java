package app.foreground;

import app.net.ContextHolder;
import app.storage.ProfileImageStore;

import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.notifications.NotificationTemplate;
import com.garvidor.library.util.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * Class responsible for all text and graphical formatting for notifications
 */
public class NotificationTextFormatter {

    public ContextHolder contextHolder;
    public ProfileImageStore attachmentLoader;

    @Inject
    public NotificationTextFormatter(ContextHolder contextHolder, ProfileImageStore attachmentLoader) {
        this.contextHolder = contextHolder;
        this.attachmentLoader = attachmentLoader;
    }

    /**
     * Loads the notification body, using the template text or the message preview text
     * @param message the GarvidorMessage to show on the notification
     * @return The text body of the notification
     */
    public String getText(final NotificationTemplate template, final GarvidorMessage message) {
        // Non-blank template text always replaces the message preview.
        if (!Strings.isEmptyOrWhitespace(template.getText())) {
            return template.getText();
        }

        final String preview = message.previewText();
        // Previews over 60 characters are cut to 60, trimmed and given an ellipsis. A
        // 100-character preview becomes at most 60 characters plus "…". Shorter previews are
        // returned unchanged.
        return (preview.length() > 60) ? preview.substring(0, 60).trim() + "…" : preview;
    }

    /**
     * Loads the notification title, using subject or the template title string
     * @param message the GarvidorMessage to show on the notification
     * @return the title text of the notification
     */
    public String getTitle(final NotificationTemplate template, final GarvidorMessage message) {
        // Title priority is the message subject, then the template title, then the library's
        // default string.
        if (!Strings.isEmptyOrWhitespace(message.subject())) {
            return message.subject();
        }

        if (!Strings.isEmptyOrWhitespace(template.getTitle())) {
            return template.getTitle();
        }

        return contextHolder.context.getString(R.string.garvidor_notification_new_message_available);
    }

    public int getIconResId(NotificationTemplate template) {
        int iconId = template.getIconId();
        // Icon ids below 1, including an unset 0, fall back to the default drawable.
        return iconId < 1 ? R.drawable.ic_stat_notify_default : iconId;
    }

}
