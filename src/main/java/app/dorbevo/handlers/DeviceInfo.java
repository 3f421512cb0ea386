/*
 * Plain holder that MikroTikClient.getDeviceInfo fills; a null result, not empty fields, marks an
 * unreadable router.
 */
package app.dorbevo.handlers;

/**
 * Identity and hardware data read from a router. Fields start as "" so callers can test them
 * with isEmpty().
 */
public final class DeviceInfo {
    public String identity = "";
    public String model = "";
    public String serialNumber = "";
    public String version = "";
    public String vendor = "";
}
