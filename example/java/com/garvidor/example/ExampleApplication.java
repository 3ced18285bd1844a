/*
 * Sets the app up when its process starts. It registers the notification channel, then initialises
 * the library singleton with that channel's id and one push-services provider, and prints the
 * outcome of init.
 */
package com.garvidor.example;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.garvidor.library.Garvidor;
import com.garvidor.library.gms.GarvidorGms;
import com.garvidor.library.interfaces.Callback;

import java.util.Collections;

/**
 * The example app: initialises the library when the app starts.
 */
public class ExampleApplication extends Application {

    /**
     * The same id goes to both createNotificationChannel and init, so the channel the library is
     * told about always exists.
     */
    public static final String CHANNEL_ID = "messages";

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel whose id already exists adds no second channel, so this is safe to
        // repeat on every start.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        Garvidor.getInstance().init(this, CHANNEL_ID, Collections.singletonList(GarvidorGms.INSTANCE),
                new Callback<Boolean>() {
                    @Override
                    public void success(Boolean response) {
                        System.out.println("init: " + response);
                    }

                    @Override
                    public void failure(Throwable irrecoverableError) {
                        System.out.println("init failed: " + irrecoverableError);
                    }
                });
    }
}
