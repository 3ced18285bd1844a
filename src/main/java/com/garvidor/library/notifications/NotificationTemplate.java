package com.garvidor.library.notifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.garvidor.library.Garvidor;
import com.garvidor.library.R;

import java.util.Arrays;

/**
 * The NotificationTemplate Class
 * <p>
 * This class provides a way to personalize the notification that is presented to the user when
 * receiving a message.
 */
public class NotificationTemplate {

    // Notification icon
    private int iconId;
    private boolean useAttachmentPreviewAsLargeIcon;

    // Modal notification specific parameters
    private int modalIconId;
    private int modalNotificationThemeId;

    // Notification body
    private String text;
    private String title;

    // Notification sound
    private boolean soundEnabled; // true
    private int soundResourceId; // 0
    private Uri soundResourceUri; // RingtoneManager.TYPE_NOTIFICATION

    // Notification vibration pattern
    private boolean vibrationEnabled; // true
    private long[] vibrationPattern; // 100, 200, 100, 300

    // Notification led
    private boolean ledEnabled; // true
    private int ledColor; // Color.BLUE
    private int ledOnMS; // 300
    private int ledOffMS; // 300

    // Notification swipe to dismiss flag
    private boolean swipeToDismissEnabled; // true
    private int circleColor; // Color.BLUE

    /**
     * @return The NotificationTemplate Builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Values are taken from the builder once, so later setter calls on the builder do not change a
     * built template.
     */
    private NotificationTemplate(Builder builder) {
        text = builder.text;
        title = builder.title;
        soundEnabled = builder.soundEnabled;
        soundResourceId = builder.soundResourceId;
        soundResourceUri = builder.soundResourceUri;
        vibrationEnabled = builder.vibrationEnabled;
        vibrationPattern = builder.vibrationPattern;
        ledEnabled = builder.ledEnabled;
        ledColor = builder.ledColor;
        ledOnMS = builder.ledOnMS;
        ledOffMS = builder.ledOffMS;
        iconId = builder.iconId;
        useAttachmentPreviewAsLargeIcon = builder.useAttachmentPreviewAsLargeIcon;
        modalIconId = builder.modalIconId;
        modalNotificationThemeId = builder.modalNotificationThemeId;
        circleColor = builder.circleColor;
        swipeToDismissEnabled = builder.swipeToDismissEnabled;
    }

    /**
     * @return The notification channel identifier.
     */
    public String getChannelId() {
        // Not stored in the template: every template returns the channel currently configured on
        // the Garvidor singleton.
        return Garvidor.getInstance().getNotificationChannelId();
    }

    /**
     * @return The "next to notification icon" circle color.
     */
    public int getCircleColor() {
        return circleColor;
    }

    /**
     * @return The little icon displayed in the notification.
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * @return The LED color.
     */
    public int getLedColor() {
        return ledColor;
    }

    /**
     * @return The ledOffMS.
     */
    public int getLedOffMS() {
        return ledOffMS;
    }

    /**
     * @return The ledOnMS.
     */
    public int getLedOnMS() {
        return ledOnMS;
    }

    /**
     * @return The modal icon.
     */
    public int getModalIconId() {
        return modalIconId;
    }

    /**
     * @return The modal notification theme.
     */
    public int getModalNotificationThemeId() {
        return modalNotificationThemeId;
    }

    /**
     * @return The sound resource id.
     */
    public int getSoundResourceId() {
        return soundResourceId;
    }

    /**
     * @return The sound resource URI.
     */
    public Uri getSoundResourceUri() {
        return soundResourceUri;
    }

    /**
     * @return The message.
     */
    public String getText() {
        return text;
    }

    /**
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return The vibration pattern.
     */
    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    /**
     * @return <tt>true</tt> if led is enabled.
     */
    public boolean isLedEnabled() {
        return ledEnabled;
    }

    /**
     * @return <tt>true</tt> if sound is enabled.
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * @return <tt>true</tt> if vibration is enabled.
     */
    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * @return <tt>true</tt> if swipe to dismiss is enabled.
     */
    public boolean isSwipeToDismissEnabled() {
        return swipeToDismissEnabled;
    }

    @Override
    public String toString() {
        return "NotificationTemplate{" +
                "iconId=" + iconId +
                ", modalIconId='" + modalIconId + '\'' +
                ", modalNotificationThemeId='" + modalNotificationThemeId + '\'' +
                ", text='" + text + '\'' +
                ", title='" + title + '\'' +
                ", soundEnabled=" + soundEnabled +
                ", soundResourceId=" + soundResourceId +
                ", soundResourceUri=" + soundResourceUri +
                ", vibrationEnabled=" + vibrationEnabled +
                ", mVibrationPattern=" + Arrays.toString(vibrationPattern) +
                ", ledEnabled=" + ledEnabled +
                ", ledColor=" + ledColor +
                ", ledOnMS=" + ledOnMS +
                ", ledOffMS=" + ledOffMS +
                ", swipeToDismissEnabled=" + swipeToDismissEnabled +
                '}';
    }

    public boolean useAttachmentPreviewAsLargeIcon() {
        return useAttachmentPreviewAsLargeIcon;
    }

    /**
     * NotificationTemplate's Builder
     */
    public static class Builder {

        /**
         * These defaults apply to any field the caller does not set. Text and title default to
         * empty strings, not null.
         */
        private String text = "";
        private String title = "";
        private boolean soundEnabled = true;
        private int soundResourceId;
        /**
         * Resolved when the builder is created, giving the system's default notification sound.
         */
        private Uri soundResourceUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        private boolean vibrationEnabled = true;
        /**
         * Android pattern in milliseconds: wait 100, vibrate 200, pause 100, vibrate 300, about
         * 700 ms in all.
         */
        private long[] vibrationPattern = {100, 200, 100, 300};
        private boolean ledEnabled = true;
        private int ledColor = Color.BLUE;
        /**
         * With 300 ms on and 300 ms off, the LED blinks once every 600 ms.
         */
        private int ledOnMS = 300;
        private int ledOffMS = 300;
        /**
         * 0 is never a valid Android resource id, so these stay unset until configured.
         */
        private int iconId;
        /**
         * Attachment previews are used as the large icon unless disabled.
         */
        private boolean useAttachmentPreviewAsLargeIcon = true;
        private int modalIconId;
        private int modalNotificationThemeId;
        private boolean swipeToDismissEnabled = true;
        private int circleColor = Color.BLUE;

        public Builder() {
        }

        public NotificationTemplate build() {
            return new NotificationTemplate(this);
        }

        /**
         * Sets the color of the circle shown next to the notification icon.
         */
        public Builder circleColor(final int circleColor){
            this.circleColor = circleColor;
            return this;
        }

        /**
         * Sets the content title for the push notification details page.
         *
         * @param val the String title for the notification.
         */
        @Deprecated
        public Builder contentTitle(String val) {
            // Same effect as title(String).
            title = val;
            return this;
        }

        /**
         * Initializes the builder from a given prototype NotificationTemplate template.
         *
         * @param template The prototype NotificationTemplate
         */
        public Builder fromPrototype(NotificationTemplate template) {
            // A null prototype returns a fresh default builder instead of this one, so only the
            // returned builder should be used.
            if (template == null) {
                return new Builder();
            }
            // Copies the prototype's values over this builder's.
            text = template.text;
            title = template.title;
            soundEnabled = template.soundEnabled;
            soundResourceId = template.soundResourceId;
            soundResourceUri = template.soundResourceUri;
            vibrationEnabled = template.vibrationEnabled;
            vibrationPattern = template.vibrationPattern;
            ledEnabled = template.ledEnabled;
            ledColor = template.ledColor;
            ledOnMS = template.ledOnMS;
            ledOffMS = template.ledOffMS;
            iconId = template.iconId;
            useAttachmentPreviewAsLargeIcon = template.useAttachmentPreviewAsLargeIcon;
            modalIconId = template.modalIconId;
            modalNotificationThemeId = template.modalNotificationThemeId;
            swipeToDismissEnabled = template.swipeToDismissEnabled;
            circleColor = template.circleColor;
            return this;
        }

        /**
         * @param iconId The small icon scaled to be shown in the notification.
         */
        public Builder iconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /**
         * @deprecated Use ledEnabled(boolean) instead to enable LED indication for status changes.
         * @param val true to enable, false to disable notification light.
         */
        @Deprecated
        public Builder isLedEnabled(boolean val) {
            // Same effect as ledEnabled(boolean).
            ledEnabled = val;
            return this;
        }

        /**
         * @deprecated Use soundEnabled(boolean) instead to enable/disable sound
         * @param val true to enable, false to disable.
         */
        @Deprecated
        public Builder isSoundEnabled(boolean val) {
            // Same effect as soundEnabled(boolean).
            soundEnabled = val;
            return this;
        }

        /**
         * Sets whether or not the user may swipe to dismiss the notification.
         *
         * @param val true to enable,  false to disable.
         */
        @Deprecated
        public Builder isSwipeToDismissEnabled(boolean val) {
            // Same effect as swipeToDismissEnabled(boolean).
            swipeToDismissEnabled = val;
            return this;
        }

        /**
         * @deprecated Use vibrationEnabled(boolean) instead to enable/disable vibration
         * @param val true to enable, false to disable.
         */
        @Deprecated
        public Builder isVibrationEnabled(boolean val) {
            // Same effect as vibrationEnabled(boolean).
            vibrationEnabled = val;
            return this;
        }

        /**
         * Sets the desired color for the indicator LED on the device.
         */
        public Builder ledColor(int ledColor) {
            this.ledColor = ledColor;
            return this;
        }

        /**
         * @param val true to enable, false to disable notification light.
         */
        public Builder ledEnabled(boolean val) {
            ledEnabled = val;
            return this;
        }

        /**
         * Sets the time in milliseconds the indicator LED stays off.
         */
        public Builder ledOffMS(int ledOffMS) {
            this.ledOffMS = ledOffMS;
            return this;
        }

        /**
         * Sets the time in milliseconds the indicator LED stays on.
         */
        public Builder ledOnMS(int ledOnMS) {
            this.ledOnMS = ledOnMS;
            return this;
        }

        /**
         * Set the desirable icon to be shown when the app is in foreground
         * @param modalIconId resource representing the icon
         */
        public Builder modalIconId(int modalIconId){
            this.modalIconId = modalIconId;
            return this;
        }

        /**
         * Set the desirable theme for modal notification
         * @param themeId an AppCompat dialog alert theme resource
         */
        public Builder modalNotificationThemeId(Context context, @StyleRes int themeId){
            // The theme is resolved against the given context so that an unsuitable theme fails
            // here, not later when a modal notification is shown.
            TypedArray a = new ContextThemeWrapper(context, themeId).obtainStyledAttributes(R.styleable.AppCompatTheme);
            // Requires windowActionBar to be defined and buttonBarStyle to resolve to
            // Widget_AppCompat_ButtonBar, which is taken as the mark of an AppCompat alert dialog
            // theme.
            if (a.hasValue(R.styleable.AppCompatTheme_windowActionBar) && a.getResourceId(R.styleable.AppCompatTheme_buttonBarStyle, 0) == R.style.Widget_AppCompat_ButtonBar) {
                // The TypedArray is recycled on both paths, before returning or throwing.
                a.recycle();
                modalNotificationThemeId = themeId;
                return this;
            }else {
                a.recycle();
                // Nothing is stored when the check fails, so modalNotificationThemeId keeps its
                // previous value.
                throw new IllegalStateException("You need to use a Theme.AppCompat.Dialog.Alert theme (or descendant) to style the modal notifications.");
            }

        }

        /**
         * @param val true to enable, false to disable.
         */
        public Builder soundEnabled(boolean val) {
            soundEnabled = val;
            return this;
        }

        /**
         * @param val the sound resource id.
         */
        public Builder soundResourceId(int val) {
            soundResourceId = val;
            return this;
        }

        /**
         * @param val the sound resource URI.
         */
        public Builder soundResourceUri(Uri val) {
            soundResourceUri = val;
            return this;
        }

        /**
         * Sets whether or not the user may swipe to dismiss the notification.
         *
         * @param val true to enable,  false to disable.
         */
        public Builder swipeToDismissEnabled(boolean val) {
            swipeToDismissEnabled = val;
            return this;
        }

        /**
         * @param val the text displayed in the notification details page.
         */
        public Builder text(String val) {
            text = val;
            return this;
        }

        /**
         * Sets the content title for the push notification details page.
         *
         * @param val the String title for the notification.
         */
        public Builder title(String val) {
            title = val;
            return this;
        }

        /**
         * Flag to enable/disable the attachment preview as largeIcon in the notification.
         *
         * @param val the boolean true to enable, false to disable.
         */
        public Builder useAttachmentPreviewAsLargeIcon(boolean val) {
            useAttachmentPreviewAsLargeIcon = val;
            return this;
        }

        /**
         * @param val true to enable, false to disable.
         */
        public Builder vibrationEnabled(boolean val) {
            vibrationEnabled = val;
            return this;
        }

        /**
         * Sets the vibration pattern for the notification.
         *
         * @param val the long[] vibration pattern.
         */
        public Builder vibrationPattern(long[] val) {
            // The array is kept as given, not copied, so changing it afterwards also changes
            // templates built from this builder.
            vibrationPattern = val;
            return this;
        }
    }

}
