package app.dorbevo.handlers;

/**
 * Plain mutable holder; fields default to false, "" and 0.
 */
public final class DeviceBindingState {
    public boolean active;
    public String target = "";
    public long filteredPackets;
}
