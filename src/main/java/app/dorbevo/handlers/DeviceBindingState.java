package app.dorbevo.handlers;

/**
 * Plain mutable holder; fields default to false, null and 0.
 */
public final class DeviceBindingState {
    public boolean enabled;
    public String token;
    public long timestamp;
}
