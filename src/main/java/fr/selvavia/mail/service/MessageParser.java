/*
 * Turns fetched messages into model objects. toItem fills a list entry from envelope headers and
 * flags. parse builds the full MailContent by walking the MIME tree recursively, collecting plain
 * text, HTML, the first calendar body, attachments and cid images. Afterwards, inline images that
 * the HTML does not mention are moved to the attachments. Most header reads are guarded, so a
 * malformed header leaves a default value rather than failing the whole message.
 */
package fr.selvavia.mail.service;

import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class MessageParser {
    private MessageParser() {}

    // --- enveloppes (liste) ---

    static MailItem toItem(Message m, UIDFolder uf) throws Exception {
        MailItem it = new MailItem();
        it.folder = m.getFolder().getFullName();
        it.uid = uf.getUID(m);
        // safeFrom returns null on error. Only the first sender is kept, shown as its personal
        // name or else its address.
        Address[] from = safeFrom(m);
        if (from != null && from.length > 0) {
            it.from = personal(from[0]);
            it.fromAddress = from[0] instanceof InternetAddress ia ? ia.getAddress() : from[0].toString();
        }
        // Each header is read in its own try, so one bad header leaves only that field at its
        // default.
        try { it.to = addresses(m.getRecipients(Message.RecipientType.TO)); } catch (Exception ignored) {}
        try { it.subject = nz(m.getSubject()); } catch (Exception e) { it.subject = ""; }
        // The sent date is preferred; the received date is the fallback.
        try { it.date = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate(); }
        catch (Exception ignored) {}
        it.setFlagBits(flagBits(m.getFlags()));
        // True only when the top-level type is multipart/mixed; no parts are inspected.
        try { it.hasAttachment = m.isMimeType("multipart/mixed"); } catch (Exception ignored) {}
        try { it.size = m.getSize(); } catch (Exception ignored) {}
        // Runs last because it reads fromAddress and subject set above.
        it.category = Classifier.classify(m, it.fromAddress, it.subject);
        return it;
    }

    /**
     * Maps three IMAP flags to MailItem bits and ignores the rest, e.g. SEEN and ANSWERED give
     * SEEN|ANSWERED.
     */
    static int flagBits(Flags f) {
        return (f.contains(Flags.Flag.SEEN) ? MailItem.SEEN : 0)
                | (f.contains(Flags.Flag.FLAGGED) ? MailItem.FLAGGED : 0)
                | (f.contains(Flags.Flag.ANSWERED) ? MailItem.ANSWERED : 0);
    }

    // --- contenu complet ---

    static MailContent parse(Message m) throws Exception {
        MailContent c = new MailContent();
        // Message-ID and References are read only from MimeMessage; of the References headers,
        // only the first is kept.
        if (m instanceof MimeMessage mm) {
            c.messageId = mm.getMessageID();
            String[] refs = mm.getHeader("References");
            c.references = refs != null && refs.length > 0 ? refs[0] : null;
        }
        Address[] from = safeFrom(m);
        if (from != null && from.length > 0) {
            c.from = from[0] instanceof InternetAddress ia ? ia.toUnicodeString() : from[0].toString();
            c.fromAddress = from[0] instanceof InternetAddress ia ? ia.getAddress() : from[0].toString();
        }
        try {
            Address[] rt = m.getReplyTo();
            // Falls back to the From display string when Reply-To is absent or unreadable.
            c.replyTo = rt != null && rt.length > 0 ? addresses(rt) : c.from;
        } catch (Exception e) { c.replyTo = c.from; }
        // TO and CC share one try, so a failure on TO also leaves CC unset.
        try {
            c.to = addresses(m.getRecipients(Message.RecipientType.TO));
            c.cc = addresses(m.getRecipients(Message.RecipientType.CC));
        } catch (Exception ignored) {}
        // Unlike toItem, the subject and date reads are not guarded, so their exceptions propagate
        // to the caller.
        c.subject = nz(m.getSubject());
        c.date = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();

        StringBuilder text = new StringBuilder(), html = new StringBuilder();
        walk(m, c, text, html, 0);
        c.text = text.toString();
        // html stays null when no HTML part was found; otherwise file: image sources are stripped.
        c.html = html.length() > 0 ? withoutLocalImages(html.toString()) : null;
        // images effectivement référencées restent inline ; les autres cid partent en PJ
        for (Iterator<Map.Entry<String, MailContent.Attachment>> it = c.inline.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, MailContent.Attachment> e = it.next();
            if (c.html != null && c.html.contains(e.getKey())) continue;
            c.attachments.add(e.getValue());
            it.remove();
        }
        return c;
    }

    private static void walk(Part p, MailContent c, StringBuilder text, StringBuilder html, int depth)
            throws Exception {
        // The depth cap stops recursion after 20 nested levels.
        if (depth > 20) return;
        String disposition = safeDisposition(p);
        String fileName = fileName(p);
        boolean isAttachment = Part.ATTACHMENT.equalsIgnoreCase(disposition);

        // The last HTML or multipart child wins; text/plain is chosen only if nothing was picked
        // yet. So [plain, html] picks html, and [plain] alone picks plain.
        if (p.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) p.getContent();
            Part best = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part sub = mp.getBodyPart(i);
                if (sub.isMimeType("text/html") || sub.isMimeType("multipart/*")) best = sub;
                else if (best == null && sub.isMimeType("text/plain")) best = sub;
            }
            // Second pass: a plain-text sibling not chosen fills text only while text is still
            // empty, and the first calendar body found is kept.
            for (int i = 0; i < mp.getCount(); i++) {
                Part sub = mp.getBodyPart(i);
                if (sub != best && sub.isMimeType("text/plain") && text.length() == 0)
                    text.append(readText(sub));
                if (sub.isMimeType("text/calendar") && c.calendar == null) c.calendar = readText(sub);
            }
            if (best != null) walk(best, c, text, html, depth + 1);
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) walk(mp.getBodyPart(i), c, text, html, depth + 1);
        } else if (p.isMimeType("message/rfc822") && depth > 0) {
            // message transféré : pièce jointe au format .eml
            Object o = p.getContent();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (o instanceof Message msg) {
                msg.writeTo(bos);
            } else {
                try (InputStream in = p.getInputStream()) { in.transferTo(bos); }
            }
            String name = fileName != null ? fileName : "message-joint.eml";
            // A non-.eml file name gets ".eml" appended, e.g. "fwd" becomes "fwd.eml".
            if (!name.toLowerCase().endsWith(".eml")) name += ".eml";
            c.attachments.add(new MailContent.Attachment(name, "message/rfc822", bos.toByteArray()));
        } else if (p.isMimeType("text/calendar") || p.isMimeType("application/ics")
                || (fileName != null && fileName.toLowerCase().endsWith(".ics"))) {
            if (c.calendar == null) c.calendar = readText(p);
        } else if (!isAttachment && fileName == null && p.isMimeType("text/html")) {
            html.append(readText(p));
        } else if (!isAttachment && fileName == null && p.isMimeType("text/plain")) {
            if (text.length() > 0) text.append("\n\n");
            text.append(readText(p));
        } else {
            // pièce jointe (ou contenu explicitement nommé)
            byte[] data;
            // Any other part is read fully into memory.
            try (InputStream in = p.getInputStream()) { data = in.readAllBytes(); }
            String ct = baseType(p.getContentType());
            String cid = p instanceof MimePart mp ? mp.getContentID() : null;
            // Unnamed parts get a numbered default name from defaultName.
            String name = fileName != null ? fileName : defaultName(ct, c);
            MailContent.Attachment att = new MailContent.Attachment(name, ct, data);
            // Any image with a Content-ID goes to the inline map, keyed without angle brackets,
            // whatever its disposition; other parts become attachments.
            if (cid != null && ct.startsWith("image/") && !isAttachment) {
                c.inline.put(cid.replaceAll("^<|>$", ""), att);
            } else if (cid != null && ct.startsWith("image/")) {
                // image attachée à la fois comme PJ et en inline : on la montre inline
                c.inline.put(cid.replaceAll("^<|>$", ""), att);
            } else {
                c.attachments.add(att);
            }
        }
    }

    /** Les images file: d'un message reçu désignent des fichiers de ce poste : on retire leur src. */
    private static String withoutLocalImages(String html) {
        // The parsed document is reserialized only when an src was removed; otherwise the original
        // string is returned unchanged.
        Document doc = Jsoup.parse(html);
        boolean changed = false;
        for (Element img : doc.select("img[src]")) {
            if (img.attr("src").trim().toLowerCase().startsWith("file:")) {
                img.removeAttr("src");
                changed = true;
            }
        }
        return changed ? doc.outerHtml() : html;
    }

    /**
     * String content is returned directly, and stream content is decoded with the part's charset.
     * On failure the raw stream is decoded instead; a second failure gives "".
     */
    static String readText(Part p) {
        try {
            Object o = p.getContent();
            if (o instanceof String s) return s;
            if (o instanceof InputStream in) return new String(in.readAllBytes(), charsetOf(p));
            return "";
        } catch (Exception e) {
            try (InputStream in = p.getInputStream()) {
                return new String(in.readAllBytes(), charsetOf(p));
            } catch (Exception e2) {
                return "";
            }
        }
    }

    /**
     * The charset parameter is mapped through MimeUtility.javaCharset; a missing or unknown
     * charset falls back to UTF-8.
     */
    private static Charset charsetOf(Part p) {
        try {
            String cs = new ContentType(p.getContentType()).getParameter("charset");
            if (cs != null) return Charset.forName(MimeUtility.javaCharset(cs));
        } catch (Exception ignored) {}
        return StandardCharsets.UTF_8;
    }

    private static String defaultName(String ct, MailContent c) {
        String ext = switch (ct) {
            case "image/png" -> ".png";
            case "image/jpeg", "image/jpg" -> ".jpg";
            case "image/gif" -> ".gif";
            case "application/pdf" -> ".pdf";
            case "text/calendar" -> ".ics";
            default -> ".bin";
        };
        // The number counts parts already stored, e.g. with two attachments and one inline image,
        // a PDF becomes "piece-jointe-4.pdf".
        return "piece-jointe-" + (c.attachments.size() + c.inline.size() + 1) + ext;
    }

    /**
     * Returns the lowercased type without parameters; if ContentType rejects the string, the text
     * before the first ';' is used.
     */
    private static String baseType(String ct) {
        if (ct == null) return "application/octet-stream";
        try { return new ContentType(ct).getBaseType().toLowerCase(); }
        catch (Exception e) { int i = ct.indexOf(';'); return (i > 0 ? ct.substring(0, i) : ct).trim().toLowerCase(); }
    }

    /**
     * Decodes encoded-word names; any error yields null, so that part is handled as unnamed.
     */
    private static String fileName(Part p) {
        try {
            String n = p.getFileName();
            if (n == null) return null;
            return MimeUtility.decodeText(n);
        } catch (Exception e) { return null; }
    }

    private static String safeDisposition(Part p) {
        try { return p.getDisposition(); } catch (Exception e) { return null; }
    }

    private static Address[] safeFrom(Message m) {
        try { return m.getFrom(); } catch (Exception e) { return null; }
    }

    /**
     * Returns the personal name, or the address when the name is blank; a null address gives "".
     */
    static String personal(Address a) {
        if (a instanceof InternetAddress ia) {
            String p = ia.getPersonal();
            return p != null && !p.isBlank() ? p : ia.getAddress();
        }
        return a == null ? "" : a.toString();
    }

    /**
     * A null array gives ""; otherwise the addresses are joined with ", " in Unicode form.
     */
    static String addresses(Address[] list) {
        if (list == null) return "";
        List<String> out = new ArrayList<>();
        for (Address a : list) out.add(a instanceof InternetAddress ia ? ia.toUnicodeString() : a.toString());
        return String.join(", ", out);
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
