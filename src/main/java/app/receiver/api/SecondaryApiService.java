package app.receiver.api;

/**
 * The Retrofit service of the secondary (web) API. The library makes no call on it.
 */
public interface SecondaryApiService {
}
