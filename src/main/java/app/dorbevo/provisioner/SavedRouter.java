/*
 * Holds one router's connection details and device identity. It converts them to and from JSON
 * with Gson, using the public field names as keys.
 */
package app.dorbevo.provisioner;

import com.google.gson.Gson;

public class SavedRouter {
    public String id;
    public String name;
    public String host;
    public String username;
    public String password;
    public int portApi = 8728;
    public int portHttp = 80;
    public String identity = "";
    public String serialNumber = "";
    public String model = "";
    public long lastConnected = 0;

    public SavedRouter() {
        this.lastConnected = System.currentTimeMillis();
    }

    /**
     * Fills the gaps so that a host alone gives a usable record: id and name fall back to the
     * host, username to admin, and ports of zero or less to 8728 and 80. Other nulls become empty
     * strings.
     */
    public SavedRouter(String id, String name, String host, String username, String password,
                               int portApi, int portHttp, String identity, String serialNumber, String model) {
        this.id = (id != null && !id.isEmpty()) ? id : host;
        this.name = (name != null && !name.isEmpty()) ? name : host;
        this.host = host;
        this.username = (username != null) ? username : "admin";
        this.password = (password != null) ? password : "";
        this.portApi = (portApi > 0) ? portApi : 8728;
        this.portHttp = (portHttp > 0) ? portHttp : 80;
        this.identity = (identity != null) ? identity : "";
        this.serialNumber = (serialNumber != null) ? serialNumber : "";
        this.model = (model != null) ? model : "";
        this.lastConnected = System.currentTimeMillis();
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Returns null instead of throwing when the text cannot be parsed, so callers must check the
     * result.
     */
    public static SavedRouter fromJson(String json) {
        try {
            return new Gson().fromJson(json, SavedRouter.class);
        } catch (Exception e) {
            return null;
        }
    }
}
