package com.garvidor.library.interfaces

import android.app.PendingIntent
import android.content.Context
import com.garvidor.library.messages.GarvidorMessage

/**
 * The app supplies this. The returned PendingIntent decides what opens when the user taps a
 * notification for a received message.
 */
interface IIntentProvider {

    /**
     * This method returns a [PendingIntent] for a notification created by the library to notify
     * a new received [GarvidorMessage].
     *
     * @param message the [GarvidorMessage] that created the notification which the intent will be
     * attached to
     * @param context the application context
     * @return the [PendingIntent] to attach to the notification
     */
    fun getIntentForMessage(message: GarvidorMessage, context: Context): PendingIntent
}
