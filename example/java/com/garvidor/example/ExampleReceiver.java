/*
 * Prints every connection and message callback of the library's two-way receiver and records its
 * name, so that ExampleRun can poll for events. Each callback goes through print, which writes the
 * whole line and adds only the callback name to heard. onMessageReceived also keeps the message in
 * lastReceived for the run to act on.
 */
package com.garvidor.example;

import android.content.Context;

import com.garvidor.library.GarvidorTwoWayReceiver;
import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example app's receiver: prints each callback of the library.
 */
public class ExampleReceiver extends GarvidorTwoWayReceiver {

    /** What the receiver heard, for the run to wait on. */
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the callback thread writes it and the run's thread reads it. Only the
     * latest received message is kept.
     */
    public static volatile GarvidorMessage lastReceived;

    private static void print(String event) {
        System.out.println("receiver: " + event);
        // Only the first word is kept, for example "onDisconnected 0" becomes "onDisconnected".
        // The list is never cleared, so an event heard once satisfies every later wait for it.
        heard.add(event.split(" ")[0]);
    }

    @Override
    public void onConnected(Context context) {
        print("onConnected");
    }

    @Override
    public void onConnecting(Context context) {
        print("onConnecting");
    }

    @Override
    public void onDisconnected(int code, Context context) {
        print("onDisconnected " + code);
    }

    @Override
    public void onPushServicesError(PushServicesException error, Context context) {
        print("onPushServicesError " + error.getMessage());
    }

    @Override
    public void onRegistrationFailed(GarvidorAuthenticationError error, Context context) {
        print("onRegistrationFailed " + error.getReasonCode());
    }

    @Override
    public void onMessageReceived(GarvidorMessage message, Context context) {
        // Set before print so that, by the time waitFor sees onMessageReceived, lastReceived
        // already holds the message.
        lastReceived = message;
        print("onMessageReceived " + message.body());
    }

    @Override
    public void onMessageOpened(GarvidorMessage message, Context context) {
        print("onMessageOpened " + message.id());
    }

    @Override
    public void onMessageOpenedConfirmed(GarvidorMessage message, Context context) {
        print("onMessageOpenedConfirmed " + message.id());
    }

    @Override
    public void onMessageSent(GarvidorMessage message, Context context) {
        print("onMessageSent " + message.body());
    }

    @Override
    public void onMessageSentConfirmed(GarvidorMessage message, Context context) {
        print("onMessageSentConfirmed " + message.body());
    }
}
