/*
 * Builds ESC/POS byte streams for three kinds of receipts and sends two of them to a Bluetooth
 * printer over an RFCOMM serial link. Receipt builders write printer commands and ISO-8859-1 text
 * into a byte buffer; the voucher receipt also renders a QR code through makeQrCode and
 * bitmapToEscPos. printCashCut and printVoucher open a socket to the given MAC address, write one
 * built receipt, and turn every failure into a false result.
 */
package app.dorbevo.handlers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import app.dorbevo.provisioner.VoucherPlan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class ThermalPrinter {

    /**
     * Standard Serial Port Profile service UUID, used to open the RFCOMM socket in both print
     * methods.
     */
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // ── QR code generation ──────────────────────────────────────────────────

    public static Bitmap makeQrCode(int size, String content) {
        // Encodes content as a UTF-8 QR code with a one-module quiet zone and paints it black on
        // white; the bitmap takes the matrix size, which ZXing may make larger than size. Any
        // encoding failure, such as empty content, returns null.
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE, size, size, hints);
            int w = m.getWidth();
            int h = m.getHeight();
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    // ── ESC/POS raster bitmap ───────────────────────────────────────────────

    public static byte[] bitmapToEscPos(Bitmap bitmap) {
        // Rows are packed eight pixels per byte, so a 130-pixel-wide bitmap needs (130 + 7) / 8 =
        // 17 bytes per row, the last byte holding two pixels and six padding bits.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int bytesPerRow = (w + 7) / 8;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // GS v 0 raster command in normal mode, followed by bytes per row and row count, each as a
        // little-endian 16-bit value.
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0x00);
        out.write(bytesPerRow & 0xFF);
        out.write((bytesPerRow >> 8) & 0xFF);
        out.write(h & 0xFF);
        out.write((h >> 8) & 0xFF);

        for (int y = 0; y < h; y++) {
            for (int bx = 0; bx < bytesPerRow; bx++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = bx * 8 + bit;
                    if (px >= w) continue;
                    // Only the low byte of the pixel, its blue channel, is tested; below 128
                    // counts as black and sets a printed dot.
                    int color = bitmap.getPixel(px, y) & 0xFF;
                    // The leftmost pixel goes into the high bit, so three black pixels then five
                    // white ones give 0xE0; padding bits past the width stay 0 and print blank.
                    if (color < 128) b |= (1 << (7 - bit));
                }
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    // ── Receipt builders ────────────────────────────────────────────────────

    public static byte[] buildSettlementReceipt(String storeName, String adminName, long totalSold, long commission, long netToPay) throws IOException {
        // Builds the administrator settlement slip; amounts arrive in cents and print in the
        // default locale, so 12550 becomes $125.50, or $125,50 where the comma is the decimal
        // separator. A null storeName falls back to a default name but an empty one prints as a
        // blank line, and a null adminName prints as the text null.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Charset charset = StandardCharsets.ISO_8859_1;

        // ESC @ resets the printer, ESC a 1 centers text and ESC E 1 turns bold on for the header;
        // ESC a 0 and ESC E 0 later return to left-aligned normal text.
        baos.write(new byte[]{0x1B, 0x40});
        baos.write(new byte[]{0x1B, 0x61, 0x01});
        baos.write(new byte[]{0x1B, 0x45, 0x01});
        baos.write("================================\n".getBytes(charset));
        baos.write("     RECIBO DE LIQUIDACION      \n".getBytes(charset));
        baos.write("       CORTE ADMINISTRADOR      \n".getBytes(charset));
        baos.write("================================\n".getBytes(charset));

        baos.write(new byte[]{0x1B, 0x45, 0x00});
        baos.write(((storeName != null ? storeName : "Tienda POS") + "\n").getBytes(charset));

        String timeStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
        baos.write(("Fecha: " + timeStr + "\n").getBytes(charset));
        baos.write(("Liquidador: " + adminName + "\n").getBytes(charset));

        baos.write("--------------------------------\n".getBytes(charset));
        baos.write(new byte[]{0x1B, 0x61, 0x00});
        baos.write(String.format(Locale.getDefault(), "Total Vendido:   $%.2f MXN\n", totalSold / 100.0).getBytes(charset));
        baos.write(String.format(Locale.getDefault(), "Comision Tienda: $%.2f MXN\n", commission / 100.0).getBytes(charset));
        baos.write(new byte[]{0x1B, 0x45, 0x01});
        baos.write(String.format(Locale.getDefault(), "Neto Recibido:   $%.2f MXN\n", netToPay / 100.0).getBytes(charset));

        baos.write(new byte[]{0x1B, 0x45, 0x00});
        // The new-balance line is fixed text and does not depend on any argument.
        baos.write("Nuevo Saldo:     $0.00 MXN\n".getBytes(charset));
        baos.write("Nota: Liquidación presencial\n".getBytes(charset));

        baos.write("--------------------------------\n".getBytes(charset));
        baos.write("\n\n\n".getBytes(charset));
        baos.write(new byte[]{0x1B, 0x61, 0x01});
        baos.write("________________________________\n".getBytes(charset));
        baos.write("  Firma Administrador / Tienda \n".getBytes(charset));
        // ESC d 4 feeds four lines and GS V 66 0 feeds to the cutting position and cuts.
        baos.write(new byte[]{0x1B, 0x64, 0x04});
        baos.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
        return baos.toByteArray();
    }

    /**
     * Builds the cashier's daily cash-cut slip; the store name falls back to a default when null
     * or empty, and the cashier line is left out in both cases. Text goes through ISO-8859-1,
     * where String.getBytes replaces any character outside that set with a question mark.
     */
    public static byte[] buildCashCutReceipt(String storeName, String cashierName, int ticketsSold, int totalCents, int commissionCents, int netToPayCents, String paymentMode, int newBalanceCents) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Charset charset = StandardCharsets.ISO_8859_1;

        baos.write(new byte[]{0x1B, 0x40});
        baos.write(new byte[]{0x1B, 0x61, 0x01});
        baos.write(new byte[]{0x1B, 0x45, 0x01});
        baos.write("================================\n".getBytes(charset));
        baos.write("      CORTE DE CAJA DIARIO      \n".getBytes(charset));
        baos.write("================================\n".getBytes(charset));

        baos.write(new byte[]{0x1B, 0x45, 0x00});
        baos.write(((storeName != null && !storeName.isEmpty() ? storeName : "VOUCHERNET POS") + "\n").getBytes(charset));

        String timeStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
        baos.write(("Fecha: " + timeStr + "\n").getBytes(charset));
        if (cashierName != null && !cashierName.isEmpty()) {
            baos.write(("Cajero: " + cashierName + "\n").getBytes(charset));
        }

        baos.write("--------------------------------\n".getBytes(charset));
        baos.write(new byte[]{0x1B, 0x61, 0x00});
        baos.write(String.format(Locale.getDefault(), "Fichas vendidas: %d\n", ticketsSold).getBytes(charset));
        baos.write(String.format(Locale.getDefault(), "Total Cobrado:   $%.2f MXN\n", totalCents / 100.0).getBytes(charset));
        baos.write(String.format(Locale.getDefault(), "Tu Comision:     $%.2f MXN\n", commissionCents / 100.0).getBytes(charset));

        baos.write(new byte[]{0x1B, 0x45, 0x01});
        baos.write(String.format(Locale.getDefault(), "A Entregar:      $%.2f MXN\n", netToPayCents / 100.0).getBytes(charset));

        baos.write(new byte[]{0x1B, 0x45, 0x00});
        baos.write("--------------------------------\n".getBytes(charset));
        // Only "prepaid" in any letter case labels the balance as remaining prepaid credit; any
        // other mode, null included, prints it as pending consignment debt.
        if ("prepaid".equalsIgnoreCase(paymentMode)) {
            baos.write("Modalidad:       PREPAGO\n".getBytes(charset));
            baos.write(String.format(Locale.getDefault(), "Saldo Restante:  $%.2f MXN\n", newBalanceCents / 100.0).getBytes(charset));
        } else {
            baos.write("Modalidad:       CONSIGNACION\n".getBytes(charset));
            baos.write(String.format(Locale.getDefault(), "Deuda Pendiente: $%.2f MXN\n", newBalanceCents / 100.0).getBytes(charset));
        }
        baos.write("--------------------------------\n".getBytes(charset));
        baos.write("\n\n\n".getBytes(charset));
        baos.write(new byte[]{0x1B, 0x61, 0x01});
        baos.write("________________________________\n".getBytes(charset));
        baos.write("    Firma de Conformidad       \n".getBytes(charset));
        baos.write(new byte[]{0x1B, 0x64, 0x04});
        baos.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
        return baos.toByteArray();
    }

    /**
     * Builds the voucher slip with the PIN in large type and a QR code for the login URL; plan and
     * its name and timeLimit must be non-null. A blank brand falls back to a default, and any
     * other brand is trimmed and uppercased.
     */
    public static byte[] buildVoucherReceipt(String brand, VoucherPlan plan, String code) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Charset charset = StandardCharsets.ISO_8859_1;

        baos.write(new byte[]{0x1B, 0x40});
        baos.write(new byte[]{0x1B, 0x61, 0x01});
        baos.write(new byte[]{0x1B, 0x45, 0x01});
        String brandUpper = (brand != null && !brand.trim().isEmpty()) ? brand.trim().toUpperCase() : "VOUCHERNET WIFI";
        baos.write((brandUpper + " · FICHA DE ACCESO\n").getBytes(charset));
        baos.write(new byte[]{0x1B, 0x45, 0x00});

        String planName = plan.name.toUpperCase();
        String planPrice = "$" + plan.price;
        // An empty timeLimit still leaves the parentheses, so a plan named basico with price 10
        // prints BASICO  $10 ().
        String planTime = " (" + (plan.timeLimit.isEmpty() ? "" : plan.timeLimit);
        baos.write((planName + "  " + planPrice + planTime + ")\n").getBytes(charset));

        baos.write("--------------------------------\n".getBytes(charset));
        baos.write("PIN: ".getBytes(charset));
        // GS ! 0x11 doubles width and height for the PIN only; GS ! 0 right after restores normal
        // size.
        baos.write(new byte[]{0x1D, 0x21, 0x11});
        baos.write((code + "\n").getBytes(charset));
        baos.write(new byte[]{0x1D, 0x21, 0x00});

        // The code is appended to the URL as is, and the QR is rendered at 130 pixels; when
        // encoding fails the slip prints without it.
        String loginUrl = "http://portal.vouchernet.example/login?dst=&username=" + code;
        Bitmap qr = makeQrCode(130, loginUrl);
        if (qr != null) {
            baos.write(bitmapToEscPos(qr));
        }

        String timestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
        baos.write(("\n" + timestamp + " · vouchernet.example\n").getBytes(charset));
        baos.write(new byte[]{0x1B, 0x64, 0x04});
        baos.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
        return baos.toByteArray();
    }

    // ── Socket operations ───────────────────────────────────────────────────

    public static boolean printCashCut(String mac, String storeName, String cashierName, int ticketsSold, int totalCents, int commissionCents, int netToPayCents, String paymentMode, int newBalanceCents) {
        // Returns false without connecting when the device has no Bluetooth adapter or it is off.
        // An invalid MAC, a failed connect, a build error or an interrupt also yields false, and
        // finally closes any opened socket in every case.
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return false;

            BluetoothDevice device = adapter.getRemoteDevice(mac);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();

            OutputStream output = socket.getOutputStream();
            output.write(buildCashCutReceipt(storeName, cashierName, ticketsSold, totalCents, commissionCents, netToPayCents, paymentMode, newBalanceCents));
            output.flush();
            // Keeps the link open 300 ms after flush before finally closes the socket.
            Thread.sleep(300);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Same connect, write and close sequence as printCashCut, sending the voucher slip with a 250
     * ms pause before closing.
     */
    public static boolean printVoucher(String mac, String brand, VoucherPlan plan, String code) {
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return false;

            BluetoothDevice device = adapter.getRemoteDevice(mac);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();

            OutputStream output = socket.getOutputStream();
            output.write(buildVoucherReceipt(brand, plan, code));
            output.flush();
            Thread.sleep(250);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }
    }
}
