/*
 * Applies changes to the list of discovered routers on the main screen, which it reaches through
 * owner.listener.prefs. Card views are kept in discoveredRouterViews under the key mac + "_" + ip,
 * and that map, the discoveredRouters list and the layout are changed together. Mode 0 refreshes
 * an existing card. Mode 1 adds a card when the key is new and then resets the scan display. Any
 * other mode removes the card and its router.
 */
package app.dorbevo.handlers;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.dorbevo.provisioner.MainActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RouterViewUpdater implements Runnable {
    public final int mode;
    public final MndpDiscovery owner;
    public final RouterHolder router;

    public RouterViewUpdater(MndpDiscovery owner, RouterHolder router, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.router = router;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        RouterHolder router = this.router;
        MndpDiscovery owner = this.owner;
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner.listener.prefs;
                int stateFlag = MainActivity.STATE_FLAG;
                mainActivity.updateDiscoveredRouterCard(router);
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) owner.listener.prefs;
                int stateFlag2 = MainActivity.STATE_FLAG;
                mainActivity2.getClass();
                // The key joins MAC and IP, so the same device at a new IP gets a card of its own.
                String key = router.mac + "_" + router.ip;
                HashMap cardViews = mainActivity2.discoveredRouterViews;
                if (!cardViews.containsKey(key)) {
                    ArrayList routers = mainActivity2.discoveredRouters;
                    routers.add(router);
                    String cardKey = router.mac + "_" + router.ip;
                    if (!cardViews.containsKey(cardKey)) {
                        View card = LayoutInflater.from(mainActivity2).inflate(2131427402, mainActivity2.discoveredRoutersLayout, false);
                        MaterialCardView cardView = (MaterialCardView) card.findViewById(2131231007);
                        TextView nameText = (TextView) card.findViewById(2131231623);
                        TextView boardText = (TextView) card.findViewById(2131231626);
                        TextView addressText = (TextView) card.findViewById(2131231624);
                        TextView detailText = (TextView) card.findViewById(2131231625);
                        MaterialButton connectButton = (MaterialButton) card.findViewById(2131230957);
                        // An empty identity falls back to a generic label.
                        nameText.setText(router.identity.isEmpty() ? "MikroTik Router" : router.identity);
                        boardText.setText(router.board);
                        // The model is appended after a middle dot only when it is set and is
                        // not "RouterOS".
                        String platformSuffix = !router.model.isEmpty() && !router.model.equals("RouterOS") ? " \u00b7 " + router.model : "";
                        addressText.setText("IP: " + router.ip + platformSuffix);
                        // Example: mac "AA" and version "7.1" give "MAC: AA · v7.1"; with both
                        // empty, only "En línea" is shown.
                        detailText.setText((!router.mac.isEmpty() ? "MAC: " + router.mac + " \u00b7 " : "")
                                + (!router.version.isEmpty() ? "v" + router.version : "En l\u00ednea"));
                        int tintColor;
                        // The router matching the session's stored IP is labelled CONECTADO with
                        // its own tint; every other router shows CONECTAR.
                        if (mainActivity2.sessionStore.hasRouterIp() && router.ip.equals(mainActivity2.sessionStore.getRouterIp())) {
                            connectButton.setText("CONECTADO");
                            tintColor = -15309516;
                        } else {
                            connectButton.setText("CONECTAR");
                            tintColor = -14395451;
                        }
                        connectButton.setBackgroundTintList(ColorStateList.valueOf(tintColor));
                        // Card and button share one ClickHandler with code 7. The long press uses
                        // RouterLongClickListener mode 2, which opens the menu only for the
                        // connected router.
                        ClickHandler clickListener = new ClickHandler(mainActivity2, 7, router);
                        cardView.setOnClickListener(clickListener);
                        connectButton.setOnClickListener(clickListener);
                        cardView.setOnLongClickListener(new RouterLongClickListener(mainActivity2, router, 2));
                        cardViews.put(cardKey, card);
                        mainActivity2.discoveredRoutersLayout.addView(card);
                    }
                    mainActivity2.updateDiscoveredCount(routers.size());
                }
                RouterSessionStore callback = owner.listener;
                CopyOnWriteArrayList foundRouters = owner.routers;
                ArrayList snapshot = new ArrayList<>(foundRouters);
                ((MainActivity) callback.prefs).updateDiscoveredCount(snapshot.size());
                RouterSessionStore callback2 = owner.listener;
                new ArrayList<>(foundRouters);
                MainActivity mainActivity4 = (MainActivity) callback2.prefs;
                // This runs even when the key already existed, so every mode-1 update hides the
                // progress indicator and resets the scan button text.
                mainActivity4.discoveryProgress.setVisibility(View.GONE);
                mainActivity4.discoveryScanButton.setText("\ud83d\udd0d Forzar Sondeo MNDP");
                return;
            default:
                MainActivity mainActivity3 = (MainActivity) owner.listener.prefs;
                int stateFlag3 = MainActivity.STATE_FLAG;
                mainActivity3.getClass();
                String removedKey = router.mac + "_" + router.ip;
                // remove returns null for an unknown key, and in that case the layout, the list
                // and the count are left unchanged.
                View view = (View) mainActivity3.discoveredRouterViews.remove(removedKey);
                if (view != null) {
                    mainActivity3.discoveredRoutersLayout.removeView(view);
                    ArrayList arrayList2 = mainActivity3.discoveredRouters;
                    arrayList2.remove(router);
                    mainActivity3.updateDiscoveredCount(arrayList2.size());
                    return;
                }
                return;
        }
    }
}
