/*
 * Launcher tied to one key, one contract and one registry object. q0 starts a request for the key
 * and r0 passes the key to registry.f. q0 looks the key up in registry.b. A stored Integer is used
 * as the request code and is passed with the contract and input to registry.b(...), while a
 * missing entry raises IllegalStateException. Both methods run the same steps for every value of
 * o.
 */
package androidx.activity.result;

import contract.ResultContract;
import launcher.LauncherBase;

public final class d_2 extends LauncherBase {

    public final int o;
    public final g_2 r;
    public final String p;
    public final ResultContract q;

    public d_2(g_2 registry, String key, ResultContract contract, int kind) {
        this.o = kind;
        this.r = registry;
        this.p = key;
        this.q = contract;
    }

    public final void q0(Object input) {
        ResultContract contract = this.q;
        String key = this.p;
        g_2 registry = this.r;
        switch (this.o) {
            case 0: {
                Integer requestCode = (Integer) registry.b.get(key);
                if (requestCode != null) {
                    // The key is added to registry.d before the call and removed again if the call
                    // throws, so a launch that fails does not leave the key in registry.d; after a
                    // successful call it stays there.
                    registry.d.add(key);
                    try {
                        registry.b(requestCode, contract, input);
                        return;
                    } catch (Exception e) {
                        registry.d.remove(key);
                        // The same exception is rethrown after the cleanup, so the caller sees the
                        // original failure.
                        throw e;
                    }
                }
                // Reached only when registry.b holds no request code for this key; nothing is
                // added to registry.d in that case.
                StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
                sb.append(contract);
                sb.append(" and input ");
                sb.append(input);
                sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
                throw new IllegalStateException(sb.toString());
            }
            default: {
                Integer requestCode = (Integer) registry.b.get(key);
                if (requestCode != null) {
                    registry.d.add(key);
                    try {
                        registry.b(requestCode, contract, input);
                        return;
                    } catch (Exception e) {
                        registry.d.remove(key);
                        throw e;
                    }
                }
                StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
                sb.append(contract);
                sb.append(" and input ");
                sb.append(input);
                sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
                throw new IllegalStateException(sb.toString());
            }
        }
    }

    public final void r0() {
        int kind = this.o;
        String key = this.p;
        g_2 registry = this.r;
        switch (kind) {
            case 0:
                // r0 never touches registry.d itself; any cleanup is left to registry.f.
                registry.f(key);
                break;
            default:
                registry.f(key);
                break;
        }
    }
}
