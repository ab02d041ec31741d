package fr.selvavia.mail.ui;

import fr.selvavia.mail.model.MailContent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Toutes les transformations appliquées au HTML d'un courriel avant affichage : résolution des pièces
 * jointes embarquées, désinfection pour la visionneuse intégrée, génération d'une version « lisible »
 * pour le rendu dégradé, et conversion d'un texte brut avec repérage des liens.
 */
final class HtmlSanitizer {

    /** Propriétés CSS qu'on accepte de garder ; le reste (position, animation, …) est jeté. */
    private static final Set<String> CSS_ALLOWED = Set.of("color", "background-color", "font-weight",
            "font-style", "font-size", "font-family", "text-align", "text-decoration", "vertical-align",
            "margin", "margin-top", "margin-bottom", "margin-left", "margin-right",
            "padding", "padding-top", "padding-bottom", "padding-left", "padding-right");

    /** URL nue dans un texte brut (http(s) ou www...). */
    private static final Pattern URL = Pattern.compile("(https?://[^\\s<>\"']+|www\\.[^\\s<>\"']+)");

    private HtmlSanitizer() {
    }

    /** Écrit les pièces jointes embarquées sur le disque, indexées par cid. */
    static Map<String, File> writeInline(MailContent c, File dir) {
        // Keyed by cid; a part whose write fails is left out, so the caller's lookup returns null
        // for it.
        Map<String, File> out = new HashMap<>();
        for (var e : c.inline.entrySet()) {
            try {
                // The cid hash keeps two parts with the same file name apart; the same cid always
                // maps to the same file across calls.
                File f = new File(dir, Integer.toHexString(e.getKey().hashCode()) + "_"
                        + Ui.safeFileName(e.getValue().name));
                // Rewrites only when the size differs, so reopening a message reuses files already
                // written.
                if (f.length() != e.getValue().data.length) Files.write(f.toPath(), e.getValue().data);
                out.put(e.getKey(), f);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * HTML complet pour le navigateur intégré : les cid: sont réécrits vers les fichiers, les scripts,
     * cadres, objets embarqués, gestionnaires d'événements et URL javascript: retirés, et un charset
     * UTF-8 ajouté s'il manque.
     */
    static String forBrowser(String html, Map<String, File> cids) {
        Document d = Jsoup.parse(html);
        // Only src values starting exactly with "cid:" are matched; substring(4) strips that
        // prefix to get the map key.
        for (Element img : d.select("img[src^=cid:]")) {
            File f = cids.get(img.attr("src").substring(4));
            if (f != null) img.attr("src", f.toURI().toString());
        }
        d.select("script, iframe, frame, frameset, object, embed, applet, base").remove();
        // Only refresh metas are dropped; other http-equiv values such as content-type stay.
        d.select("meta[http-equiv]").removeIf(m -> m.attr("http-equiv").trim().equalsIgnoreCase("refresh"));
        for (Element e : d.getAllElements()) {
            // Names are gathered first and removed after the loop, so the attribute list is not
            // changed while it is being iterated.
            List<String> drop = new ArrayList<>();
            for (Attribute a : e.attributes()) {
                String k = a.getKey().toLowerCase(Locale.ROOT);
                // The "on" prefix catches every event handler, and also any other attribute whose
                // name starts with "on".
                if (k.startsWith("on") || k.equals("srcdoc") || isScriptUrl(a.getValue())) {
                    drop.add(a.getKey());
                }
            }
            drop.forEach(e::removeAttr);
        }
        // Adds UTF-8 only when no meta charset exists, so a charset the message declares is kept.
        if (d.head().selectFirst("meta[charset]") == null) {
            d.head().prependElement("meta").attr("charset", "UTF-8");
        }
        return d.outerHtml();
    }

    /** Vrai si la valeur d'attribut est une URL qui exécuterait du code dans le navigateur. */
    private static boolean isScriptUrl(String value) {
        // Whitespace and control characters are removed before the prefix test, so "java\tscript:"
        // or a leading space are still caught.
        String v = value.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
        return v.startsWith("javascript:") || v.startsWith("vbscript:") || v.startsWith("data:text/html");
    }

    /** Nettoie pour le rendu dégradé (Swing) : enlève tout ce que Swing ne sait pas montrer, garde le reste. */
    static String forSwing(String html, Map<String, File> cids, File tmpDir) {
        Document d = Jsoup.parse(html);

        // Jamais rendus, de toute façon.
        d.select("script, style, meta, link, title, iframe, object, embed, form, input, button, select, textarea,"
                + " svg, video, audio, noscript, base").remove();

        // Contenus masqués.
        d.body().select("[style~=(?i)display\\s*:\\s*none|visibility\\s*:\\s*hidden|mso-hide\\s*:\\s*all]")
                .remove();

        // Only the body is walked; the head has already been stripped by the removals above.
        for (Element e : d.body().getAllElements()) {
            // Attributs dangereux ou sans objet hors navigateur : gestionnaires d'événements, classes.
            List<String> drop = new ArrayList<>();
            for (Attribute a : e.attributes()) {
                String k = a.getKey().toLowerCase(Locale.ROOT);
                // The "data-" and "aria-" prefixes drop every custom data and accessibility
                // attribute, whatever its name.
                if (k.startsWith("on") || k.equals("class") || k.startsWith("data-") || k.startsWith("aria-")) {
                    drop.add(a.getKey());
                }
            }
            drop.forEach(e::removeAttr);

            // CSS : on ne garde qu'une liste réduite de propriétés (neutralise positionnement absolu,
            // fixed, translate, dimensions énormes…).
            if (e.hasAttr("style")) {
                String s = filterCss(e.attr("style"));
                // A style in which no declaration survives is removed rather than left empty.
                if (s.isEmpty()) e.removeAttr("style"); else e.attr("style", s);
            }

            // Tableaux à largeur fixe (≥ 400) : fluidifier.
            String w = e.attr("width");
            // "600px" becomes "600" so the numeric test below applies; the stripped value is also
            // written back on elements that are not tables.
            if (w.endsWith("px")) e.attr("width", w = w.replace("px", ""));
            // Three or four digits from 400 up: "400" through "9999". Percent values and smaller
            // widths are left alone.
            if (w.matches("\\d{3,4}") && Integer.parseInt(w) >= 400 && e.tagName().matches("table|td|th")) {
                e.attr("width", "100%");
            }

            if (e.tagName().equals("img")) {
                String src = e.attr("src");
                if (src.startsWith("cid:")) {
                    File f = cids.get(src.substring(4));
                    // A cid with no written file has nothing to show, so the image is removed.
                    if (f != null) e.attr("src", f.toURI().toString()); else e.remove();
                } else if (src.startsWith("data:")) {
                    // data: décodé dans un fichier temporaire.
                    try {
                        int comma = src.indexOf(',');
                        // Whatever follows the first comma is decoded as base64; if there is no
                        // comma, indexOf gives -1 and the whole string is decoded.
                        byte[] bytes = Base64.getMimeDecoder().decode(src.substring(comma + 1));
                        // Named from the hash of the full data URL, so the same image reuses the
                        // same file.
                        File f = new File(tmpDir, "data-" + Integer.toHexString(src.hashCode()) + ".img");
                        if (f.length() != bytes.length) Files.write(f.toPath(), bytes);
                        e.attr("src", f.toURI().toString());
                    } catch (Exception ex) {
                        // Bad base64 or a write error removes the image rather than leaving a
                        // data: src.
                        e.remove();
                    }
                } else if (!src.startsWith("http")) {
                    // Anything other than cid, data or an http(s) prefix (relative paths, file:)
                    // is dropped.
                    e.remove();
                }
                // Dimensions exotiques qui cassent la mise en page.
                if (e.attr("width").endsWith("%")) e.removeAttr("width");
                if (e.attr("height").endsWith("%") || e.attr("height").equals("auto")) e.removeAttr("height");
                // Pixel-espion : retiré.
                if ("1".equals(e.attr("width")) && "1".equals(e.attr("height"))) {
                    e.remove();
                }
            }
        }
        // A body-level style is dropped after filtering, so no page-wide background or margin
        // remains.
        d.body().removeAttr("style");
        return "<html><body>" + d.body().html() + "</body></html>";
    }

    /** Filtre minimal de CSS : seules les propriétés sûres passent, sans valeur sournoise. */
    private static String filterCss(String style) {
        StringBuilder out = new StringBuilder();
        // Splitting on ';' also splits a ';' inside a quoted value; the fragments are then checked
        // on their own.
        for (String decl : style.split(";")) {
            int i = decl.indexOf(':');
            // Declarations with no colon, or a colon at position 0 (no property name), are
            // skipped.
            if (i <= 0) continue;
            String prop = decl.substring(0, i).trim().toLowerCase(Locale.ROOT);
            // "!important" is dropped from the value itself; the rule is kept, but without the
            // priority.
            String val = decl.substring(i + 1).replace("!important", "").trim();
            String lv = val.toLowerCase(Locale.ROOT);
            if (!CSS_ALLOWED.contains(prop) || val.isEmpty()) continue;
            // Valeurs refusées : couleurs rgba / hsl, var(), calc(), url(), mots-clés génériques.
            if (lv.contains("rgba") || lv.contains("var(") || lv.contains("calc(") ||
                lv.contains("inherit") || lv.contains("initial") || lv.contains("hsl") || 
                lv.contains("transparent") || lv.contains("auto") || lv.contains("url(")) {
                continue;
            }
            // Marges, retraits et taille de police : uniquement des nombres (px ou pt).
            if ((prop.startsWith("margin") || prop.startsWith("padding") || prop.equals("font-size")) &&
                !lv.matches("[0-9.\\s]+(px|pt)?(\\s+[0-9.]+(px|pt)?)*")) {
                continue;
            }
            // Pas de marges négatives.
            if (prop.startsWith("margin") && lv.contains("-")) {
                continue;
            }
            out.append(prop).append(':').append(val).append(';');
        }
        return out.toString();
    }

    /** Texte brut → HTML minimal avec les URL transformées en liens cliquables. */
    static String textToHtml(String text) {
        // URLs are looked for in the raw text and each piece is escaped on its own, so a link ends
        // where its URL ends: "<https://x.fr/a.pdf>" links to "https://x.fr/a.pdf", not to an
        // escaped "&gt;".
        String raw = text == null ? "" : text;
        Matcher m = URL.matcher(raw);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String u = m.group(1);
            String href = u.startsWith("www.") ? "http://" + u : u;
            sb.append(Ui.esc(raw.substring(last, m.start())))
                    .append("<a href=\"").append(Ui.esc(href)).append("\">").append(Ui.esc(u)).append("</a>");
            last = m.end();
        }
        sb.append(Ui.esc(raw.substring(last)));
        String body = sb.toString().replace("\r\n", "\n").replace("\n", "<br>")
                .replace("  ", "&nbsp; ");
        return "<html><body><div>" + body + "</div></body></html>";
    }
}
