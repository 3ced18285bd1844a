package com.garvidor.library.gms

import com.garvidor.library.di.ApplicationComponent
import dagger.Component

/**
 * Takes its PushPlatformManager from the library's ApplicationComponent. Internal, because the
 * injection target is.
 */
@Component(dependencies = [ApplicationComponent::class])
internal interface GarvidorGmsComponent {
    fun inject(target: GarvidorGmsInjectionTarget)
}
