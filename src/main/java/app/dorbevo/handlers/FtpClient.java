/*
 * Uploads byte arrays to a server over FTP on port 21, with the control channel on a plain socket.
 * connectAndLogin must run first: it opens the socket, sets reader and writer, checks the 220
 * greeting, logs in and selects binary type. upload then reuses those streams and opens a passive
 * data connection for each file. Every command and reply passes through sendCommand and readReply,
 * and any failure surfaces as an IOException that carries the server's reply.
 */
package app.dorbevo.handlers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Cliente FTP mínimo (protocolo RFC 959 en modo pasivo) para subir archivos a MikroTik.
 */
public final class FtpClient implements Closeable {
    public final String host;
    public final int port;
    public Socket socket;
    public BufferedReader reader;
    public OutputStream writer;

    public FtpClient(String host) {
        this.host = host;
        this.port = 21;
    }

    /**
     * The one timeout bounds both the connect and every later read on the control socket. A null
     * user becomes admin and a null password an empty one. PASS is sent only after a 331 reply, so
     * a server that answers 230 at once skips it.
     */
    public void connectAndLogin(String user, int timeoutMs, String pass) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = socket.getOutputStream();
        String banner = readReply();
        if (!banner.startsWith("220")) throw new IOException("FTP Banner inválido de MikroTik: " + banner);
        sendCommand("USER " + (user != null ? user : "admin"));
        String loginResp = readReply();
        if (loginResp.startsWith("331")) {
            sendCommand("PASS " + (pass != null ? pass : ""));
            loginResp = readReply();
        }
        if (!loginResp.startsWith("230")) throw new IOException("Login FTP rechazado por MikroTik: " + loginResp);
        sendCommand("TYPE I");
        readReply();
    }

    public void upload(String filename, byte[] data) throws IOException {
        sendCommand("PASV");
        String pasvResp = readReply();
        if (!pasvResp.startsWith("227")) throw new IOException("Fallo en modo PASV FTP: " + pasvResp);
        int openIdx = pasvResp.indexOf('(');
        int closeIdx = pasvResp.indexOf(')');
        if (openIdx < 0 || closeIdx < 0) throw new IOException("Respuesta PASV corrupta: " + pasvResp);
        String inside = pasvResp.substring(openIdx + 1, closeIdx);
        String[] parts = inside.split(",");
        if (parts.length < 6) throw new IOException("Respuesta PASV incompleta: " + pasvResp);
        // Only the last two numbers of the tuple form the port, as high and low byte: for
        // (a,b,c,d,19,136) the port is 19*256+136 = 5000. The data socket still goes to the
        // control host, and a non-numeric field throws NumberFormatException.
        int dataPort = Integer.parseInt(parts[4].trim()) * 256
                + Integer.parseInt(parts[5].trim());
        try (Socket dataSocket = new Socket()) {
            dataSocket.connect(new InetSocketAddress(host, dataPort), 4500);
            dataSocket.setSoTimeout(9000);
            sendCommand("STOR " + filename);
            String storResp = readReply();
            if (!storResp.startsWith("150") && !storResp.startsWith("125")) {
                throw new IOException("Fallo al iniciar STOR para " + filename + ": " + storResp);
            }
            OutputStream out = dataSocket.getOutputStream();
            out.write(data);
            out.flush();
            // Closing the data socket marks end of file, and only then does the server send its
            // 226 reply.
            dataSocket.close();
            String doneResp = readReply();
            if (!doneResp.startsWith("226")) throw new IOException("Fallo al transferir " + filename + ": " + doneResp);
        }
    }

    @Override
    public void close() {
        try { if (writer != null) sendCommand("QUIT"); } catch (Exception ignored) {}
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
    }

    public void sendCommand(String cmd) throws IOException {
        String full = cmd + "\r\n";
        writer.write(full.getBytes(StandardCharsets.UTF_8));
        writer.flush();
    }

    /**
     * A multi-line reply such as 230-Welcome is skipped up to the line that starts with 230 and a
     * space, and that line is returned. If the stream ends first, the first line is returned.
     */
    public String readReply() throws IOException {
        String first = reader.readLine();
        if (first == null) throw new EOFException("Conexión FTP cerrada inesperadamente.");
        // respuesta multilínea con guión
        if (first.length() >= 4 && first.charAt(3) == '-') {
            String prefix = first.substring(0, 3) + " ";
            String line;
            do {
                line = reader.readLine();
                if (line == null) return first;
            } while (!line.startsWith(prefix));
            return line;
        }
        return first;
    }
}
