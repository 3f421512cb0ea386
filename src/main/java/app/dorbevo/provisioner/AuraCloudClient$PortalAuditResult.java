/*
 * Audit of a router's hotspot portal: whether the router answered, hotspot settings, plan text and
 * count, and what is missing.
 */
package app.dorbevo.provisioner;

import java.util.ArrayList;
import java.util.List;

public class AuraCloudClient$PortalAuditResult {
    public List<String> availableInterfaces = new ArrayList<>();
    public String dnsName = "";
    public boolean hasPlans = false;
    public String hotspotAddress = "";
    public boolean hotspotConfigured = false;
    public String hotspotInterface = "";
    /**
     * The list fields start empty, so callers can iterate them even when the audit failed.
     */
    public List<String> missingProfiles = new ArrayList<>();
    public List<String> missingWalledGarden = new ArrayList<>();
    public String mikrotikError = "";
    public boolean mikrotikReachable = false;
    public String plansText = "";
    public int plansCount = 0;
    /**
     * Stays false unless filled in, so a blank result never counts as ready.
     */
    public boolean readyForTemplate = false;
    public String routerId = "";
    public boolean success = false;
    public String message = "";
}
