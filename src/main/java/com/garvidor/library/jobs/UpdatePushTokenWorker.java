package com.garvidor.library.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.api.RegistrationManager;
import app.manager.UserManager;

import com.garvidor.library.Garvidor;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.push.models.PushPlatformType;

import timber.log.Timber;

/**
 * Sends the push token enqueued by PushPlatformManager ("ppt" platform id, "pt" token) to the
 * registration API. A failed call is retried with the request's backoff; missing input or no
 * stored user ends the work as failed.
 */
public class UpdatePushTokenWorker extends Worker {

    public UserManager userManager;
    public RegistrationManager registrationManager;

    public UpdatePushTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String pushToken = getInputData().getString("pt");
        int platformId = getInputData().getInt("ppt", -1);
        if (pushToken == null || platformId == -1) {
            return Result.failure();
        }
        // Builds the component if the process was started only to run this work.
        Garvidor.getInstance().initDagger(getApplicationContext()).inject(this);

        User user = userManager.loadUser().blockingGet();
        if (user == null) {
            Timber.w("UpdatePushTokenWorker no user to update the push token for.");
            return Result.failure();
        }
        try {
            registrationManager.updatePushToken(
                    user, new PushPlatformToken(PushPlatformType.Companion.fromId(platformId), pushToken)
            ).blockingGet();
            return Result.success();
        } catch (Exception e) {
            Timber.w(e, "UpdatePushTokenWorker push token update failed: %s", e.getMessage());
            return Result.retry();
        }
    }
}
