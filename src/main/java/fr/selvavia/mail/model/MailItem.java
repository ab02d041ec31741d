/*
 * Summary of one message as listed in a folder, identified by account, folder name and IMAP UID,
 * with its three state flags convertible to and from a small bit mask.
 */
package fr.selvavia.mail.model;

import java.util.Date;

public class MailItem {

    public Account account;
    public String folder;          // nom complet du dossier
    public long uid;
    public String from = "";
    public String fromAddress = ""; // adresse seule
    public String to = "";
    public String subject = "";
    public Date date;
    public boolean seen;
    public boolean flagged;
    public boolean answered;
    public boolean hasAttachment;
    public long size;
    public int category; // 1 = publicité / newsletter, 2 = notification automatique
    public String searchKey;

    // Bits d'état (voir flagBits / setFlagBits).
    public static final int SEEN = 1, FLAGGED = 2, ANSWERED = 4;

    /**
     * Packs the flags into one int: seen plus answered gives 1 | 4 = 5, and setFlagBits(5)
     * restores both.
     */
    public int flagBits() {
        return (seen ? SEEN : 0) | (flagged ? FLAGGED : 0) | (answered ? ANSWERED : 0);
    }

    public void setFlagBits(int b) {
        seen = (b & SEEN) != 0;
        flagged = (b & FLAGGED) != 0;
        answered = (b & ANSWERED) != 0;
    }

    /**
     * Needs a non-null account.
     */
    public String key() { return account.id + "|" + folder + "|" + uid; }
}
