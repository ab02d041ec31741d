/*
 * Holds one mailbox's incoming IMAP and outgoing SMTP settings with prefilled defaults, and
 * derives from them the colour, label and login that are shown or used.
 */
package fr.selvavia.mail.model;

import java.awt.Color;
import java.util.UUID;

/** Boîte mail configurable (IMAP entrant + SMTP sortant). */
public class Account {

    public enum SmtpSecurity {
        SSL,
        STARTTLS,
        NONE
    }

    /**
     * Eight colours chosen through colorIndex; adding, removing or reordering entries changes the
     * colour of existing accounts.
     */
    public static final Color[] PALETTE = {
        new Color(0xE0A100), new Color(0x2B6CB0), new Color(0x2F855A), new Color(0xC53030),
        new Color(0x6B46C1), new Color(0xD53F8C), new Color(0x0F766E), new Color(0x9C4221)
    };

    public String id = UUID.randomUUID().toString();
    public String name = "";            // libellé affiché
    public String email = "";
    public String displayName = "";
    public String username = "";        // identifiant ; si vide, = email
    public String password = "";
    public String imapHost = "ssl0.ovh.net";
    public int imapPort = 993;
    public boolean imapSsl = true;
    public String smtpHost = "ssl0.ovh.net";
    public int smtpPort = 465;
    public SmtpSecurity smtpSecurity = SmtpSecurity.SSL;
    public String signature = "";
    public int colorIndex = 0;

    /**
     * floorMod keeps any index in range, so 9 gives entry 1 and -1 gives the last entry.
     */
    public Color color() { return PALETTE[Math.floorMod(colorIndex, PALETTE.length)]; }
    /**
     * A null or blank name or username falls back to the email address.
     */
    public String label() { return name == null || name.isBlank() ? email : name; }
    public String login() { return username == null || username.isBlank() ? email : username; }

    @Override public String toString() { return label(); }
}
