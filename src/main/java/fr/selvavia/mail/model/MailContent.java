/*
 * Carries one fully read message: header fields, optional HTML and calendar parts, the text body,
 * and attachments, with inline parts kept by content id in insertion order.
 */
package fr.selvavia.mail.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailContent {

    public String from = "";
    public String fromAddress = "";
    public String replyTo = "";
    public String to = "";
    public String cc = "";
    public String subject = "";
    public Date date;
    public String html;      // corps HTML (peut être null)
    public String calendar;  // part text/calendar, ou null
    public String text = ""; // corps texte
    public String messageId;
    public String references;

    public final List<Attachment> attachments = new ArrayList<>();
    public final Map<String, Attachment> inline = new LinkedHashMap<>(); // cid -> pièce

    public static class Attachment {
        public String name;
        public String contentType;
        public byte[] data;

        public Attachment(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }

        public String sizeLabel() { return humanSize(data.length); }
    }

    /**
     * Sizes below 1024 stay exact, sizes below 1024 × 1024 are rounded to whole Ko, and larger
     * ones get one decimal in Mo: 500 gives "500 o", 2048 gives "2 Ko", and 1572864 gives "1.5 Mo"
     * with the default locale's decimal separator.
     */
    public static String humanSize(long n) {
        if (n < 1024) return n + " o";
        if (n < 1024 * 1024) return String.format("%.0f Ko", n / 1024.0);
        return String.format("%.1f Mo", n / (1024.0 * 1024));
    }
}
