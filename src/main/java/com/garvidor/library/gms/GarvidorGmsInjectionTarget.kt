package com.garvidor.library.gms

import com.garvidor.library.push.PushPlatformManager
import javax.inject.Inject

/**
 * Dagger fills this in GarvidorGms.init(). Reading pushPlatformManager before that throws, because
 * the property is lateinit.
 */
internal class GarvidorGmsInjectionTarget {
    @Inject
    lateinit var pushPlatformManager: PushPlatformManager
}
