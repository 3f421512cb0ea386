/*
 * Holds a device's host, label, password, token and user as plain mutable fields.
 */
package app.dorbevo.handlers;

public final class DeviceSettings {
	public String host;
    public String label;
    public String password;
    public String token;
    public String user;

    public DeviceSettings() {
    }
}
