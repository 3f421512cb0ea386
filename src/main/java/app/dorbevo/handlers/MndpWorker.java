/*
 * Runs background jobs over a shared MndpDiscovery engine, reading its running flag,
 * multicastSocket, routers list and listener. Both loops re-check the flag and the socket on every
 * pass, so the engine must set running and open the socket before starting them, and clearing the
 * flag or closing the socket stops them. The receive loop feeds parsed routers into the engine
 * while the probe loop sends probes and expires stale entries.
 */
package app.dorbevo.handlers;

import android.util.Log;

import app.dorbevo.provisioner.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Worker task of MndpDiscovery: mode 0 sends one probe, 1 runs the receive loop,
 * 2 runs the probe loop, any other mode reports the router count to the activity.
 */
public final class MndpWorker implements Runnable {
    public final int mode;
    public final MndpDiscovery engine;

    public MndpWorker(MndpDiscovery engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                byte[] probe = new byte[4];
                engine.broadcastPacket(probe);
                return;
            }
            case 1: {
                MndpDiscovery engine = this.engine;
                // One 2048-byte buffer is reused for every datagram; longer datagrams are
                // truncated to it by DatagramPacket.
                byte[] buffer = new byte[2048];
                while (engine.running) {
                    DatagramSocket sock = engine.multicastSocket;
                    if (sock == null || sock.isClosed()) break;
                    int length;
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, 2048);
                        engine.multicastSocket.receive(packet);
                        length = packet.getLength();
                        // Datagrams of four bytes or fewer, the size of the probe sent by this
                        // class, are dropped unparsed.
                        if (length <= 4) continue;
                        String addr = packet.getAddress().getHostAddress();
                        if (addr != null && addr.startsWith("/")) addr = addr.substring(1);
                        // Strips a leading slash and an IPv6 zone suffix, so fe80::1%wlan0 becomes
                        // fe80::1.
                        if (addr != null && addr.contains("%")) addr = addr.substring(0, addr.indexOf('%'));
                        RouterHolder router = MndpDiscovery.parsePacket(packet.getData(), length, addr);
                        if (router != null && MndpDiscovery.isValidRouter(router)) engine.addOrUpdateRouter(router);
                    } catch (SocketException e) {
                        // Closing the socket from another thread unblocks receive with a
                        // SocketException, which ends the loop.
                        break;
                    } catch (Exception e) {
                        Log.w("VoucherNetMndpEngine", "Error in Rx loop: " + e.getMessage());
                    }
                }
                return;
            }
            case 2: {
                MndpDiscovery engine = this.engine;
                byte[] probe = new byte[4];
                while (engine.running) {
                    DatagramSocket sock = engine.multicastSocket;
                    if (sock == null || sock.isClosed()) break;
                    try {
                        engine.broadcastPacket(probe);
                        engine.expireRouters();
                        // Probes every 2.5 s while no router is known and every 10 s once any is,
                        // with expiry running once per probe.
                        int delay = engine.routers.isEmpty() ? 2500 : 10000;
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        Log.w("VoucherNetMndpEngine", "Error in Tx Loop: " + e.getMessage());
                        // After an unexpected error the loop waits 2.5 s before retrying, and an
                        // interrupt during that wait also ends it.
                        try { Thread.sleep(2500); } catch (InterruptedException ex) { break; }
                    }
                }
                return;
            }
            default: {
                // Counts a copy of the routers list and hands the size to the listener's prefs,
                // which is cast to MainActivity and throws ClassCastException if it is anything
                // else.
                RouterSessionStore listener = this.engine.listener;
                ArrayList<RouterHolder> routersList = new ArrayList(this.engine.routers);
                int i = MainActivity.DEFAULT_SCREEN;
                ((MainActivity) listener.prefs).updateDiscoveredCount(routersList.size());
                return;
            }
        }
    }
}
