package app.net;

/**
 * Has no methods; builders come from implementations such as Tls12ClientFactory.
 */
public interface ClientBuilderFactory {
}
