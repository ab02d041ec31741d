/*
 * Describes one folder of an account: its full IMAP name, the label shown, its kind and a mutable
 * unread count.
 */
package fr.selvavia.mail.model;

public class FolderInfo {

    public enum Kind { INBOX, DRAFTS, SENT, SPAM, TRASH, ARCHIVE, OTHER }

    public final Account account;
    public final String fullName;     // nom IMAP complet, ex. "INBOX.Brouillons"
    public final String displayName;  // libellé affiché, ex. "Brouillons"
    public final Kind kind;
    public int unread;

    public FolderInfo(Account account, String fullName, String displayName, Kind kind) {
        this.account = account;
        this.fullName = fullName;
        this.displayName = displayName;
        this.kind = kind;
    }

    /**
     * Sort key taken from the Kind declaration order, so INBOX sorts first and OTHER last;
     * reordering the enum changes folder order.
     */
    public int order() { return kind.ordinal(); }

    @Override public String toString() { return displayName; }
}
