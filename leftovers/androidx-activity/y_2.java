/*
 * Routes a back action to the most recently added callback in deque b whose flag a is set, or to
 * the fallback runnable when no such callback exists. On API 33 and above it also keeps the
 * platform callback d registered with dispatcher e only while some callback in b has a set. d
 * recomputes that state into g and calls c only when it changes, and c uses f to avoid registering
 * or unregistering twice. e must be assigned before any registration can happen.
 */
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.C_2;
import androidx.fragment.app.J_2;

import checks.NullChecks;
import collections.DequeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public final class y_2 {

    public final Runnable a;
    public final DequeList b = new DequeList();
    public C_2 c;
    public OnBackInvokedCallback d;
    public OnBackInvokedDispatcher e;
    public boolean f;
    public boolean g;

    public y_2(Runnable runnable) {
        this.a = runnable;
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 33 field d stays null, so c never registers anything.
        if (sdkInt >= 33) {
            // The callback form depends on the API level
            this.d = sdkInt >= 34
                    ? v_2.a.a(new q_2(this, 0), new q_2(this, 1), new r_2(this, 0), new r_2(this, 1))
                    : t_2.a.a(new r_2(this, 2));
        }
    }

    /**
     * Does nothing once the owner's lifecycle state is DESTROYED; otherwise it stores a
     * lifecycle-bound cancellable in callback.b, refreshes the enabled state and sets callback.c
     * to an x_2 built from this object.
     */
    public final void a(androidx.lifecycle.r_2 owner, C_2 callback) {
        NullChecks.checkParameter("onBackPressedCallback", callback);
        androidx.lifecycle.t_2 lifecycle = owner.g();
        if (lifecycle.f == androidx.lifecycle.m_2.DESTROYED) {
            return;
        }
        callback.b.add(new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, callback));
        d();
        callback.c = new x_2(0, this);
    }

    public final void b() {
        Object obj;
        DequeList deque = this.b;
        // Starting the iterator at size() walks from newest to oldest, so the last-added callback
        // with a set is chosen.
        ListIterator listIterator = deque.listIterator(deque.size());
        while (true) {
            if (!listIterator.hasPrevious()) {
                obj = null;
                break;
            } else {
                obj = listIterator.previous();
                if (((C_2) obj).a) {
                    break;
                }
            }
        }
        C_2 callback = (C_2) obj;
        // c is cleared before dispatching, whether or not a callback is found.
        this.c = null;
        if (callback != null) {
            // When a callback is found, its d is called with w(true), then L() runs if d.h.a is
            // set and d.g.b() runs otherwise; the fallback runnable is skipped.
            J_2 manager = callback.d;
            manager.w(true);
            if (manager.h.a) {
                manager.L();
            } else {
                manager.g.b();
            }
            return;
        }
        // The fallback runs only when no callback has a set; a null runnable makes the back action
        // do nothing.
        Runnable runnable = this.a;
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void c(boolean enabled) {
        OnBackInvokedDispatcher dispatcher = this.e;
        if (dispatcher != null) {
            OnBackInvokedCallback callback = this.d;
            if (callback != null) {
                t_2 api = t_2.a;
                // f records whether callback d is currently registered with e, so repeated calls
                // with the same value do nothing.
                if (enabled && !this.f) {
                    api.b(dispatcher, 0, callback);
                    this.f = true;
                } else if (!enabled && this.f) {
                    api.c(dispatcher, callback);
                    this.f = false;
                }
            }
        }
    }

    public final void d() {
        boolean wasEnabled = this.g;
        boolean hasEnabled = false;
        DequeList deque = this.b;
        // An empty deque leaves hasEnabled false without iterating.
        if (!(deque instanceof Collection) || !deque.isEmpty()) {
            Iterator it = deque.iterator();
            while (it.hasNext()) {
                if (((C_2) it.next()).a) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.g = hasEnabled;
        // The registration changes only on a transition; for example, g going from false to true
        // registers once.
        if (hasEnabled != wasEnabled && Build.VERSION.SDK_INT >= 33) {
            c(hasEnabled);
        }
    }
}
