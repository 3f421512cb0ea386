/*
 * Assembles complete HTML pages as strings, each through the same head() and foot() wrapper. Only
 * the middle part differs between login, alogin, status and logout. Text taken from PortalConfig
 * always passes through esc(). Router variables such as $(username) are written as literal text
 * for the router to fill in. The login page adds the optional plans and stores cards and the
 * optional contact link. With preview set, the form does nothing when submitted.
 */
package portal;

import app.dorbevo.handlers.DeviceSettings;
import app.dorbevo.handlers.PortalConfig;
import app.dorbevo.handlers.VoucherSpec;

/**
 * Builds the captive-portal pages installed in the router's hotspot folder (login, alogin,
 * status, logout) from a PortalConfig. The login page posts to $(link-login-only) with the ticket
 * PIN as username. preview=true gives the same page without MikroTik $(...) variables, for the
 * editor's WebView.
 */
public final class Preconditions {

    /**
     * Private and empty: every method is static.
     */
    private Preconditions() {
    }

    /** The editor preview: the login page. */
    public static String buildHtml(PortalConfig config, boolean preview) {
        return buildLoginHtml(config, preview);
    }

    public static String buildLoginHtml(PortalConfig config, boolean preview) {
        StringBuilder b = new StringBuilder();
        // The login page needs no extra head tags.
        head(b, config, "");
        b.append("<div class=\"card\">\n");
        b.append("<h1>").append(esc(config.hotspotName)).append("</h1>\n");
        b.append("<p class=\"dim\">").append(esc(config.welcomeMessage)).append("</p>\n");
        // The $(if error) block is left out of the preview because a WebView would show the raw
        // template text.
        if (!preview) {
            b.append("$(if error)<div class=\"err\">$(error)</div>$(endif)\n");
        }
        // Tickets are hotspot users whose name is the PIN and whose password is empty, as in the
        // login URL printed on the ticket's QR code.
        b.append("<form name=\"login\" method=\"post\" action=\"").append(preview ? "#" : "$(link-login-only)").append("\"")
                .append(preview ? " onsubmit=\"return false\"" : "").append(">\n");
        if (!preview) {
            b.append("<input type=\"hidden\" name=\"dst\" value=\"$(link-orig)\">\n");
            b.append("<input type=\"hidden\" name=\"popup\" value=\"true\">\n");
        }
        b.append("<input type=\"hidden\" name=\"password\" value=\"\">\n");
        // Outside the preview the field is prefilled with $(username), so after a failed login the
        // typed PIN comes back.
        b.append("<input id=\"pin\" name=\"username\" type=\"text\" placeholder=\"PIN de tu ficha\" autocomplete=\"off\"")
                .append(preview ? "" : " value=\"$(username)\"").append(">\n");
        b.append("<button type=\"submit\" class=\"btn\">Conectar</button>\n");
        b.append("</form>\n");
        if (config.qrEnabled) {
            // The photo of the ticket's QR is decoded by api.qrserver.com (allowed in the walled
            // garden); a login URL gives its username parameter, any other text is the PIN itself.
            b.append("<input id=\"qrfile\" type=\"file\" accept=\"image/*\" capture=\"environment\" style=\"display:none\" onchange=\"readQr(this)\">\n");
            b.append("<button type=\"button\" class=\"btn alt\" onclick=\"document.getElementById('qrfile').click()\">&#128247; Escanear QR de mi ficha</button>\n");
            // Any failure, including a reply without j[0].symbol, reaches the catch and shows the
            // alert. An empty decoded value fills the field with "" and does not submit.
            b.append("<script>\nfunction readQr(input) {\n  if (!input.files.length) return;\n")
                    .append("  var fd = new FormData(); fd.append('file', input.files[0]);\n")
                    .append("  fetch('https://api.qrserver.com/v1/read-qr-code/', {method: 'POST', body: fd})\n")
                    .append("    .then(function (r) { return r.json(); })\n")
                    .append("    .then(function (j) {\n")
                    .append("      var t = j[0].symbol[0].data || '';\n")
                    .append("      var m = t.match(/[?&](username|pin)=([^&]+)/);\n")
                    .append("      document.getElementById('pin').value = decodeURIComponent(m ? m[2] : t).trim();\n")
                    .append("      if (document.getElementById('pin').value) document.login.submit();\n")
                    .append("    })\n")
                    .append("    .catch(function () { alert('No se pudo leer el código QR'); });\n}\n</script>\n");
        }
        b.append("</div>\n");
        plans(b, config);
        stores(b, config);
        if (!blank(config.whatsapp)) {
            // Only digits go into the link. Example: "+1 (555) 010" becomes "1555010", while the
            // visible label keeps the original text, escaped.
            String digits = config.whatsapp.replaceAll("[^0-9]", "");
            b.append("<a class=\"btn wa\" href=\"https://wa.me/").append(digits).append("\">&#128172; WhatsApp ")
                    .append(esc(config.whatsapp)).append("</a>\n");
        }
        foot(b, config);
        return b.toString();
    }

    /** Shown after a successful login; it goes on to the page the customer asked for. */
    public static String buildAloginHtml(PortalConfig config) {
        StringBuilder b = new StringBuilder();
        // After 2 seconds the router's $(link-redirect) page loads on its own; the button below
        // lets the user go there sooner.
        head(b, config, "<meta http-equiv=\"refresh\" content=\"2; url=$(link-redirect)\">");
        b.append("<div class=\"card\">\n<h1>&#9989; ¡Conectado!</h1>\n");
        b.append("<p>").append(esc(config.hotspotName)).append("</p>\n");
        b.append("<p class=\"dim\">Ficha $(username) · IP $(ip)</p>\n");
        b.append("<a class=\"btn\" href=\"$(link-redirect)\">Continuar</a>\n</div>\n");
        foot(b, config);
        return b.toString();
    }

    /** Session status with the ticket's remaining time and traffic, and the logout button. */
    public static String buildStatusHtml(PortalConfig config) {
        StringBuilder b = new StringBuilder();
        // The refresh meta tag is emitted only when the router supplies a refresh timeout.
        head(b, config, "$(if refresh-timeout)<meta http-equiv=\"refresh\" content=\"$(refresh-timeout-secs)\">$(endif)");
        b.append("<div class=\"card\">\n<h1>").append(esc(config.hotspotName)).append("</h1>\n");
        b.append("<table>\n");
        b.append("<tr><td>Ficha</td><td>$(username)</td></tr>\n");
        b.append("<tr><td>IP</td><td>$(ip)</td></tr>\n");
        b.append("<tr><td>Conectado</td><td>$(uptime)</td></tr>\n");
        // The remaining-time and remaining-data rows appear only when the router has those values.
        b.append("$(if session-time-left)<tr><td>Tiempo restante</td><td>$(session-time-left)</td></tr>$(endif)\n");
        b.append("$(if remain-bytes-total)<tr><td>Datos restantes</td><td>$(remain-bytes-total-nice)</td></tr>$(endif)\n");
        b.append("<tr><td>Descarga / Subida</td><td>$(bytes-out-nice) / $(bytes-in-nice)</td></tr>\n");
        b.append("</table>\n");
        // The form posts to $(link-logout) with erase-cookie turned on.
        b.append("<form action=\"$(link-logout)\" method=\"post\"><input type=\"hidden\" name=\"erase-cookie\" value=\"on\">")
                .append("<button type=\"submit\" class=\"btn alt\">Cerrar sesión</button></form>\n</div>\n");
        foot(b, config);
        return b.toString();
    }

    public static String buildLogoutHtml(PortalConfig config) {
        StringBuilder b = new StringBuilder();
        head(b, config, "");
        b.append("<div class=\"card\">\n<h1>Sesión cerrada</h1>\n");
        b.append("<p class=\"dim\">Ficha $(username) · Tiempo usado $(uptime)</p>\n");
        b.append("<a class=\"btn\" href=\"$(link-login)\">Volver a conectar</a>\n</div>\n");
        foot(b, config);
        return b.toString();
    }

    /** One card per plans_text line: name, price (subtitle) and the speed/data details. */
    private static void plans(StringBuilder b, PortalConfig config) {
        // Nothing is added when the plans are turned off or the text is blank.
        if (!config.plansEnabled || blank(config.plansText)) return;
        b.append("<div class=\"card\">\n<h2>Planes</h2>\n");
        // Lines that parse to null or to an empty name are skipped; the card heading still
        // appears.
        for (String line : config.plansText.split("\n")) {
            VoucherSpec p = VoucherSpec.parse(line);
            if (p == null || p.name.isEmpty()) continue;
            b.append("<div class=\"row\"><div><b>").append(esc(p.name)).append("</b><br><span class=\"dim\">")
                    .append(esc(p.extras)).append("</span></div><div class=\"price\">").append(esc(p.subtitle))
                    .append("</div></div>\n");
        }
        b.append("</div>\n");
    }

    /** Points of sale: name in host, country in user, schedule in password, location in token, contact in label. */
    private static void stores(StringBuilder b, PortalConfig config) {
        if (!config.storesEnabled || config.stores == null || config.stores.isEmpty()) return;
        b.append("<div class=\"card\">\n<h2>Puntos de venta</h2>\n");
        // Every store field is escaped, and each optional line is left out when blank.
        for (DeviceSettings s : config.stores) {
            b.append("<div class=\"row\"><div><b>&#127978; ").append(esc(s.host)).append("</b>");
            if (!blank(s.user)) b.append("<br><span class=\"dim\">&#128205; ").append(esc(s.user)).append("</span>");
            if (!blank(s.password)) b.append("<br><span class=\"dim\">&#128339; ").append(esc(s.password)).append("</span>");
            if (!blank(s.token)) b.append("<br><span class=\"dim\">&#128506; ").append(esc(s.token)).append("</span>");
            if (!blank(s.label)) b.append("<br><span class=\"dim\">&#128222; ").append(esc(s.label)).append("</span>");
            b.append("</div></div>\n");
        }
        b.append("</div>\n");
    }

    private static void head(StringBuilder b, PortalConfig config, String extraHead) {
        // Example: "#abc" or "#6366f1aa" are kept, while "red" or null fall back to the default
        // accent. Checking against the pattern stops other text from reaching the CSS.
        String accent = config.accentColor != null && config.accentColor.matches("#[0-9a-fA-F]{3,8}") ? config.accentColor : "#6366f1";
        // Page, card, text, dimmed text and field colours per style; "dark" is the fallback.
        String[] c;
        // The index order is used below: c[0] page background, c[1] card, c[2] text, c[3] dimmed
        // text and borders, c[4] fields and row dividers.
        if ("neon".equals(config.style)) {
            c = new String[]{"#05010f", "#12092a", "#e0e7ff", "#a5b4fc", "#0a0418"};
        } else if ("minimal".equals(config.style)) {
            c = new String[]{"#f8fafc", "#ffffff", "#0f172a", "#64748b", "#f1f5f9"};
        } else if ("store".equals(config.style)) {
            c = new String[]{"#fff7ed", "#ffffff", "#1c1917", "#78716c", "#fef3c7"};
        } else {
            c = new String[]{"#0f172a", "#1e293b", "#f1f5f9", "#94a3b8", "#0f172a"};
        }
        // Only the neon style adds the accent-coloured shadow and border to cards.
        String glow = "neon".equals(config.style) ? "box-shadow:0 0 18px " + accent + ";border:1px solid " + accent + ";" : "";
        b.append("<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\">\n");
        b.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        b.append("<meta http-equiv=\"pragma\" content=\"no-cache\">\n");
        // Added without escaping, so callers' meta tags and $(...) variables reach the page as
        // written.
        b.append(extraHead).append("\n");
        b.append("<title>").append(esc(config.hotspotName)).append("</title>\n<style>\n");
        b.append("body{margin:0;padding:16px;font-family:sans-serif;background:").append(c[0]).append(";color:").append(c[2]).append(";}\n");
        b.append(".card{max-width:420px;margin:0 auto 16px;padding:20px;border-radius:16px;background:").append(c[1]).append(";").append(glow).append("}\n");
        b.append("h1{margin:0 0 8px;font-size:24px;text-align:center;color:").append(accent).append(";}\n");
        b.append("h2{margin:0 0 12px;font-size:18px;}\n");
        b.append("p{text-align:center;}\n.dim{color:").append(c[3]).append(";font-size:13px;}\n");
        b.append("input[type=text]{box-sizing:border-box;width:100%;padding:14px;margin:8px 0;border-radius:10px;border:1px solid ")
                .append(c[3]).append(";background:").append(c[4]).append(";color:").append(c[2]).append(";font-size:18px;text-align:center;}\n");
        b.append(".btn{display:block;box-sizing:border-box;width:100%;max-width:420px;margin:8px auto;padding:14px;border:0;border-radius:10px;")
                .append("text-align:center;text-decoration:none;font-size:16px;font-weight:bold;color:#fff;background:").append(accent).append(";}\n");
        b.append(".alt{background:transparent;color:").append(accent).append(";border:1px solid ").append(accent).append(";}\n");
        b.append(".wa{background:#25d366;}\n");
        b.append(".err{padding:10px;margin:8px 0;border-radius:8px;background:#ef4444;color:#fff;text-align:center;}\n");
        b.append(".row{display:flex;justify-content:space-between;align-items:center;padding:10px 0;border-bottom:1px solid ").append(c[4]).append(";}\n");
        b.append(".price{font-weight:bold;font-size:18px;color:").append(accent).append(";}\n");
        b.append("table{width:100%;}td{padding:6px 0;}td+td{text-align:right;font-weight:bold;}\n");
        b.append(".foot{text-align:center;font-size:12px;color:").append(c[3]).append(";}\n");
        b.append("</style></head><body>\n");
    }

    private static void foot(StringBuilder b, PortalConfig config) {
        // A footer is added only when there is non-blank text.
        if (!blank(config.footerText)) {
            b.append("<p class=\"foot\">").append(esc(config.footerText)).append("</p>\n");
        }
        b.append("</body></html>\n");
    }

    private static boolean blank(String s) {
        // Whitespace-only text counts as blank.
        return s == null || s.trim().isEmpty();
    }

    /** HTML-escapes user text; "$" too, so the router does not read it as a $(...) variable. */
    private static String esc(String s) {
        // "&" is replaced first so the entities added afterwards are not escaped a second time.
        // Example: "a<b $5" becomes "a&lt;b &#36;5".
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;").replace("$", "&#36;");
    }
}
