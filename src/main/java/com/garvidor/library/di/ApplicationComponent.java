/*
 * Declares the Dagger singleton component built from five modules. Its getters hand out objects
 * from that graph, and its inject methods fill the injected members of objects created elsewhere.
 * It extends GarvidorComponent, which adds no methods.
 */
package com.garvidor.library.di;

import app.di.AppModule;
import app.di.ConfigModule;
import app.di.PlatformModule;
import app.di.ServicesModule;
import app.di.SystemModule;
import app.json.JsonMapParser;
import app.manager.UserManager;
import app.time.AccurateTimeProvider;
import app.time.TimeSource;
import app.xmpp.XmppConnectionManager;

import com.garvidor.library.Garvidor;
import com.garvidor.library.MessagingService;
import com.garvidor.library.jobs.UpdatePushTokenWorker;
import com.garvidor.library.push.PushPlatformManager;
import com.garvidor.library.storage.DbManager;
import com.garvidor.library.xmpp.IMessageSender;
import com.google.gson.Gson;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(
        modules = {
                SystemModule.class,
                AppModule.class,
                PlatformModule.class,
                ServicesModule.class,
                ConfigModule.class
        }
)
public interface ApplicationComponent extends GarvidorComponent {

  // Provision methods: each returns whatever the listed modules or @Inject constructors bind for
  // that type.
  Gson getGson();
  AccurateTimeProvider getAccurateTimeProvider();
  UserManager getUserManager();
  DbManager getDbManager();
  XmppConnectionManager getXmppConnectionManager();
  IMessageSender getIMessageSender();
  PushPlatformManager getPushPlatformManager();

  // Members injection: the caller passes an instance it has already built, and Dagger sets that
  // instance's @Inject fields and methods.
  void inject(JsonMapParser jsonMapParser);
  void inject(Garvidor garvidor);
  void inject(MessagingService messagingService);
  void inject(TimeSource timeSource);
  void inject(UpdatePushTokenWorker updatePushTokenWorker);
}
