/*
 * Holds one application Context for injection, with one instance per component.
 */
package app.net;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContextHolder {
    public final Context context;
    @Inject public ContextHolder(final Context context){
        this.context = context;
    }
}
