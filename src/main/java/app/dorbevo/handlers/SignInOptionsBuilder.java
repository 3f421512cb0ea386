package app.dorbevo.handlers;



import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import android.accounts.Account;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Result of a router login test (MikroTikClient.testLogin). Fields are typed Object or
 * Serializable so that the non-1 constructor can fill them with strings; RouterCheckResultTask
 * reads such an instance as a plain result holder.
 */
public final class SignInOptionsBuilder {
    public String serverClientId;
    public String hostedDomain;
    public String accountName;
    public Object account;
    public boolean forceCodeExchange;
    public boolean requestIdToken;
    public boolean forceRefreshToken;
    public Serializable scopes;
    public Object extensions;

    /**
     * Type 1 starts with an empty scope set and extension map. Any other type fills scopes and
     * account with strings.
     */
    public SignInOptionsBuilder(int type) {
        if (type != 1) {
            this.forceCodeExchange = false;
            this.forceRefreshToken = false;
            this.requestIdToken = false;
            this.serverClientId = "";
            this.hostedDomain = "";
            this.accountName = "";
            this.scopes = "";
            this.account = "";
            this.extensions = null;
            return;
        }
        this.scopes = new HashSet();
        this.extensions = new HashMap();
    }
}
