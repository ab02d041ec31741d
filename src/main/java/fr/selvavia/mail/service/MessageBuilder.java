/*
 * Builds an outgoing MIME message from public fields the caller fills in, then build() turns them
 * into headers and a body tree. The HTML body is parsed once with Jsoup: local file: images become
 * inline parts referenced by cid, and the plain-text alternative is taken from the same document.
 * An optional calendar part joins the alternative. When attachments exist, everything is wrapped
 * in multipart/mixed. The instance is not reset by build(), and a calendar invite adds an entry to
 * the attachments list.
 */
package fr.selvavia.mail.service;

import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailContent;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class MessageBuilder {

    /**
     * Defaults are empty strings so build() can call isBlank() without null checks; to, cc and bcc
     * hold comma- or semicolon-separated lists that go through parse().
     */
    public String to = "", cc = "", bcc = "", subject = "", bodyHtml = "";
    public String fontFamily = "Arial";
    public int fontSizePt = 11;
    public final List<MailContent.Attachment> attachments = new ArrayList<>();
    /**
     * A null inReplyTo means no threading headers; a non-null calendarIcs adds the calendar part,
     * and calendarMethod is pasted as-is into that part's method parameter.
     */
    public String inReplyTo, calendarIcs, calendarMethod;
    public String references;

    /**
     * The result is multipart/alternative of text, then HTML (or multipart/related of HTML plus
     * images), then an optional calendar part, wrapped in multipart/mixed only when attachments
     * exist.
     */
    public MimeMessage build(Account a, Session session) throws Exception {
        MimeMessage m = new MimeMessage(session);
        // A blank display name is passed as null so From carries the bare address; a non-blank
        // name is encoded as UTF-8.
        m.setFrom(new InternetAddress(a.email,
                a.displayName == null || a.displayName.isBlank() ? null : a.displayName, "UTF-8"));
        // Empty fields are skipped here because parse() throws on a list that normalizes to
        // nothing.
        if (!to.isBlank()) m.setRecipients(Message.RecipientType.TO, parse(to, "À"));
        if (!cc.isBlank()) m.setRecipients(Message.RecipientType.CC, parse(cc, "Cc"));
        if (!bcc.isBlank()) m.setRecipients(Message.RecipientType.BCC, parse(bcc, "Cci"));
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        m.setHeader("X-Mailer", "SELVAVIA Mail");
        if (inReplyTo != null) {
            m.setHeader("In-Reply-To", inReplyTo);
            // The earlier references are followed by the replied-to id, e.g. references "<a@x>"
            // and inReplyTo "<b@x>" give "<a@x> <b@x>"; a null references gives just "<b@x>".
            m.setHeader("References", (references == null ? "" : references + " ") + inReplyTo);
        }

        // images inline locales -> pièces jointes inline (cid)
        Document doc = Jsoup.parse(bodyHtml);
        List<MimeBodyPart> inline = new ArrayList<>();
        // Only file: sources are embedded; http:, cid: and other sources are left untouched.
        for (Element img : doc.select("img[src]")) {
            String src = img.attr("src");
            if (!src.startsWith("file:")) continue;
            try {
                // new URI then new File(URI) needs an absolute file URI; a malformed URI, a
                // missing file or a read error lands in the catch below.
                File f = new File(new URI(src));
                // A fresh id is made per img tag, so two tags pointing at the same file produce
                // two parts with the same bytes.
                String cid = UUID.randomUUID() + "@rkmail";
                MimeBodyPart p = new MimeBodyPart();
                String type = Files.probeContentType(f.toPath());
                p.setDataHandler(new DataHandler(new ByteArrayDataSource(Files.readAllBytes(f.toPath()),
                        type == null ? "image/png" : type)));
                p.setContentID("<" + cid + ">");
                p.setDisposition("inline");
                p.setFileName(f.getName());
                inline.add(p);
                // The src is rewritten in the parsed document, which is the one later serialized
                // into the HTML part and read by toPlainText.
                img.attr("src", "cid:" + cid);
            } catch (Exception e) {
                // An image that cannot be embedded is dropped, so no file: reference leaves in the
                // sent HTML.
                img.remove();
            }
        }

        // Body content is wrapped in a styled div, e.g. fontFamily "Calibri" and fontSizePt 11
        // give "font-family:Calibri,Arial,sans-serif;font-size:11pt".
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>"
                + "<div style=\"font-family:" + fontFamily + ",Arial,sans-serif;font-size:"
                + fontSizePt + "pt\">" + doc.body().html() + "</div></body></html>";
        MimeBodyPart textPart = new MimeBodyPart();
        // toPlainText works on a clone, so its inserted line breaks do not reach the HTML built
        // above.
        textPart.setText(toPlainText(doc), "UTF-8");
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setText(html, "UTF-8", "html");

        MimeBodyPart htmlOrRelated = htmlPart;
        // HTML is placed in multipart/related only when images were embedded, with the HTML as the
        // first (root) part.
        if (!inline.isEmpty()) {
            MimeMultipart related = new MimeMultipart("related");
            related.addBodyPart(htmlPart);
            for (MimeBodyPart p : inline) related.addBodyPart(p);
            htmlOrRelated = new MimeBodyPart();
            htmlOrRelated.setContent(related);
        }
        // Plain text comes first and HTML after it; under MIME rules, readers show the last
        // alternative they support.
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(textPart);
        alternative.addBodyPart(htmlOrRelated);

        // iTIP : partie text/calendar dans l'alternative
        if (calendarIcs != null) {
            MimeBodyPart cal = new MimeBodyPart();
            cal.setDataHandler(new DataHandler(new ByteArrayDataSource(
                    calendarIcs.getBytes(StandardCharsets.UTF_8),
                    "text/calendar; charset=UTF-8; method=" + calendarMethod)));
            // The calendar part comes last in the alternative, after the HTML.
            alternative.addBodyPart(cal);
            // + pièce jointe invitation.ics si elle n'y est pas déjà
            if (attachments.stream().noneMatch(x -> x.name.equals("invitation.ics")))
                attachments.add(new MailContent.Attachment("invitation.ics", "application/ics",
                        calendarIcs.getBytes(StandardCharsets.UTF_8)));
        }

        // Without attachments, the alternative is the top-level content.
        if (attachments.isEmpty()) {
            m.setContent(alternative);
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart altWrap = new MimeBodyPart();
            altWrap.setContent(alternative);
            mixed.addBodyPart(altWrap);
            for (MailContent.Attachment att : attachments) {
                MimeBodyPart p = new MimeBodyPart();
                // A null content type falls back to application/octet-stream.
                String type = att.contentType == null ? "application/octet-stream" : att.contentType;
                p.setDataHandler(new DataHandler(new ByteArrayDataSource(att.data, type)));
                p.setFileName(att.name);
                p.setDisposition("attachment");
                mixed.addBodyPart(p);
            }
            m.setContent(mixed);
        }
        // saveChanges fills in derived headers such as Message-ID and Content-Type before the
        // message is returned.
        m.saveChanges();
        return m;
    }

    private static InternetAddress[] parse(String list, String field) throws AddressException {
        String norm = list.replace(';', ',').replaceAll("(,\\s*)+", ", ").replaceAll("^[,\\s]+|[,\\s]+$", "");
        if (norm.isEmpty()) throw new AddressException("Le champ " + field + " est vide.");
        try {
            return InternetAddress.parse(norm, false);
        } catch (AddressException e) {
            throw new AddressException("Adresse invalide dans " + field + " : " + e.getRef());
        }
    }

    /** HTML -> texte brut lisible. */
    public static String toPlainText(Document src) {
        // Cloning keeps the inserted markers out of the caller's document.
        Document doc = src.clone();
        doc.select("br").before("\n");
        doc.select("p, div, tr, h1, h2, h3, h4, blockquote").after("\n");
        doc.select("li").before("\n- ");
        // A br gets a newline before it, block elements get one after, and list items get a "\n- "
        // prefix; runs of three or more newlines collapse to one blank line.
        return doc.body().wholeText().replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * Reads the whole file into memory; the probed type falls back to application/octet-stream.
     */
    public static MailContent.Attachment fromFile(File f) throws Exception {
        String type = Files.probeContentType(f.toPath());
        return new MailContent.Attachment(f.getName(),
                type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }
}
