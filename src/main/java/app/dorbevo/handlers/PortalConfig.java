/*
 * Plain mutable holder with public fields and no methods or checks, so callers set and read every
 * value directly; until assigned, the strings and store list are null and the three flags are
 * false.
 */
package app.dorbevo.handlers;

import java.util.List;

/**
 * Captive-portal template settings edited in PortalTemplateActivity, saved to its preferences and
 * turned into HTML by portal.Preconditions. Stores use DeviceSettings: name in host, country in
 * user, schedule in password, location in token and contact in label.
 */
public final class PortalConfig {
    public String style;
    public String hotspotName;
    public String welcomeMessage;
    public String accentColor;
    public String plansText;
    public String whatsapp;
    public String footerText;
    public boolean qrEnabled;
    public boolean plansEnabled;
    public boolean storesEnabled;
    public List<DeviceSettings> stores;
}
