/*
 * Decides which notifications an incoming message produces and keeps the settings behind that
 * choice. The instance registers with the MessageHub when built. onMessage checks the two gates,
 * loads the template, and pushes the message and template pair into the modal relay and the status
 * bar relay, each only when its own switch is on. The switches are read from preference storage in
 * the constructor and written back by the setters, while getTemplate and saveTemplate cache the
 * template in memory. The static methods align Android notification channels with a template or
 * set up the service status channel.
 */
package app.foreground;

import app.listener.MessageHub;
import app.listener.MessageListener;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.util.Pair;

import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.notifications.NotificationTemplate;
import com.garvidor.library.storage.IPreferenceStorage;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;

import timber.log.Timber;

public class NotificationSettings implements MessageListener {

    public final StatusBarNotifier statusBarNotifier;
    public final ModalNotifier modalNotifier;
    public NotificationTemplate template;
    public final IPreferenceStorage storage;
    /**
     * This is the persisted global switch; onMessage drops every message while it is false.
     */
    public boolean notificationsEnabled;
    public boolean statusBarEnabled;
    public boolean modalEnabled;
    /**
     * This is a second gate for onMessage. The constructor sets it to true, and this class never
     * writes it to storage.
     */
    public boolean enabled;

    @Override
    public void onMessage(GarvidorMessage message) {
        if ((!this.notificationsEnabled) || (!this.enabled)) {
            return;
        }

        // The template passed on is whatever saveTemplate last cached, or else the stored one
        // getTemplate loads.
        final NotificationTemplate template = getTemplate().blockingGet();

        // The two outputs are independent: with both switches on, the same pair goes to both
        // relays, the modal one first.
        if (this.modalEnabled) {
            this.modalNotifier.modalRelay.accept(new Pair<>(message, template));
        }

        if (this.statusBarEnabled) {
            this.statusBarNotifier.relay.accept(new Pair<>(message, template));
        }
    }

    public NotificationSettings(final MessageHub messageHub,
                                final IPreferenceStorage storage,
                                final StatusBarNotifier statusBarNotifier,
                                final ModalNotifier modalNotifier) {
        this.storage = storage;
        this.statusBarNotifier = statusBarNotifier;
        this.modalNotifier = modalNotifier;
        this.enabled = true;

        // notifications are enabled by default
        this.notificationsEnabled = storage.getPreference("push_show", Boolean.class).toSingle(true).onErrorReturnItem(true).blockingGet();
        // Each switch is read once here and blocks until storage answers. An empty preference or a
        // read error yields the default: true for the global and status bar switches, false for
        // modal.
        this.statusBarEnabled = storage.getPreference("STATUSBAR", Boolean.class).toSingle(true).onErrorReturnItem(true).blockingGet();
        this.modalEnabled = storage.getPreference("MODAL", Boolean.class).toSingle(false).onErrorReturnItem(false).blockingGet();

        messageHub.addListener(this);
    }

    /**
     * Updates the vibration/led colors/keys if necessary based on the template.
     *
     * @param context context
     * @param channelId channel id
     * @param template notification template
     */
    public static void updateChannel(Context context, String channelId, NotificationTemplate template) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O, so older versions return unchanged, as they do when
        // the manager or the channel is missing; this method never creates a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if (channel == null) {
            return;
        }

        // The patterns are compared with Arrays.equals, so equal values count as unchanged, and
        // two null patterns also count as equal.
        boolean vibrationChanged = !Arrays.equals(channel.getVibrationPattern(), template.getVibrationPattern());

        if (vibrationChanged) {
            channel.setVibrationPattern(template.getVibrationPattern());
        }

        // Vibration and lights are switched on or off from the template on every call, whether or
        // not the pattern or colour changed.
        channel.enableVibration(template.isVibrationEnabled());

        boolean ledColourChanged = channel.getLightColor() != template.getLedColor();

        if (ledColourChanged) {
            channel.setLightColor(template.getLedColor());
        }

        channel.enableLights(template.isLedEnabled());

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Creates or updates the push service status notification channel
     * @param context context
     */
     public static void createStatusChannel(Context context) {
         // Status notifications use low importance. The private updateChannel creates the
         // GARVIDOR_STATUS channel if it is absent, or renames it or resets its importance when
         // either differs.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
             return;
         }

         String channelId = "GARVIDOR_STATUS";
         String channelDescription = context.getString(R.string.garvidor_notification_channel_name_push_service_status);

         updateChannel(context, channelId, channelDescription, NotificationManager.IMPORTANCE_LOW);
     }

    private static void updateChannel(Context context, String channelId, String channelDescription, Integer newImportance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        if (newImportance == null) {
            newImportance = NotificationManager.IMPORTANCE_MAX;
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        // A missing channel counts as changed on both checks, so it is always created. An existing
        // one is written back only when its name or importance differs; for example, a stored
        // IMPORTANCE_DEFAULT channel given IMPORTANCE_LOW is updated.
        boolean descriptionChanged = channel == null || !channelDescription.contentEquals(channel.getName());
        boolean importanceChanged = channel == null || newImportance != channel.getImportance();

        boolean mustUpdateChannel = descriptionChanged || importanceChanged;

        if (mustUpdateChannel) {
            // create or update channel
            if (channel == null) {
                // Only a newly created channel gets vibration and lights switched on; an existing
                // channel keeps its own settings when it is renamed.
                channel = new NotificationChannel(channelId, channelDescription, newImportance);
                channel.enableVibration(true);
                channel.enableLights(true);
            } else {
                channel.setName(channelDescription);
                channel.setImportance(newImportance);
            }

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the cached template if one is set. Otherwise it reads PUSH on the io scheduler, uses
     * a default-built template when nothing is stored, and caches the result. The defer makes the
     * cache check run on each subscription.
     */
    public Single<NotificationTemplate> getTemplate() {
        return Single.defer(() -> {
            if (template != null) {
                return Single.just(template);
            }

            return storage.getPreference("PUSH", NotificationTemplate.class)
                    .toSingle(NotificationTemplate.builder().build())
                    .doOnSuccess(notificationTemplate -> template = notificationTemplate)
                    .subscribeOn(Schedulers.io());
        });
    }

    /**
     * The cache is replaced once the storage write emits a result, even false. An error leaves the
     * previous template in use by onMessage.
     */
    public Single<Boolean> saveTemplate(NotificationTemplate newTemplate) {
        return storage.putPreference("PUSH", newTemplate)
                .doOnSuccess(aBoolean -> template = newTemplate)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Enables/disables all notifications.
     *
     * @param enabled enabled
     */
    final public void setNotificationsEnabled(boolean enabled) {
        // Equal values return early with no write. Otherwise the in-memory switch changes at once
        // and the write runs in the background; a failed or false write is only logged, so memory
        // and storage can disagree until the next construction. The two setters below follow the
        // same pattern.
        if (this.notificationsEnabled == enabled) {
            // nothing to do
            return;
        }

        this.notificationsEnabled = enabled;

        storage.putPreference("push_show", enabled)
                .subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {
                            if (!aBoolean) {
                                Timber.w("Can't persist notification enable to " + enabled);
                            }
                        },
                        throwable -> Timber.e(throwable, "Can't persist notification enable to " + enabled + ", error: " + throwable.getMessage()));
    }

    /**
     * Enables/disables status bar notifications.
     *
     * @param enabled enabled
     */
    final public void setStatusBarEnabled(boolean enabled) {
        if (this.statusBarEnabled == enabled) {
            // nothing to do
            return;
        }

        this.statusBarEnabled = enabled;

        storage.putPreference("STATUSBAR", enabled)
                .subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {
                            if (!aBoolean) {
                                Timber.w("Can't persist status bar enable to " + enabled);
                            }
                        },
                        throwable -> Timber.e(throwable, "Can't persist status bar enable to " + enabled + ", error: " + throwable.getMessage()));
    }

    /**
     * Enables/disables modal notifications.
     *
     * @param enabled enabled
     */
    final public void setModalEnabled(boolean enabled) {
        if (this.modalEnabled == enabled) {
            // nothing to do
            return;
        }

        this.modalEnabled = enabled;

        storage.putPreference("MODAL", enabled)
                .subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {
                            if (!aBoolean) {
                                Timber.w("Can't persist modal enable to " + enabled);
                            }
                        },
                        throwable -> Timber.e(throwable, "Can't persist modal enable to " + enabled + ", error: " + throwable.getMessage()));
    }
}
