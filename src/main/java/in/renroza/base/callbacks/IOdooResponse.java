package in.renroza.base.callbacks;

/**
 * Listener type of the server calls; the calls here are synchronous and take none.
 */
public interface IOdooResponse {
}
