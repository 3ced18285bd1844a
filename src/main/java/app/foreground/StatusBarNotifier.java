/*
 * Turns each message and template pair pushed into relay into a status bar notification. The
 * constructor's subscription runs showStatusNotification on the io scheduler. That method takes
 * the title and text from NotificationTextFormatter, loads an attachment thumbnail when the
 * template asks for one, and applies the template's channel, sound, vibration, lights and dismiss
 * behaviour. It then posts the result through the NotificationManager.
 */
package app.foreground;

import app.manifest.ManifestConfig;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.garvidor.library.Garvidor;
import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.notifications.NotificationTemplate;
import com.garvidor.library.util.Strings;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import javax.inject.Inject;

import timber.log.Timber;

public class StatusBarNotifier {

    public final Context context;
    public final NotificationManager notificationManager;
    public final ManifestConfig manifestConfig;
    public final NotificationTextFormatter textFormatter;
    public final PublishRelay<Pair<GarvidorMessage, NotificationTemplate>> relay;

    @Inject
    public StatusBarNotifier(final Context context,
                      final NotificationManager notificationManager,
                      final ManifestConfig manifestConfig,
                      final NotificationTextFormatter textFormatter) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.manifestConfig = manifestConfig;
        this.textFormatter = textFormatter;
        this.relay = PublishRelay.create();
        // Notifications are built on the io scheduler because building can block while the
        // attachment thumbnail loads. A notification that fails is logged and skipped, so the
        // subscription stays for the next ones.
        this.relay.observeOn(Schedulers.io())
                .subscribe(pair -> {
                    try {
                        showStatusNotification(pair);
                    } catch (Exception e) {
                        Timber.e(e, "Status bar notification not shown");
                    }
                }, throwable -> Timber.e(throwable, "Status bar notification not shown"));
    }

    private void showStatusNotification(Pair<GarvidorMessage, NotificationTemplate> pair) {
        final GarvidorMessage message = pair.first;
        final NotificationTemplate template = pair.second;

        // Tapping the notification sends the same PendingIntent that the modal's launch button
        // sends for this message.
        final PendingIntent contentIntent = Garvidor.getInstance().getNotificationIntent().getIntentForMessage(message, context);
        final String contentTitle = textFormatter.getTitle(template, message);
        final String contentText = textFormatter.getText(template, message);
        // The expanded text is the full template text or the full message body, while the
        // collapsed text from getText can be a preview cut to 60 characters.
        final String templateText = !Strings.isEmptyOrWhitespace(template.getText())
                ? template.getText()
                : message.body();

        final int iconResId = textFormatter.getIconResId(template);

        // The thumbnail load blocks this io thread. When the template does not ask for a
        // thumbnail, the large icon stays null and none is shown.
        final Bitmap largeIcon = !template.useAttachmentPreviewAsLargeIcon()
            ? null
            : textFormatter.attachmentLoader.loadThumbnail(message).blockingGet();

        final int circleColor = template.getCircleColor();

        final long when = (new Date()).getTime();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, template.getChannelId())
                .setSmallIcon(iconResId)
                .setLargeIcon(largeIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setColor(circleColor)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(templateText))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(when)
                .setContentIntent(contentIntent)
        ;

        builder.setChannelId(template.getChannelId());

        if (template.isSoundEnabled()) {

            Timber.d("Sound notification is enabled: DIN!");

            builder.setSound(template.getSoundResourceUri());

            final int soundResId = template.getSoundResourceId();
            if (soundResId > 0) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId));

            }

        } else {
            Timber.d("Sound notification is disabled: shhhh!");
        }

        if (template.isVibrationEnabled()) {

            // Check Vibration manifest permission
            boolean hasVibrationPermission = false;
            // requirePermission throws unless VIBRATE is both declared and granted. In that case
            // the pattern is skipped and the notification is still posted.
            try {
                manifestConfig.requirePermission(Manifest.permission.VIBRATE);
                hasVibrationPermission = true;
            } catch (LibraryConfigurationException e) {
                Timber.e(e, e.getMessage());
            }

            if (hasVibrationPermission) {
                Timber.d("Vibration is enabled: bzzzz bzzz!");
                builder.setVibrate(template.getVibrationPattern());
            }

        } else {
            Timber.e("Please, check that vibration permission is present in your AndroidManifest.");
        }

        // The lights use the template's colour and its on and off times in milliseconds.
        if (template.isLedEnabled()) {
            builder.setLights(template.getLedColor(), template.getLedOnMS(), template.getLedOffMS());
        }

        // ongoing when Swipe To Dismiss is disabled
        boolean ongoing = !template.isSwipeToDismissEnabled();
        // A notification marked ongoing cannot be swiped away by the user.
        builder.setOngoing(ongoing);

        // The notification id is the hash of the message id. A second notification for the same
        // message replaces the first, and two ids with equal hashes also replace each other.
        notificationManager.notify(message.id().hashCode(), builder.build());
        Timber.d("Status bar notification shown for message: %s", pair.first.id());
        }
}
