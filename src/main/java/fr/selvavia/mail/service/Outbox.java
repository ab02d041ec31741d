/*
 * Stores messages that were not sent as .eml files under an outbox directory per account id, each
 * with a sibling ".err" file holding the last error text. add() writes a message, list() and
 * count() scan the directories, load() and content() parse a file back, and remove() deletes both
 * files. add, list and remove are synchronized on the class; count, load, content and setError are
 * not.
 */
package fr.selvavia.mail.service;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailContent;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class Outbox {

    /**
     * A display snapshot of one queued file. accountId is the directory name; for an unreadable
     * file, to is empty and subject holds the file name.
     */
    public record Pending(File file, String accountId, String to, String subject,
                          Date date, String lastError) {
    }

    private static final File DIR = AppConfig.DIR.resolve("outbox").toFile();

    private Outbox() {
    }

    /** Vrai si l'erreur (ou l'une de ses causes) est une erreur réseau. */
    public static boolean isNetworkError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ConnectException || t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException || t instanceof NoRouteToHostException)
                return true;
            if (t instanceof MessagingException me && me.getNextException() != null
                    && me.getNextException() != t && isNetworkError(me.getNextException())) return true;
            // Stops when an exception names itself as its cause.
            if (t.getCause() == t) break;
        }
        // String.valueOf turns a null message into "null", so the checks below never see null.
        String m = String.valueOf(e.getMessage()).toLowerCase();
        return m.contains("injoignable") || m.contains("timed out") || m.contains("couldn't connect");
    }

    public static synchronized File add(Account a, MimeMessage msg, String error) throws Exception {
        File dir = new File(DIR, a.id);
        dir.mkdirs();
        // The name is a millisecond timestamp plus 8 UUID characters, so sorting by name in list()
        // follows creation time.
        File f = new File(dir, System.currentTimeMillis() + "-"
                + UUID.randomUUID().toString().substring(0, 8) + ".eml");
        // saveChanges runs before writing so the stored headers match the content.
        msg.saveChanges();
        try (OutputStream out = new FileOutputStream(f)) {
            msg.writeTo(out);
        }
        // The .err file is always written, and is empty when error is null.
        setError(f, error);
        return f;
    }

    public static synchronized List<Pending> list() {
        List<Pending> out = new ArrayList<>();
        File[] accounts = DIR.listFiles(File::isDirectory);
        if (accounts == null) return out;
        // A bare Session is enough for parsing files; nothing is sent.
        Session s = Session.getInstance(new Properties());
        for (File ad : accounts) {
            File[] emls = ad.listFiles((d, n) -> n.endsWith(".eml"));
            if (emls == null) continue;
            for (File f : emls) {
                try (InputStream in = new FileInputStream(f)) {
                    MimeMessage m = new MimeMessage(s, in);
                    out.add(new Pending(f, ad.getName(), recipients(m),
                            m.getSubject() == null ? "" : m.getSubject(), m.getSentDate(), error(f)));
                } catch (Exception e) {
                    // Listé quand même, pour être vu et supprimé.
                    out.add(new Pending(f, ad.getName(), "", f.getName(), null, "Message illisible : " + e.getMessage()));
                }
            }
        }
        // Sorting by file name merges all accounts in timestamp order.
        out.sort((x, y) -> x.file().getName().compareTo(y.file().getName()));
        return out;
    }

    /**
     * Counts .eml files without parsing them.
     */
    public static int count() {
        File[] accounts = DIR.listFiles(File::isDirectory);
        int n = 0;
        if (accounts != null)
            for (File a : accounts) {
                File[] emls = a.listFiles((d, x) -> x.endsWith(".eml"));
                if (emls != null) n += emls.length;
            }
        return n;
    }

    public static MimeMessage load(File f, Session s) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return new MimeMessage(s, in);
        }
    }

    /**
     * Parses a queued file with MessageParser so it can be displayed like a received message.
     */
    public static MailContent content(File f) throws Exception {
        return MessageParser.parse(
                load(f, Session.getInstance(new Properties())));
    }

    /**
     * Deletes the message and its .err file; failures are ignored.
     */
    public static synchronized void remove(File f) {
        //noinspection ResultOfMethodCallIgnored
        f.delete();
        //noinspection ResultOfMethodCallIgnored
        new File(f.getPath() + ".err").delete();
    }

    /**
     * Write failures are swallowed; error() then reads "" for a missing or unreadable file.
     */
    public static void setError(File f, String error) {
        try {
            Files.writeString(new File(f.getPath() + ".err").toPath(), error == null ? "" : error);
        } catch (Exception ignored) {
        }
    }

    private static String error(File f) {
        try {
            File e = new File(f.getPath() + ".err");
            return e.exists() ? Files.readString(e.toPath()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * getAllRecipients covers TO, CC and BCC, joined with ", " in Unicode form; no recipients
     * gives "".
     */
    private static String recipients(MimeMessage m) throws Exception {
        Address[] all = m.getAllRecipients();
        if (all == null) return "";
        List<String> out = new ArrayList<>();
        for (Address a : all) out.add(a instanceof InternetAddress ia ? ia.toUnicodeString() : a.toString());
        return String.join(", ", out);
    }
}
