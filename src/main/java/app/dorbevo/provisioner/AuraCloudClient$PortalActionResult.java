/*
 * Outcome of a portal action, listing each step taken; the list starts empty.
 */
package app.dorbevo.provisioner;

import java.util.ArrayList;
import java.util.List;

public class AuraCloudClient$PortalActionResult {
    public List<String> actionsTaken = new ArrayList<>();
    public String message = "";
    public boolean success = false;
}
