package app.dorbevo.handlers;

import android.accounts.Account;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds GoogleSignInOptions. Fields are typed Object or Serializable so that the non-1
 * constructor can fill them with strings; RouterCheckResultTask reads such an instance as a plain
 * result holder.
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
     * account with strings, so build() throws ClassCastException at the Set cast.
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

    public final GoogleSignInOptions build() {
        // When scope o is present, scope n is removed so the two are never passed together.
        if (((Set) this.scopes).contains(GoogleSignInOptions.o)) {
            Set set = (Set) this.scopes;
            Scope scope = GoogleSignInOptions.n;
            if (set.contains(scope)) {
                ((Set) this.scopes).remove(scope);
            }
        }
        // Requesting an ID token adds scope m when there is no account or the scope set is
        // non-empty.
        if (this.requestIdToken && (this.account == null || !((Set) this.scopes).isEmpty())) {
            ((Set) this.scopes).add(GoogleSignInOptions.m);
        }
        // The scopes are copied into a new list, so later edits to this builder don't reach the
        // built options.
        return new GoogleSignInOptions(3, new ArrayList((Set) this.scopes), (Account) this.account, this.requestIdToken, this.forceCodeExchange, this.forceRefreshToken, this.serverClientId, this.hostedDomain, (Map) this.extensions, this.accountName);
    }

    public SignInOptionsBuilder(GoogleSignInOptions options) {
        this.scopes = new HashSet();
        this.extensions = new HashMap();
        g0.a_2.f(options);
        // Replaces the empty set assigned above with a copy of the given options' scopes.
        this.scopes = new HashSet(options.b);
        this.forceCodeExchange = options.e;
        this.forceRefreshToken = options.f;
        this.requestIdToken = options.d;
        this.serverClientId = options.g;
        this.account = options.c;
        this.hostedDomain = options.h;
        this.extensions = GoogleSignInOptions.c(options.i);
        this.accountName = options.j;
    }
}
