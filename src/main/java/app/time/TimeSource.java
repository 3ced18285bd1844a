package app.time;

import io.reactivex.Single;

import java.util.Date;

/**
 * Supplies the current time as a Date, delivered through a Single.
 */
public interface TimeSource {
    Single<Date> getCurrentTime();
}
