/*
 * Drives the app's RouterOS API code against the router from StandIns.router() on loopback. A
 * session is opened and logged in the way the app does it, commands go through
 * MikroTikClient.sendCommand, and results are checked both in the replies and in the router's own
 * tables. A second group of helpers captures a real MNDP datagram and removes chosen fields from
 * it, to check how MndpDiscovery parses packets and which ones it lists. The test that renames the
 * router restores the name in a finally block.
 */
package app.dorbevo.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.dorbevo.provisioner.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import routeros.RouterOsStandIn;

/**
 * Issue 5: the RouterOS API word protocol as the app speaks it (RouterSessionStore.writeWord,
 * readSentences, login; MikroTikClient.sendCommand, testLogin) and MNDP packet parsing
 * (MndpDiscovery), against the RouterOS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterProtocolTest {

    /** The RouterOS stand-in; its FTP port 21 may be held for a moment by another test JVM on this machine. */
    private static RouterOsStandIn router() throws Exception {
        // Retries every half second for up to 90 seconds, but only on BindException; any other
        // failure is thrown at once, and the last BindException is rethrown once the deadline
        // passes.
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            try {
                return StandIns.router();
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(500);
            }
        }
    }

    /** An API connection logged in as the app does it. */
    private static Socket session(RouterOsStandIn router) throws IOException {
        // A 3-second connect limit and a 4-second read timeout make a stalled router fail the test
        // instead of hanging it.
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", router.apiPort), 3000);
        socket.setSoTimeout(4000);
        RouterSessionStore.login(socket.getInputStream(), socket.getOutputStream(), router.user, router.password);
        return socket;
    }

    /**
     * Repeats unit and cuts the result to exactly length characters, not bytes: repeat("año-",
     * 300) is 75 units, 300 characters but 375 UTF-8 bytes, while repeat("x", 20000) is 20000
     * bytes.
     */
    private static String repeat(String unit, int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(unit);
        return sb.substring(0, length);
    }

    @Test
    public void wordsLongerThan127And16383BytesGoBothWays() throws Exception {
        RouterOsStandIn router = router();
        // 300 bytes takes the two-byte length prefix, 20000 bytes the three-byte one ("ñ" is two bytes in UTF-8).
        String medium = repeat("año-", 300);
        String large = repeat("x", 20000);
        try (Socket socket = session(router)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Each script is added, checked in the router's table, printed back through the API
            // and then removed, so the same names work on the next run.
            for (String[] script : new String[][]{{"p9-medium", medium}, {"p9-large", large}}) {
                // An add ends in "!done =ret=*N": no rows, and the reply is read to its end.
                ArrayList added = MikroTikClient.sendCommand(in, out, "/system/script/add", "=name=" + script[0], "=source=" + script[1]);
                assertTrue(added.isEmpty());
                // The script just added is the table's last row, so it is compared without a
                // lookup by name.
                List<Map<String, String>> stored = router.table("/system/script");
                assertEquals(script[1], stored.get(stored.size() - 1).get("source"));
                // "?name=" is a query word, so the print returns only the matching row.
                ArrayList<Map<String, String>> printed = MikroTikClient.sendCommand(in, out, "/system/script/print", "?name=" + script[0]);
                assertEquals(1, printed.size());
                assertEquals(script[1], printed.get(0).get("source"));
                MikroTikClient.sendCommand(in, out, "/system/script/remove", "=numbers=" + script[0]);
            }
        }
        // A value holding '=' is split at the second '=' only.
        try (Socket socket = session(router)) {
            ArrayList<Map<String, String>> rows = MikroTikClient.sendCommand(socket.getInputStream(), socket.getOutputStream(),
                    "/system/script/add", "=name=p9-eq", "=source=:local a=1");
            assertTrue(rows.isEmpty());
            rows = MikroTikClient.sendCommand(socket.getInputStream(), socket.getOutputStream(), "/system/script/print", "?name=p9-eq");
            // Had the value been split at its last '=', only "1" would come back here.
            assertEquals(":local a=1", rows.get(0).get("source"));
            MikroTikClient.sendCommand(socket.getInputStream(), socket.getOutputStream(), "/system/script/remove", "=numbers=p9-eq");
        }
    }

    @Test
    public void trapIsThrownWithTheRouterMessageAndTheConnectionStaysInStep() throws Exception {
        RouterOsStandIn router = router();
        try (Socket socket = session(router)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            try {
                // *FFFF is an id with no matching row, so the router answers with a !trap whose
                // message is "no such item".
                MikroTikClient.sendCommand(in, out, "/ip/hotspot/user/remove", "=.id=*FFFF");
                fail("a !trap reply must throw");
            } catch (IOException trap) {
                assertEquals("no such item", trap.getMessage());
            }
            // The "!done" that follows the "!trap" was consumed, so the next reply is the next command's.
            ArrayList<Map<String, String>> identity = MikroTikClient.sendCommand(in, out, "/system/identity/print");
            assertEquals("MikroTik", identity.get(0).get("name"));
        }
    }

    @Test
    public void loginOutcomesAreToldApart() throws Exception {
        RouterOsStandIn router = router();
        // A plain socket instead of session(), because the login call itself is what is tested
        // here.
        try (Socket socket = new Socket("127.0.0.1", router.apiPort)) {
            try {
                RouterSessionStore.login(socket.getInputStream(), socket.getOutputStream(), "admin", "mala");
                fail("a rejected login must throw");
            } catch (IOException rejected) {
                assertEquals("Login API rechazado en MikroTik", rejected.getMessage());
            }
        }

        // A router that takes the connection and drops it is unreachable, not a wrong password.
        try (ServerSocket dropper = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listener accepts one connection, reads a single byte or end of stream, and then
            // closes, so testLogin meets a connection that is dropped rather than refused.
            Thread closer = new Thread(() -> {
                try (Socket s = dropper.accept()) {
                    s.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            closer.start();
            SignInOptionsBuilder dropped = new MikroTikClient("127.0.0.1", "admin", "clave123", dropper.getLocalPort(), 80).testLogin();
            // join makes sure the accepting thread has finished before the listener closes.
            closer.join();
            // Both flags false is the outcome this test expects when the connection is dropped.
            assertFalse(dropped.forceCodeExchange);
            assertFalse(dropped.forceRefreshToken);
        }
    }

    /** The stand-in's MNDP announcement, as the app's socket receives it. */
    private static byte[] announcement(RouterOsStandIn router) throws Exception {
        // Binds to loopback on a free port and asks the router to announce to it; the 3-second
        // timeout fails the test if nothing arrives.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            socket.setSoTimeout(3000);
            router.announce(socket.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            socket.receive(packet);
            // Only getLength() bytes are kept, so the unused tail of the 2048-byte buffer is never
            // parsed.
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
    }

    /** The packet without one type-length-value field. */
    private static byte[] without(byte[] packet, int type) {
        // Copies the 4-byte header unchanged, then walks fields made of a 2-byte big-endian type,
        // a 2-byte big-endian length and that many value bytes. For example, 00 05 00 08 is type 5
        // with 8 value bytes, so i moves on by 12.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(packet, 0, 4);
        // The i + 4 <= length guard stops at a trailing fragment too short to hold a field header,
        // and that fragment is dropped.
        for (int i = 4; i + 4 <= packet.length; ) {
            int t = ((packet[i] & 0xFF) << 8) | (packet[i + 1] & 0xFF);
            int len = ((packet[i + 2] & 0xFF) << 8) | (packet[i + 3] & 0xFF);
            if (t != type) out.write(packet, i, 4 + len);
            i += 4 + len;
        }
        return out.toByteArray();
    }

    @Test
    public void mndpAnnouncementIsParsedAndIncompleteOnesAreRejected() throws Exception {
        RouterOsStandIn router = router();
        byte[] packet = announcement(router);

        RouterHolder found = MndpDiscovery.parsePacket(packet, packet.length, "127.0.0.1");
        assertEquals("4C:5E:1C:3A:7B:92", found.mac);
        assertEquals("MikroTik", found.identity);
        assertEquals("7.14.3 (stable)", found.version);
        assertEquals("hAP ac^2", found.board);
        assertEquals("MNDP Broadcast", found.source);
        assertTrue(MndpDiscovery.isValidRouter(found));
        // Only the datagram's own length counts: a cut packet loses the fields past the cut.
        assertEquals("", MndpDiscovery.parsePacket(packet, 14, "127.0.0.1").board);

        // Without a board the router is not listed.
        byte[] noBoard = without(packet, 12);
        // without(packet, 12) removes the field that carries the board, leaving the rest of the
        // packet intact.
        assertFalse(MndpDiscovery.isValidRouter(MndpDiscovery.parsePacket(noBoard, noBoard.length, "127.0.0.1")));
        // Without an identity it is still listed, as "MikroTik".
        router.api("/system/identity/set", "=name=Torre-Sur");
        try {
            byte[] renamed = announcement(router);
            assertEquals("Torre-Sur", MndpDiscovery.parsePacket(renamed, renamed.length, "127.0.0.1").identity);
            byte[] noIdentity = without(renamed, 5);
            RouterHolder anonymous = MndpDiscovery.parsePacket(noIdentity, noIdentity.length, "127.0.0.1");
            assertEquals("MikroTik", anonymous.identity);
            assertTrue(MndpDiscovery.isValidRouter(anonymous));
        } finally {
            router.api("/system/identity/set", "=name=MikroTik");
        }
        // Only IPv4 sources are accepted.
        assertFalse(MndpDiscovery.isValidRouter(MndpDiscovery.parsePacket(packet, packet.length, "fe80::1")));
        // A length of 3 is shorter than the 4-byte header, so parsePacket returns null instead of
        // a holder.
        assertNull(MndpDiscovery.parsePacket(packet, 3, "127.0.0.1"));
    }
}
