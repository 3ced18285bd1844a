/*
 * Gives a wall-clock time taken from NTP servers, falling back to the device clock until the first
 * reply arrives. The constructor seeds timeRelay with the system time, then on an io thread
 * resolves the server names and polls one server every 30 minutes. Each reply is stored with the
 * elapsedRealtime at which it arrived, and getCurrentTime adds the elapsed time since then. A
 * failed query advances serverIndex to the next resolved address. dispose stops the polling.
 */
package app.time;

import android.os.SystemClock;

import com.garvidor.common.interfaces.IDisposable;
import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.net.ntp.NTPUDPClient;

import timber.log.Timber;

@Singleton
public class AccurateTimeProvider implements TimeSource, IDisposable {
    public static final String[] NTP_SERVERS = new String[]{
            "time.google.com",
            "time.apple.com",
            "pool.ntp.org"
    };
    /**
     * Index into addresses; it only moves forward, wrapping round, when a query fails.
     */
    public int serverIndex = 0;
    public final ArrayList<InetAddress> addresses = new ArrayList<>();
    public final NTPUDPClient ntpClient;
    public final BehaviorRelay<Timestamp2> timeRelay;
    public final Disposable subscription;

    public enum TimeSourceType {
        SYSTEM, NTP
    }

    /**
     * One clock reading: baseTime is in epoch milliseconds, and baseElapsedRealtime is the
     * elapsedRealtime at which baseTime held.
     */
    public static class Timestamp2 {
        public Timestamp2(long baseTime, long baseElapsedRealtime, TimeSourceType type){
            this.baseTime = baseTime;
            this.baseElapsedRealtime = baseElapsedRealtime;
        }

        public long baseTime;
        public long baseElapsedRealtime;
    }

    private void onNtpError(Throwable error){
        Timber.w(error, "AccurateTimeProvider NTP failed: %s", error.getMessage());
        // With three resolved addresses, failures move the index 0, 1, 2, 0, so each server is
        // tried in turn.
        serverIndex = (serverIndex + 1) % addresses.size();
    }

    @Inject public AccurateTimeProvider(){
        ntpClient = new NTPUDPClient();
        // A lost reply fails the query after 10 seconds instead of blocking the poll forever.
        ntpClient.setDefaultTimeout(10_000);
        timeRelay = BehaviorRelay.createDefault(new Timestamp2(System.currentTimeMillis(), SystemClock.elapsedRealtime(), TimeSourceType.SYSTEM));
        subscription = Completable.fromAction(()->{
            // prepare valid addresses
            for(String ntpServer: NTP_SERVERS){
                try {
                    addresses.add(InetAddress.getByName(ntpServer));
                } catch (Exception ex){
                    Timber.w(ex, "AccurateTimeProvider name resolution failed: %s", ex.getMessage());
                }
            }
            // An empty list throws so that the retry handler tries resolution again after 5
            // seconds; addresses is only filled when it was empty, so retries never add
            // duplicates.
            if(addresses.isEmpty()){
                throw new IllegalArgumentException();
            }
        }).retryWhen(errs->errs.takeWhile(err->err instanceof IllegalArgumentException).flatMap(err->Flowable.timer(5, TimeUnit.SECONDS, Schedulers.computation())))
                .andThen(Observable.interval(0, 30, TimeUnit.MINUTES, Schedulers.computation())
                .map(tick-> ntpClient.getTime(addresses.get(serverIndex)).getMessage().getReceiveTimeStamp().getTime())
                .doOnError(this::onNtpError)
                .retryWhen(errs->errs.flatMap(err->Observable.timer(5, TimeUnit.SECONDS, Schedulers.computation()))))
                .subscribeOn(Schedulers.io())
                .subscribe(time->{
                    // The server's receive timestamp is paired with the local elapsedRealtime at
                    // arrival.
                    timeRelay.accept(new Timestamp2(time, SystemClock.elapsedRealtime(), TimeSourceType.NTP));
                    Timber.d("AccurateTimeProvider we have time: %s", time.toString());
                }, error->{
                    Timber.e(error, "AccurateTimeProvider failed: %s", error.getMessage());
                });
    }

    @Override public Single<Date> getCurrentTime() {
        // Deferring makes each subscriber compute the time when it subscribes, not when the Single
        // was created.
        return Single.defer(() -> {
            final Timestamp2 value = timeRelay.getValue();
            // For example, baseTime 1,000,000 stored at elapsed 50,000 and read at elapsed 53,500
            // gives 1,003,500. elapsedRealtime keeps counting through deep sleep and is unaffected
            // by changes to the wall clock.
            final long delta = SystemClock.elapsedRealtime() - value.baseElapsedRealtime;
            final long currentTime = value.baseTime + delta;
            return Single.just(new Date(currentTime));
        });
    }

    @Override
    public void dispose() {
        if(subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }
        // Closes the socket the first query opened; nothing polls any more.
        ntpClient.close();
    }
}
