package com.garvidor.library.gms

import com.garvidor.library.util.Plank
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Entry point for FCM callbacks. checkRequirements verifies that this service is declared, and
 * both callbacks hand off to GarvidorGms, which initializes itself on demand.
 */
class GarvidorFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Plank.d("GarvidorFirebaseMessagingService new push message from FCM.")
        GarvidorGms.handleFcmWakeup(remoteMessage)
    }

    override fun onNewToken(refreshedToken: String) {
        Plank.d("GarvidorFirebaseMessagingService new token from FCM.")
        GarvidorGms.handleFcmNewToken(refreshedToken)
    }
}
