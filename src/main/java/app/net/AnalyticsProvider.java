/*
 * Picks the analytics payload sent for registration from the user's opt-in setting. Both payloads
 * are built once in the constructor from the device's build values and the library version, so
 * getAnalytics only chooses between them. Each call to getAnalytics reads the stored preference
 * afresh, so a changed opt-in takes effect on the next subscription.
 */
package app.net;

import android.os.Build;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.apiclient.models.registration.GarvidorAnalytics;
import com.garvidor.library.apiclient.models.registration.GarvidorBaseAnalytics;
import com.garvidor.library.apiclient.models.registration.GarvidorDeviceAnalytics;
import com.garvidor.library.storage.IPreferenceStorage;
import com.garvidor.library.util.Strings;

import io.reactivex.Single;

public class AnalyticsProvider {
    public IPreferenceStorage preferences;
    public final GarvidorBaseAnalytics baseAnalytics;
    public final GarvidorDeviceAnalytics deviceAnalytics;
    public AnalyticsProvider(final IPreferenceStorage preferences){
        this.preferences = preferences;
        baseAnalytics = new GarvidorBaseAnalytics(getOsName(), BuildConfig.VERSION_NAME);
        deviceAnalytics = new GarvidorDeviceAnalytics(Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), getOsName(), BuildConfig.VERSION_NAME);
    }
    public Single<GarvidorAnalytics> getAnalytics(){
        // A missing "ANALYTICS_OPT_IN" value counts as false, so users who never chose get only
        // the base payload without manufacturer, model or SDK details.
        return preferences.getPreference("ANALYTICS_OPT_IN", Boolean.class).toSingle(false)
                .map(value->{
                    if(value){
                        return deviceAnalytics;
                    }
                    return baseAnalytics;
                });
    }

    /**
     * On API 23 and up, a non-blank BASE_OS shorter than 32 characters is reported; an empty,
     * blank or longer one falls back to "Android", as do older releases.
     */
    public final String getOsName(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Strings.isEmptyOrWhitespace(Build.VERSION.BASE_OS) &&
                Build.VERSION.BASE_OS.length() < 32){
            return Build.VERSION.BASE_OS;
        } else {
            return "Android";
        }
    }
}
