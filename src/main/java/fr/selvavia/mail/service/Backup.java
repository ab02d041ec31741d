/*
 * Copies every message-holding folder of an IMAP account into one mbox file per folder under a
 * per-account directory, plus a properties index that maps each file name back to its IMAP folder
 * name, and restores such a directory into a target account. Backup escapes body lines that could
 * look like message boundaries, and restore splits on "From " lines and reverses that escaping, so
 * the two must change together. Restore skips messages whose Message-ID the target folder already
 * holds and appends the rest in batches. Both directions report through a Progress consumer and
 * poll the shared AtomicBoolean between batches.
 */
package fr.selvavia.mail.service;

import fr.selvavia.mail.model.Account;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.angus.mail.imap.IMAPFolder;

/**
 * Sauvegarde complète des comptes en fichiers mbox, réimportables, et restauration
 * de ces sauvegardes vers un compte IMAP.
 *
 * Un dossier = un fichier du même nom (URL‑encodé) ; un fichier
 * {@code dossiers.properties} conserve la correspondance nom encodé → nom IMAP.
 */
public final class Backup {

    /**
     * During backup, done and total count messages across all folders; during restore, done is
     * per-mille of bytes read with total fixed at 1000, and note carries the restored and skipped
     * counts.
     */
    public record Progress(String folder, int done, int total, String note) {}
    /**
     * Backup always reports skipped as 0, and its bytes count only the escaped message lines, not
     * the From or Status lines; restore reports bytes read from the mbox files.
     */
    public record Result(int messages, int folders, int skipped, long bytes) {}

    /**
     * Sets how many messages go into each IMAP fetch during backup and each append during restore,
     * and so how often cancellation and progress are checked.
     */
    private static final int BATCH = 25;
    /**
     * SimpleDateFormat is not thread-safe, so every use is wrapped in synchronized on this shared
     * instance.
     */
    private static final SimpleDateFormat ASCTIME =
            new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    private Backup() {}

    /** Dossier de sauvegarde d'un compte dans la racine. */
    public static File accountDir(File root, String email) {
        return new File(root, email.replaceAll("[^A-Za-z0-9@._-]", "_"));
    }

    /** Télécharge tout le compte dans accountDir (annulable entre lots de messages). */
    public static Result backupAccount(Account acct, File root, Consumer<Progress> progress,
            AtomicBoolean cancel) throws Exception {
        File dir = accountDir(root, acct.email);
        // mkdirs returns false when the directory already exists, so isDirectory tells "already
        // there" apart from a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new Exception("Impossible de créer " + dir);

        try (Store store = MailService.connect(acct)) {
            List<Folder> folders = new ArrayList<>();
            int total = 0;
            // The "*" pattern lists folders at every depth; a folder whose message count throws is
            // left out of both the total and the backup.
            for (Folder f : store.getDefaultFolder().list("*")) {
                if ((f.getType() & Folder.HOLDS_MESSAGES) == 0) continue;
                try { total += f.getMessageCount(); folders.add(f); } catch (Exception ignored) {}
            }
            int done = 0, count = 0; long bytes = 0;
            Properties index = new Properties();

            for (Folder f0 : folders) {
                if (cancel.get()) break;
                IMAPFolder f = (IMAPFolder) f0;
                // URL-encoding turns the folder name into a flat, file-safe name, for example
                // "INBOX/Sent" becomes "INBOX%2FSent.mbox"; the index keeps the exact IMAP name
                // for restore.
                String file = URLEncoder.encode(f.getFullName(), StandardCharsets.UTF_8) + ".mbox";
                index.setProperty(file, f.getFullName());
                f.open(Folder.READ_ONLY);
                try (OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(new File(dir, file)), 65536)) {
                    int n = f.getMessageCount();
                    // The batch ranges are 1-25, 26-50, 51-60 when n is 60; the cancel check sits
                    // between batches, never inside one.
                    for (int i = 1; i <= n && !cancel.get(); i += BATCH) {
                        Message[] msgs = f.getMessages(i, Math.min(n, i + BATCH - 1));
                        FetchProfile fp = new FetchProfile();
                        // Prefetching whole messages and flags for the batch lets writeTo and
                        // isSet below run without a server round trip per message.
                        fp.add(IMAPFolder.FetchProfileItem.MESSAGE); // message entier (pas que l'enveloppe)
                        fp.add(FetchProfile.Item.FLAGS);
                        f.fetch(msgs, fp);
                        for (Message m : msgs) {
                            ByteArrayOutputStream raw = new ByteArrayOutputStream();
                            m.writeTo(raw);
                            // When the server gives no received date, the current time goes into
                            // the separator line.
                            Date d = m.getReceivedDate() != null ? m.getReceivedDate() : new Date();
                            String from;
                            synchronized (ASCTIME) { from = "From MAILER-DAEMON " + ASCTIME.format(d) + "\n"; }
                            out.write(from.getBytes(StandardCharsets.US_ASCII));
                            // Only seen messages get a Status line; restore marks as seen any
                            // message whose Status line contains R.
                            if (m.isSet(Flags.Flag.SEEN))
                                out.write("Status: RO\n".getBytes(StandardCharsets.US_ASCII));
                            bytes += writeEscaped(raw.toByteArray(), out);
                            // Adds a blank line after each message, since writeEscaped already
                            // ends the last line with a newline.
                            out.write('\n');
                            done++; count++;
                        }
                        progress.accept(new Progress(f.getFullName(), done, total, null));
                    }
                } finally { f.close(false); }
            }
            // The index is written even after a cancellation, so a partial backup can still be
            // restored under the right folder names.
            try (OutputStream o = new FileOutputStream(new File(dir, "dossiers.properties"))) {
                index.store(o, "SELVAVIA Mail - " + acct.email + " : fichier -> dossier IMAP");
            }
            if (cancel.get()) progress.accept(new Progress("", done, total, "Interrompu"));
            return new Result(count, folders.size(), 0, bytes);
        }
    }

    /** Échappe les lignes « From » du corps et renvoie le nombre d'octets écrits. */
    private static long writeEscaped(byte[] msg, OutputStream out) throws Exception {
        // Lines are split on LF and a trailing CR is removed, so the output uses bare LF; after
        // any run of '>', a line starting "From " gets one more '>', so "From x" becomes ">From x"
        // and ">From x" becomes ">>From x".
        long written = 0; int start = 0;
        for (int i = 0; i <= msg.length; i++) {
            if (i == msg.length || msg[i] == '\n') {
                int end = i;
                if (end > start && msg[end - 1] == '\r') end--;
                int k = start;
                while (k < end && msg[k] == '>') k++;
                if (end - k >= 5 && msg[k] == 'F' && msg[k + 1] == 'r' && msg[k + 2] == 'o'
                        && msg[k + 3] == 'm' && msg[k + 4] == ' ') {
                    out.write('>'); written++;
                }
                // An empty final segment, which means the message already ended with LF, is not
                // written; any other final segment gets a newline added.
                if (i == msg.length && end == start) break;
                out.write(msg, start, end - start);
                // The written count includes each added '>' and each LF, but not the removed CRs.
                out.write('\n'); written += end - start + 1;
                start = i + 1;
            }
        }
        return written;
    }

    /** Liste les fichiers .mbox d'un dossier de compte. */
    public static List<File> mboxFiles(File accountDir) {
        List<File> out = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, and the result is then
        // an empty list.
        File[] files = accountDir.listFiles((d, n) -> n.endsWith(".mbox"));
        if (files != null) out.addAll(List.of(files));
        // Sorting without regard to case gives restore a stable folder order.
        out.sort((x, y) -> x.getName().compareToIgnoreCase(y.getName()));
        return out;
    }

    /** Réinjecte une sauvegarde dans le compte cible (dossiers créés au besoin). */
    public static Result restoreAccount(File accountDir, Account target, Consumer<Progress> progress,
            AtomicBoolean cancel) throws Exception {
        Properties index = new Properties();
        File idx = new File(accountDir, "dossiers.properties");
        if (idx.exists()) try (InputStream in = new FileInputStream(idx)) { index.load(in); }

        List<File> files = mboxFiles(accountDir);
        // total pour la barre de progression = octets des fichiers mbox
        long totalBytes = 0; for (File f : files) totalBytes += f.length();
        long readBytes = 0; int restored = 0, skipped = 0;
        Session session = Session.getInstance(new Properties());

        try (Store store = MailService.connect(target)) {
            for (File mbox : files) {
                if (cancel.get()) break;
                String folderName = index.getProperty(mbox.getName(),
                        URLDecoder.decode(mbox.getName().replaceFirst("\\.mbox$", ""), StandardCharsets.UTF_8));
                IMAPFolder f = (IMAPFolder) store.getFolder(folderName);
                if (!f.exists()) f.create(Folder.HOLDS_MESSAGES);

                Set<String> existing = new HashSet<>();
                f.open(Folder.READ_ONLY);
                try {
                    Message[] all = f.getMessages();
                    FetchProfile fp = new FetchProfile(); fp.add("Message-ID");
                    f.fetch(all, fp);
                    for (Message m : all) {
                        String[] id = m.getHeader("Message-ID");
                        if (id != null && id.length > 0) existing.add(id[0].trim());
                    }
                } finally { f.close(false); }

                List<Message> batch = new ArrayList<>();
                try (InputStream in = new BufferedInputStream(new FileInputStream(mbox), 65536)) {
                    ByteArrayOutputStream cur = null; boolean seen = false;
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    boolean eof = false;
                    while (!eof) {
                        int b = in.read();
                        // Bytes are read one at a time into line, including the LF, and only a
                        // complete line or end of file goes past this point.
                        if (b == -1) eof = true; else { readBytes++; line.write(b); if (b != '\n') continue; }
                        byte[] l = line.toByteArray(); line.reset();
                        boolean boundary = l.length >= 5 && l[0] == 'F' && l[1] == 'r' && l[2] == 'o'
                                && l[3] == 'm' && l[4] == ' ';
                        if (!boundary && !eof) {
                            // Lines before the first "From " separator belong to no message and
                            // are dropped.
                            if (cur == null) continue;
                            // A Status line counts only before the first byte of the message,
                            // matching where backup writes it.
                            if (cur.size() == 0 && startsWith(l, "Status: ")) {
                                seen = new String(l, StandardCharsets.US_ASCII).contains("R"); continue;
                            }
                            int k = 0; while (k < l.length && l[k] == '>') k++;
                            if (k > 0 && (l.length - k) >= 5 && l[k] == 'F' && l[k + 1] == 'r'
                                    && l[k + 2] == 'o' && l[k + 3] == 'm' && l[k + 4] == ' ') {
                                // Drops exactly one leading '>', undoing the escape from
                                // writeEscaped: ">>From x" becomes ">From x".
                                cur.write(l, 1, l.length - 1); continue;
                            }
                            cur.write(l); continue;
                        }
                        // At end of file, the last line, which may lack LF, joins the current
                        // message before it is parsed.
                        if (eof && cur != null && !boundary) cur.write(l);

                        // A separator or end of file closes the buffered message, which is then
                        // parsed and checked for duplicates.
                        if (cur != null) {
                            MimeMessage mm = new MimeMessage(session,
                                    new ByteArrayInputStream(cur.toByteArray()));
                            String id = mm.getMessageID();
                            if (id != null && existing.contains(id.trim())) { skipped++; }
                            else {
                                mm.setFlag(Flags.Flag.SEEN, seen);
                                batch.add(mm);
                                if (id != null) existing.add(id.trim());
                            }
                            if (batch.size() >= BATCH) {
                                f.appendMessages(batch.toArray(new Message[0]));
                                restored += batch.size(); batch.clear();
                                // The per-mille value uses bytes across all files: 500 of 2000
                                // bytes gives 250; Math.max guards against a total of zero.
                                progress.accept(new Progress(folderName,
                                        (int)(readBytes * 1000 / Math.max(1, totalBytes)), 1000,
                                        restored + " restauré(s), " + skipped + " déjà présent(s)"));
                                if (cancel.get()) break;
                            }
                        }
                        // A new buffer starts only on a separator; at end of file cur becomes
                        // null, and the seen flag is reset for every message.
                        cur = boundary ? new ByteArrayOutputStream() : null;
                        seen = false;
                    }
                }
                if (!batch.isEmpty()) { f.appendMessages(batch.toArray(new Message[0])); restored += batch.size(); }
                progress.accept(new Progress(folderName,
                        (int)(readBytes * 1000 / Math.max(1, totalBytes)), 1000,
                        restored + " restauré(s), " + skipped + " déjà présent(s)"));
            }
        }
        // The folder count is the number of mbox files found, even when a cancellation stopped the
        // restore early.
        return new Result(restored, files.size(), skipped, readBytes);
    }

    /**
     * Compares raw bytes with the characters of p, so it fits only ASCII prefixes such as "Status:
     * ".
     */
    private static boolean startsWith(byte[] l, String p) {
        if (l.length < p.length()) return false;
        for (int i = 0; i < p.length(); i++) if (l[i] != p.charAt(i)) return false;
        return true;
    }
}
