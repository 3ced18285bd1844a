/*
 * Injectable singleton helper with no fields and no behaviour.
 */
package app.xmpp.inject;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DefaultHelper {
    @Inject
    public DefaultHelper() {
        // does nothing
    }
}
