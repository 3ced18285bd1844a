/*
 * Watches device network changes and, when connectivity returns while the Garvidor library is
 * started but not running, asks IntentSender to start it again. It also offers a one-shot check of
 * whether the internet is reachable. The watch is subscribed once in the constructor, so it begins
 * when the injected singleton is first built and runs on the io scheduler. checkInternetAvailable
 * races two probes, each configured through InternetObservingSettings with its own
 * PieWalledGardenStrategy. It resolves true as soon as either probe succeeds, or false once both
 * fail.
 */
package app.auth;

import android.content.Context;

import app.manager.IntentSender;

import com.garvidor.library.Garvidor;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Provides observable of connectivity status of device
 */
@Singleton
public class ConnectivityStatusManager {
    /**
     * Held so callers share the sender that the reconnect subscription below uses.
     */
    public final IntentSender intentSender;

    /**
     * Settings for the first probe; strategy failures are logged as Timber warnings and turned
     * into a false result instead of a stream error.
     */
    public final InternetObservingSettings primarySettings = InternetObservingSettings.builder()
            .strategy(new PieWalledGardenStrategy(PRIMARY_URL))
            .errorHandler(Timber::w)
            .build();
    /**
     * Same as the primary settings but with the fallback endpoint, so a single blocked endpoint
     * alone does not make checkInternetAvailable report offline.
     */
    public final InternetObservingSettings fallbackSettings = InternetObservingSettings.builder()
            .strategy(new PieWalledGardenStrategy(FALLBACK_URL))
            .errorHandler(Timber::w)
            .build();

    /**
     * Shared with the connectivity filter: it is true only until the first event arrives, whatever
     * that event is, so the state reported at subscription never triggers a start.
     */
    public boolean firstEvent = true;

    @Inject
    public ConnectivityStatusManager(Context context,
                                     IntentSender intentSender) {
        this.intentSender = intentSender;

        Observable<Connectivity> connectionObserver = ReactiveNetwork.observeNetworkConnectivity(context);

        connectionObserver
                .filter(connectivity -> {
                    // Example: events available, unavailable, available give false (first event),
                    // false (not available) and true; only the third reaches the Garvidor check.
                    // firstEvent is cleared after every event, not only after available ones.
                    boolean returnValue;
                    if (connectivity.available()) {
                        returnValue = !firstEvent;
                    } else {
                        returnValue = false;
                    }
                    firstEvent = false;
                    return returnValue;
                })
                .filter(connectivity -> Garvidor.getInstance().isStarted() && !Garvidor.getInstance().isRunning())
                .subscribeOn(Schedulers.io())
                .subscribe(connectivity -> {
                            // Reached only for a later available event while Garvidor is started
                            // but not running.
                            intentSender.sendStart(null, null);
                        },
                        (throwable) -> Timber.w(throwable, "ConnectivityStatusManager connectionObserver error: %s", throwable.getMessage()));
    }

    /**
     * Probe endpoints given to the two strategies. As compile-time constants they are already set
     * when the instance field initializers above run.
     */
    private final static String PRIMARY_URL = "https://clients3.google.com/generate_204";
    private final static String FALLBACK_URL = "https://www.google.cn/generate_204";

    /**
     * Returns a Single that emits true if either probe answers and false if both fail or the race
     * ends undecided. Any error is logged and mapped to false by onErrorReturn.
     */
    public Single<Boolean> checkInternetAvailable() {
        // Booleans become 1 or 0 so they can share a three-state value with -1, which means no
        // answer yet.
        Observable<Integer> primary = ReactiveNetwork.checkInternetConnectivity(primarySettings)
                .map(b -> b ? 1 : 0)
                .toObservable();
        Observable<Integer> fallback = ReactiveNetwork.checkInternetConnectivity(fallbackSettings)
                .map(b -> b ? 1 : 0)
                .toObservable();

        // Each side starts with -1 so combineLatest can emit as soon as the first probe answers,
        // and a probe error becomes 0. Trace: primary 0 with fallback -1 gives -1, which is
        // filtered out; fallback then 1 gives 1, so the result is true. If both sides complete
        // without a decided pair, first(false) supplies false.
        return Observable.combineLatest(
                        Observable.merge(Observable.just(-1), primary)
                                .onErrorReturnItem(0),
                        Observable.merge(Observable.just(-1), fallback)
                                .onErrorReturnItem(0),
                        (primaryState, fallbackState) -> {
                            if (primaryState == 1 || fallbackState == 1) {
                                return 1; // At least one is available
                            }
                            if (primaryState == 0 && fallbackState == 0) {
                                return 0; // Both are not available
                            }
                            // Reached when one side is still -1 and the other is 0 or -1, for
                            // example (0, -1).
                            return -1; // Not determined
                        })
                .filter(r -> r != -1) // Filter not determined
                .map(r -> r == 1) // Cast to boolean (if result == 1 is true, else is false)
                .first(false) // Take the first after the above sequence
                .onErrorReturn(throwable -> {
                    Timber.w(throwable, "ConnectivityStatusManager isAvailable error: %s", throwable.getMessage());
                    return false;
                })
                .subscribeOn(Schedulers.io());
    }
}
