/*
 * Dagger factory that builds the JidWhitelist from the BRANDS build constant, which Gson parses
 * into a list of strings. Each name is turned into a Jid. A name that fails XMPP string
 * preparation is logged at debug level and dropped, so the whitelist can hold fewer entries than
 * the parsed list.
 */
package app.di;

import com.garvidor.library.BuildConfig;
import com.google.gson.Gson;

import app.manager.JidWhitelist;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

public final class JidListFactory implements Factory<JidWhitelist> {
  public final Provider<Gson> gsonProvider;

  public JidListFactory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public JidWhitelist get() {
    // Gson reads BRANDS leniently, so its single-quoted list is accepted and yields three names.
    List<String> names = gsonProvider.get().fromJson(BuildConfig.BRANDS, new StringListTypeToken().getType());
    List<Jid> jids = new ArrayList<>(names.size());
    for (String name : names) {
      try {
        jids.add(JidCreate.from(name));
      } catch (XmppStringprepException e) {
        // Skipping instead of rethrowing keeps the remaining names in the whitelist.
        Timber.d(e.getMessage());
      }
    }
    return Preconditions.checkNotNullFromProvides(new JidWhitelist(jids));
  }
}
