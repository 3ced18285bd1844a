package com.garvidor.library.gms

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

/**
 * Entry point for FCM callbacks. checkRequirements verifies that this service is declared, and
 * both callbacks hand off to GarvidorGms, which initializes itself on demand.
 */
class GarvidorFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("GarvidorFirebaseMessagingService new push message from FCM.")
        GarvidorGms.handleFcmWakeup(remoteMessage)
    }

    override fun onNewToken(refreshedToken: String) {
        Timber.d("GarvidorFirebaseMessagingService new token from FCM.")
        GarvidorGms.handleFcmNewToken(refreshedToken)
    }
}
