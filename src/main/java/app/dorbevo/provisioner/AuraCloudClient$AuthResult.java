/*
 * Sign-in result carrying token, tenant id, profile name and saved routers; routers starts empty,
 * never null.
 */
package app.dorbevo.provisioner;

import java.util.ArrayList;
import java.util.List;

public class AuraCloudClient$AuthResult {
    public String email = "";
    public String message = "";
    public String name = "";
    public List<SavedRouter> routers = new ArrayList<>();
    public boolean success = false;
    public String tenantId = "";
    public String token = "";
}
