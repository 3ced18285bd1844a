package com.garvidor.library.apiclient.models.registration

/**
 * Empty common base type for analytics models such as GarvidorBaseAnalytics.
 */
abstract class GarvidorAnalytics
