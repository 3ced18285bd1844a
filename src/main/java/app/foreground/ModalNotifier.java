/*
 * Shows each message pushed into modalRelay as an alert dialog drawn over other apps. The
 * constructor's subscription moves every message and template pair to the main thread and calls
 * showModal. showModal first checks the system requirements, then builds the dialog from the
 * template's theme and icon and from the formatter's title and text. The positive button sends the
 * PendingIntent that the library's notification intent provider builds for the message.
 */
package app.foreground;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import androidx.core.util.Pair;

import com.garvidor.library.Garvidor;
import com.garvidor.library.R;
import com.garvidor.library.exceptions.SystemConfigurationException;
import com.garvidor.library.interfaces.IIntentProvider;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.notifications.NotificationTemplate;
import com.garvidor.library.util.SystemUtils;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import timber.log.Timber;

public class ModalNotifier {

    public final Context context;
    public final NotificationTextFormatter textFormatter;
    public final PublishRelay<Pair<GarvidorMessage, NotificationTemplate>> modalRelay;
    public final SystemUtils systemUtils;

    @Inject
    public ModalNotifier(final Context context,
                  final NotificationTextFormatter textFormatter,
                  final SystemUtils systemUtils) {
        this.context = context;
        this.textFormatter = textFormatter;
        this.systemUtils = systemUtils;
        // One subscription per instance, made here. showModal is moved to the main thread because
        // the dialog is created and shown there. A modal that fails is logged and skipped, so the
        // subscription stays for the next ones.
        this.modalRelay = PublishRelay.create();

        this.modalRelay.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    try {
                        showModal(pair.first, pair.second);
                        // This is also logged when showModal returned early because requirements
                        // were missing, so it does not prove that a dialog appeared.
                        Timber.d("Modal notification shown for message: %s", pair.first.id());
                    } catch (Exception e) {
                        Timber.e(e, "Modal notification not shown");
                    }
                    }, throwable -> Timber.e(throwable, "Modal notification not shown"));
    }

    public final void showModal(final GarvidorMessage message, final NotificationTemplate template) {

        // A failed requirement check ends the call without a dialog: a
        // SystemConfigurationException with reason code 100 returns quietly, and any other
        // exception is logged first.
        try {
            systemUtils.checkModalNotificationRequirements();
        } catch (Exception e) {
            if ((e instanceof SystemConfigurationException) && ((SystemConfigurationException) e).getReasonCode() == 100)
                return;
            Timber.e(e, "Modal notification requirements missing");
            return;
        }

        final int themeId = template.getModalNotificationThemeId();
        // A theme id of 0 means the template sets no theme, so the plain context and its default
        // dialog theme are used; in the same way, an icon id of 0 leaves the dialog without an
        // icon.
        AlertDialog.Builder builder = themeId != 0
                ? new AlertDialog.Builder(new ContextThemeWrapper(context, themeId))
                : new AlertDialog.Builder(context);

        final int modalIconId = template.getModalIconId();
        if (modalIconId != 0)
            builder.setIcon(modalIconId);

        builder.setTitle(textFormatter.getTitle(template, message))
            .setMessage(textFormatter.getText(template, message))
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
            .setPositiveButton(R.string.launch, (dialog, which) -> {
                // The intent provider is fetched when the button is tapped. A cancelled
                // PendingIntent is only logged, and the dialog still closes.
                final IIntentProvider intentProvider = Garvidor.getInstance().getNotificationIntent();
                try {
                    intentProvider.getIntentForMessage(message, context).send();
                } catch (PendingIntent.CanceledException e1) {
                    Timber.w(e1.toString());
                }
                dialog.dismiss();
            });

        AlertDialog dialog = builder.create();

        // From Android O on, a window not tied to an activity must use TYPE_APPLICATION_OVERLAY;
        // earlier versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        dialog.show();
    }
}
