/*
 * Each implementation stands for one mobile push platform, several of which can be handed to init.
 * It reports its PushPlatformType, validates requirements against SystemUtils, installs a security
 * provider, and supplies availability and a push token asynchronously as RxJava Single values.
 */
package com.garvidor.library;

import android.content.Context;

import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.push.models.PushPlatformType;
import com.garvidor.library.util.SystemUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.reactivex.Single;

public interface IGarvidorMobileServicesAdapter {
  void init();
  void checkRequirements(SystemUtils systemUtils) throws LibraryConfigurationException;
  void installSecurityProvider(Context context) throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException;
  PushPlatformType getPushPlatformType();
  Single<Boolean> isAvailable(Context context);
  Single<PushPlatformToken> getPushServiceToken(Context context);
}
