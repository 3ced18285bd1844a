/*
 * Dagger factory that builds a new DefaultHelper on each get() call, with one shared factory
 * instance.
 */
package app.xmpp.inject;

import dagger.internal.Factory;

public final class DefaultHelperFactory implements Factory<DefaultHelper> {
  @Override
  public DefaultHelper get() {
    return new DefaultHelper();
  }

  /**
   * The JVM creates the single shared factory the first time this holder class is used.
   */
  public static final class InstanceHolder {
    public static final DefaultHelperFactory INSTANCE = new DefaultHelperFactory();
  }
}
