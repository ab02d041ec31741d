/*
 * Gives one mail account IMAP and SMTP access: folder listing and classification, incremental
 * sync, reading, flagging, moving, deleting, sending and saving drafts. The IMAP connection and
 * the single open folder live in plain fields that are reused across calls, and submit runs tasks
 * one at a time on one thread, which serializes callers that go through it. Most IMAP operations
 * run inside withRetry, which drops the connection and runs the whole operation once more after a
 * connection loss. listFolders publishes the folder list that special, createFolder, ensureFolder
 * and append later read.
 */
package fr.selvavia.mail.service;

import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.FolderInfo;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.StoreClosedException;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;

public class MailService {

    private final Account account;
    /**
     * One-thread executor: tasks given to submit run strictly in submission order, so two IMAP
     * commands never overlap on the shared store.
     */
    private final ExecutorService exec;

    /**
     * Cached IMAP connection, opened lazily by store() and dropped by reset(); null before the
     * first use and after a reset.
     */
    private Store store;
    /**
     * Replaced wholesale by listFolders with an immutable copy, so a reader on another thread sees
     * either the old list or the new one; empty until the first successful listing.
     */
    private volatile List<FolderInfo> folders = List.of();

    public MailService(Account account) {
        this.account = account;
        this.exec = Executors.newSingleThreadExecutor(DaemonThreads.named("imap-" + account.email));
    }

    public Account account() { return account; }
    public List<FolderInfo> folders() { return folders; }

    /** Run a callable on the service thread. */
    public <T> CompletableFuture<T> submit(Callable<T> task) {
        // A separate future is completed by hand so that any Throwable, errors included, reaches
        // the caller instead of staying inside the executor's own Future.
        CompletableFuture<T> cf = new CompletableFuture<>();
        exec.submit(() -> {
            try { cf.complete(task.call()); } catch (Throwable t) { cf.completeExceptionally(t); }
        });
        return cf;
    }

    /* ---------------------------------------------------------------- connections */

    private static Properties imapProps(Account a) {
        // Every property key below is built with this prefix, so only the settings of the chosen
        // protocol are set.
        String proto = a.imapSsl ? "imaps" : "imap";
        Properties p = new Properties();
        p.put("mail.store.protocol", proto);
        p.put("mail." + proto + ".host", a.imapHost);
        p.put("mail." + proto + ".port", String.valueOf(a.imapPort));
        // Timeouts are in milliseconds: 20 s to connect, then 60 s for each read or write.
        p.put("mail." + proto + ".connectiontimeout", "20000");
        p.put("mail." + proto + ".timeout", "60000");
        p.put("mail." + proto + ".writetimeout", "60000");
        // With partial fetch off, a message body is fetched in one piece rather than in chunks.
        p.put("mail." + proto + ".partialfetch", "false");
        // we decide explicitly when \Seen is set, never implicitly
        p.put("mail." + proto + ".peek", "true");
        if (a.imapSsl) {
            // Implicit TLS from the first byte; the certificate's host name must match the server.
            p.put("mail.imaps.ssl.checkserveridentity", "true");
        } else {
            // plain IMAP: upgrade with STARTTLS when the server offers it
            p.put("mail.imap.starttls.enable", "true");
        }
        return p;
    }

    private static Session smtpSession(Account a) {
        Properties p = new Properties();
        p.put("mail.smtp.host", a.smtpHost);
        p.put("mail.smtp.port", String.valueOf(a.smtpPort));
        p.put("mail.smtp.auth", "true");
        p.put("mail.smtp.connectiontimeout", "20000");
        p.put("mail.smtp.timeout", "60000");
        // Writes get 120 s, twice the read timeout, since the whole message is uploaded during
        // DATA.
        p.put("mail.smtp.writetimeout", "120000");
        // Declare a stable local host name for the SMTP greeting.
        p.put("mail.smtp.localhost", localHostName());
        p.put("mail.from", a.email);
        // SSL uses implicit TLS; STARTTLS is marked required, so the connection fails if the
        // server does not offer the upgrade; any other value adds no TLS settings at all.
        switch (a.smtpSecurity) {
            case SSL -> {
                p.put("mail.smtp.ssl.enable", "true");
                p.put("mail.smtp.ssl.checkserveridentity", "true");
            }
            case STARTTLS -> {
                p.put("mail.smtp.starttls.enable", "true");
                p.put("mail.smtp.starttls.required", "true");
                p.put("mail.smtp.ssl.checkserveridentity", "true");
            }
            default -> { }
        }
        // Session.getInstance (not getDefaultInstance): each account owns its SMTP settings.
        return Session.getInstance(p);
    }

    /**
     * Computed once per process and shared by every account.
     */
    private static String localHostName;

    /**
     * Synchronized because several services, each on its own thread, may build SMTP sessions at
     * once. The name comes from COMPUTERNAME, then HOSTNAME, then a local host lookup, and finally
     * "localhost" if the lookup throws.
     */
    private static synchronized String localHostName() {
        if (localHostName == null) {
            String n = System.getenv("COMPUTERNAME");
            if (n == null || n.isBlank()) n = System.getenv("HOSTNAME");
            if (n == null || n.isBlank()) {
                try { n = InetAddress.getLocalHost().getHostName(); }
                catch (Exception e) { n = "localhost"; }
            }
            // Keep it a valid hostname.
            localHostName = n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.-]", "-");
        }
        return localHostName;
    }

    /** A Session carrying the account's SMTP settings, for composing a new message. */
    public Session composeSession() {
        // A new Session on each call, built from the current account fields.
        return smtpSession(account);
    }

    private Store store() throws MessagingException {
        // Reuses the cached store while it is still connected; a store that has dropped is closed
        // quietly and replaced.
        if (store != null && store.isConnected()) return store;
        if (store != null) {
            try { store.close(); } catch (Exception ignored) {}
        }
        store = connect(account);
        return store;
    }

    /**
     * Static so that test can check credentials without building a service. Each connection gets
     * its own Session built from imapProps.
     */
    static Store connect(Account account) throws MessagingException {
        Session s = Session.getInstance(imapProps(account));
        Store st = s.getStore(account.imapSsl ? "imaps" : "imap");
        st.connect(account.imapHost, account.imapPort, account.login(), account.password);
        return st;
    }

    /**
     * At most one folder is kept open; opening another one closes this one first.
     */
    private IMAPFolder openFolder;

    private IMAPFolder open(String name) throws MessagingException {
        // Reused only when it is still open and has exactly the same full name.
        if (openFolder != null && openFolder.isOpen() && openFolder.getFullName().equals(name))
            return openFolder;
        closeFolder();
        IMAPFolder f = (IMAPFolder) store().getFolder(name);
        // Read-write is tried first; if the server refuses, the folder is opened read-only and
        // later flag changes depend on that mode.
        try { f.open(Folder.READ_WRITE); } catch (MessagingException e) { f.open(Folder.READ_ONLY); }
        openFolder = f;
        return f;
    }

    private void closeFolder() {
        // close(false) leaves messages flagged deleted in place; only explicit expunge calls
        // remove them.
        try { if (openFolder != null && openFolder.isOpen()) openFolder.close(false); } catch (Exception ignored) {}
        openFolder = null;
    }

    /** Force a fresh connection on next use (e.g. after the server dropped us). */
    private void reset() {
        // The folder is not closed one by one: closing the store ends it, and the next store()
        // call reconnects.
        openFolder = null;
        try { if (store != null) store.close(); } catch (Exception ignored) {}
        store = null;
    }

    public void close() {
        // The reset is queued behind any pending tasks; shutdown still runs the queued tasks but
        // refuses new ones, so a later submit throws.
        submit(() -> { reset(); return null; });
        exec.shutdown();
    }

    /* ---------------------------------------------------------------- static testing */

    public static void test(Account account) throws Exception {
        // IMAP is checked first, so an IMAP failure stops the test before SMTP is tried. Each
        // failure message names the side, host and port.
        try {
            Store s = connect(account);
            if (s != null) s.close();
        } catch (Exception e) {
            throw new Exception("Réception (IMAP " + account.imapHost + ":" + account.imapPort + ") : " + rootMessage(e), e);
        }
        try {
            Session s = smtpSession(account);
            try (Transport t = s.getTransport("smtp")) {
                t.connect(account.smtpHost, account.smtpPort, account.login(), account.password);
            }
        } catch (Exception e) {
            // The port hint is added only when rootMessage classified the error as an unreachable
            // server, meaning a timeout or a refused connection.
            String hint = rootMessage(e).startsWith("serveur injoignable")
                    ? " Certains réseaux (box, entreprise, VPN) bloquent l'envoi : essayez le port 587 avec STARTTLS." : "";
            throw new Exception("Envoi (SMTP " + account.smtpHost + ":" + account.smtpPort + ") : " + rootMessage(e) + hint, e);
        }
    }

    /**
     * Walk the cause chain to the message that actually explains the failure: JavaMail
     * hides real problems under generic wrappers. Nested MessagingExceptions are chased
     * too (getNextException() often holds the real server answer).
     */
    public static String rootMessage(Throwable e) {
        // Walks to the deepest cause and keeps the last non-null message on the way; the
        // self-reference check stops a cause that points to itself from looping forever.
        Throwable t = e;
        String msg = e.getMessage();
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
            if (t.getMessage() != null) msg = t.getMessage();
        }
        // A next exception on the top-level MessagingException overrides the message found in the
        // cause chain.
        if (e instanceof MessagingException me && me.getNextException() != null
                && me.getNextException().getMessage() != null)
            msg = me.getNextException().getMessage();
        if (msg == null) msg = e.getClass().getSimpleName();
        String low = msg.toLowerCase(Locale.ROOT);
        // Credential errors are tested first. For example "535 5.7.8 Authentication failed"
        // becomes "identifiant ou mot de passe refusé" even if it also looks like a network error.
        if (low.contains("authentication") || (low.contains("auth") && low.contains("fail"))
                || low.contains("535") || low.contains("login failed") || low.contains("invalid login")
                || low.contains("invalid credentials"))
            return "identifiant ou mot de passe refusé";
        // Only the top exception and the deepest cause are checked by type; causes in between
        // count only through their text.
        if (low.contains("unknownhost") || e instanceof UnknownHostException
                || t instanceof UnknownHostException)
            return "serveur introuvable (" + msg + ")";
        // Timeout and refused-connection checks look only at the type of the deepest cause.
        if (t instanceof SocketTimeoutException || t instanceof ConnectException)
            return "serveur injoignable (" + msg + "). Vérifiez le port et la connexion internet.";
        return msg;
    }

    /* ---------------------------------------------------------------- folders */

    public List<FolderInfo> listFolders() throws Exception {
        return withRetry(() -> {
            List<FolderInfo> out = new ArrayList<>();
            // The "*" pattern lists folders at every depth, not only the top level.
            Folder[] all = store().getDefaultFolder().list("*");
            for (Folder f : all) {
                // Skips pure containers that hold only subfolders.
                if ((f.getType() & Folder.HOLDS_MESSAGES) == 0) continue;
                // Only IMAP folders expose LIST attributes; other folders are classified by name
                // alone.
                String[] attrs = (f instanceof IMAPFolder imf) ? imf.getAttributes() : new String[0];
                if (Arrays.stream(attrs).anyMatch(a ->
                        a.equalsIgnoreCase("\\Noselect") || a.equalsIgnoreCase("\\NonExistent"))) continue;
                FolderInfo.Kind kind = kindOf(f.getFullName(), attrs);
                FolderInfo fi = new FolderInfo(account, f.getFullName(), displayName(f, kind), kind);
                // An unread count that cannot be read leaves the FolderInfo default instead of
                // dropping the folder.
                try { fi.unread = f.getUnreadMessageCount(); } catch (Exception ignored) {}
                out.add(fi);
            }
            // Keep the shallowest folder when a special use is duplicated (INBOX.Sent + Sent...)
            List<FolderInfo> fixed = new ArrayList<>();
            boolean[] used = new boolean[FolderInfo.Kind.values().length];
            // List.sort is stable, so shorter names come first and names of equal length keep the
            // server's order. With "Sent" and "INBOX.Sent" both classified as sent, "Sent" keeps
            // the kind and "INBOX.Sent" is demoted to OTHER while keeping its display name.
            out.sort(Comparator.comparing(x -> x.fullName.length()));
            for (FolderInfo fi : out) {
                if (fi.kind != FolderInfo.Kind.OTHER && used[fi.kind.ordinal()]) {
                    FolderInfo o = new FolderInfo(account, fi.fullName, fi.displayName, FolderInfo.Kind.OTHER);
                    o.unread = fi.unread;
                    fixed.add(o);
                    continue;
                }
                if (fi.kind != FolderInfo.Kind.OTHER) used[fi.kind.ordinal()] = true;
                fixed.add(fi);
            }
            // The final order is FolderInfo.order() first, then the display name without regard to
            // case.
            fixed.sort(Comparator.comparingInt(FolderInfo::order).thenComparing(x -> x.displayName.toLowerCase()));
            folders = List.copyOf(fixed);
            return folders;
        });
    }

    /**
     * Special-use attributes win over names, and the first matching attribute decides. Name
     * matching removes one leading "INBOX." or "INBOX/" and then needs the whole remaining name to
     * match; for example "INBOX.Éléments envoyés" becomes "éléments envoyés", which is classified
     * as SENT.
     */
    private static FolderInfo.Kind kindOf(String fullName, String[] attrs) {
        for (String a : attrs) {
            switch (a.toLowerCase(Locale.ROOT)) {
                case "\\sent": return FolderInfo.Kind.SENT;
                case "\\trash": return FolderInfo.Kind.TRASH;
                case "\\drafts": return FolderInfo.Kind.DRAFTS;
                case "\\junk": return FolderInfo.Kind.SPAM;
                case "\\archive": return FolderInfo.Kind.ARCHIVE;
            }
        }
        String n = fullName.toLowerCase(Locale.ROOT).replaceFirst("^inbox[./]", "");
        // INBOX is recognised by the full name only, so "INBOX.INBOX" is not treated as the inbox.
        if (fullName.equalsIgnoreCase("INBOX")) return FolderInfo.Kind.INBOX;
        if (n.matches("sent|sent items|sent messages|envoy[ée]s|[ée]l[ée]ments envoy[ée]s|messages envoy[ée]s"))
            return FolderInfo.Kind.SENT;
        if (n.matches("trash|deleted items|deleted messages|corbeille|[ée]l[ée]ments supprim[ée]s"))
            return FolderInfo.Kind.TRASH;
        if (n.matches("drafts|brouillons")) return FolderInfo.Kind.DRAFTS;
        if (n.matches("spam|junk|junk e-mail|courrier ind[ée]sirable|ind[ée]sirables"))
            return FolderInfo.Kind.SPAM;
        if (n.matches("archive|archives")) return FolderInfo.Kind.ARCHIVE;
        return FolderInfo.Kind.OTHER;
    }

    /**
     * Special kinds get fixed French labels. Other folders show their full name without a leading
     * INBOX and separator, with each separator written as " / "; for example
     * "INBOX.Projets.Clients" becomes "Projets / Clients".
     */
    private static String displayName(Folder f, FolderInfo.Kind kind) throws MessagingException {
        return switch (kind) {
            case INBOX -> "Boîte de réception";
            case SENT -> "Envoyés";
            case DRAFTS -> "Brouillons";
            case TRASH -> "Corbeille";
            case SPAM -> "Indésirables";
            case ARCHIVE -> "Archives";
            default -> {
                String name = f.getFullName();
                char sep = f.getSeparator();
                // The 6 is the length of "INBOX" plus the one-character separator.
                if (name.toUpperCase(Locale.ROOT).startsWith("INBOX" + sep)) name = name.substring(6);
                yield name.replace(String.valueOf(sep), " / ");
            }
        };
    }

    /**
     * Reads the last published list only; returns null before the first listFolders or when the
     * server has no folder of that kind.
     */
    public FolderInfo special(FolderInfo.Kind kind) {
        for (FolderInfo f : folders) if (f.kind == kind) return f;
        return null;
    }

    /**
     * Order of lookup: the known special folder, then the fallback name at the root, then the same
     * name under "INBOX." with a dot separator, and only then creation at the root. The folder
     * list is not refreshed afterwards, so the next call finds the folder through exists().
     */
    private String specialOrCreate(FolderInfo.Kind kind, String fallbackName) throws Exception {
        FolderInfo f = special(kind);
        if (f != null) return f.fullName;
        Folder created = store().getFolder(fallbackName);
        if (!created.exists()) {
            // Maybe already under INBOX.
            Folder inboxStyle = store().getFolder("INBOX." + fallbackName);
            if (inboxStyle.exists()) return inboxStyle.getFullName();
            created.create(Folder.HOLDS_MESSAGES);
        }
        return created.getFullName();
    }

    /* ---------------------------------------------------------------- mail reading */

    /** Latest messages (envelope + flags) of a folder. */
    public List<MailItem> fetch(String folderName, int limit) throws Exception {
        // simple path used only when there is no cached state yet
        return sync(folderName, -1, 0, limit).items();
    }

    /**
     * New-mail detection:
     * <ul>
     *   <li>UIDVALIDITY unchanged → fetch only UIDs greater than the highest one seen
     *       ({@code getMessagesByUID}), i.e. genuinely new mail. A plain UID range
     *       would also return {@code *} (the last message) for any future UID, hence the
     *       explicit filter.</li>
     *   <li>UIDVALIDITY changed (server rebuilt its UIDs) → the cache is no longer valid:
     *       return a full resync of the visible window.</li>
     * </ul>
     * The NOOP keeps the connection alive and makes
     * {@link IMAPFolder#getMessageCount()} reflect the server's state.
     */
    public record Delta(boolean full, long uidValidity, List<MailItem> items,
                        Map<Long, Integer> flags, int unread) {}

    /**
     * One NOOP, then the last limit messages by sequence number form the window; for example count
     * 120 and limit 50 give messages 71 to 120, while count 30 gives 1 to 30. The incremental path
     * is taken only when the UIDVALIDITY still matches and a highest UID is known; otherwise the
     * whole window is returned with full set.
     */
    public Delta sync(String folderName, long knownUidValidity, long knownMaxUid, int limit) throws Exception {
        return withRetry(() -> {
            IMAPFolder f = open(folderName);
            // Sent as a raw protocol command through doCommand so that the server reports new and
            // expunged messages before the count is read.
            f.doCommand(p -> { p.simpleCommand("NOOP", null); return null; });
            long uv = f.getUIDValidity();
            int count = f.getMessageCount();
            Message[] window = count > 0
                    ? f.getMessages(Math.max(1, count - limit + 1), count) : new Message[0];
            if (uv == knownUidValidity && knownMaxUid > 0) {
                // The -1 upper bound means the last UID. With knownMaxUid 500 and no new mail, the
                // range 501:* still returns message 500, and the filter removes it.
                Message[] news = Arrays.stream(nonNull(f.getMessagesByUID(knownMaxUid + 1, -1)))
                        .filter(m -> uidOf(f, m) > knownMaxUid)
                        .toArray(Message[]::new);
                // Refresh flags of the whole window in one batched FETCH.
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.FLAGS);
                fp.add(UIDFolder.FetchProfileItem.UID);
                // Only flags and UIDs are fetched for the window, in a single round trip.
                f.fetch(window, fp);
                Map<Long, Integer> flags = new HashMap<>();
                // Flags cover the window only, keyed by UID; messages in news carry their own
                // flags in items. A message expunged through this open folder (moved or deleted)
                // keeps its place in the window and throws on any read: it is left out, so it
                // leaves the cache.
                for (Message m : window)
                    if (!m.isExpunged()) flags.put(f.getUID(m), MessageParser.flagBits(m.getFlags()));
                // New messages come with full headers, known ones only with flag bits; the unread
                // count is for the whole folder, not just the window.
                return new Delta(false, uv, headers(f, news), flags, f.getUnreadMessageCount());
            }
            // A full resync sends no flag map, since every item already carries its own flags.
            return new Delta(true, uv, headers(f, window), Map.of(), f.getUnreadMessageCount());
        });
    }

    /**
     * Gives -1 when the UID cannot be read, which the greater-than filter in sync always drops.
     */
    private static long uidOf(IMAPFolder f, Message m) {
        try { return f.getUID(m); } catch (MessagingException e) { return -1; }
    }

    /**
     * Headers for all messages are fetched in one batched FETCH, including the extra header names
     * listed in Classifier.HEADERS. A message that fails to parse is skipped, so the result can be
     * shorter than msgs.
     */
    private List<MailItem> headers(IMAPFolder f, Message[] msgs) throws MessagingException {
        List<MailItem> out = new ArrayList<>();
        if (msgs.length == 0) return out;
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.CONTENT_INFO);
        fp.add(FetchProfile.Item.SIZE);
        fp.add(UIDFolder.FetchProfileItem.UID);
        for (String h : Classifier.HEADERS) fp.add(h);
        f.fetch(msgs, fp);
        for (Message m : msgs) {
            try {
                MailItem it = MessageParser.toItem(m, f);
                it.account = account;
                out.add(it);
            } catch (Exception ignored) {/* corrupted header — skip */}
        }
        return out;
    }

    /** Full body of a message. Marks it read. */
    public MailContent load(String folderName, long uid) throws Exception {
        // Marks the message read; the other overload lets the caller opt out.
        return load(folderName, uid, true);
    }

    /**
     * Full body of a message. Setting {@code \Seen} is opt-in so loading a message for
     * repair or inspection does not silently change its read state.
     */
    public MailContent load(String folderName, long uid, boolean markSeen) throws Exception {
        return withRetry(() -> {
            IMAPFolder f = open(folderName);
            // A UID that is no longer in the folder gives null, so a clear error is raised
            // instead.
            Message m = f.getMessageByUID(uid);
            if (m == null) throw new MessagingException("Ce message n'existe plus sur le serveur.");
            // Detach the message from the (shared, single-thread) IMAP folder: once the MIME
            // structure is parsed below, every remaining getContent() reads from memory and
            // can safely run on whatever thread the viewer picks.
            MimeMessage local = new MimeMessage((MimeMessage) m);
            MailContent c = MessageParser.parse(local);
            // Falls back to the server's received date when the message has no Date header.
            if (c.date == null) c.date = m.getReceivedDate();
            // Because the store uses peek, reading the body never sets \Seen on its own. It is set
            // here only on a read-write folder and only when it is not already set, which saves a
            // useless STORE.
            if (markSeen && f.getMode() == Folder.READ_WRITE && !m.isSet(Flags.Flag.SEEN))
                m.setFlag(Flags.Flag.SEEN, true);
            return c;
        });
    }

    /** Raw RFC822 source of a message (for saving as .eml). */
    public byte[] raw(String folderName, long uid) throws Exception {
        // The whole message is written into memory, so very large messages use as much heap as
        // their size.
        return withRetry(() -> {
            IMAPFolder f = open(folderName);
            Message m = f.getMessageByUID(uid);
            if (m == null) throw new MessagingException("Ce message n'existe plus sur le serveur.");
            var bos = new ByteArrayOutputStream();
            m.writeTo(bos);
            return bos.toByteArray();
        });
    }

    public void setFlag(String folderName, long[] uids, Flags.Flag flag, boolean value) throws Exception {
        withRetry(() -> {
            IMAPFolder f = open(folderName);
            // UIDs that no longer exist are dropped instead of failing the whole call.
            Message[] ms = nonNull(f.getMessagesByUID(uids));
            f.setFlags(ms, new Flags(flag), value);
            return null;
        });
    }

    /**
     * Tries the server's MOVE command first; if that fails, falls back to copying, flagging
     * deleted and expunging the source.
     */
    public void move(String folderName, long[] uids, String target) throws Exception {
        withRetry(() -> {
            IMAPFolder f = open(folderName);
            Message[] ms = nonNull(f.getMessagesByUID(uids));
            // An empty selection returns before the target folder is even looked up.
            if (ms.length == 0) return null;
            Folder dest = store().getFolder(target);
            try {
                f.moveMessages(ms, dest);
            } catch (MessagingException e) {
                f.copyMessages(ms, dest);
                f.setFlags(ms, new Flags(Flags.Flag.DELETED), true);
                f.expunge();
            }
            return null;
        });
    }

    /** Marks every message of the folder as read (cheap: flags only, no headers). */
    public void markAllRead(String folderName) throws Exception {
        withRetry(() -> {
            IMAPFolder f = open(folderName);
            int n = f.getMessageCount();
            // A single STORE over the sequence range 1 to n; no headers are fetched.
            if (n > 0) f.setFlags(1, n, new Flags(Flags.Flag.SEEN), true);
            return null;
        });
    }

    /** Deletes every message of the folder (flagged + EXPUNGE). */
    public void emptyFolder(String folderName) throws Exception {
        withRetry(() -> {
            IMAPFolder f = open(folderName);
            int n = f.getMessageCount();
            if (n > 0) {
                // Flags the whole range deleted, then EXPUNGE removes it from the server.
                f.setFlags(1, n, new Flags(Flags.Flag.DELETED), true);
                f.expunge();
            }
            return null;
        });
    }

    /**
     * The new folder goes under INBOX when any folder in the last listing already lives there. For
     * example, with separator '.' and an existing "INBOX.Sent", "Factures" becomes
     * "INBOX.Factures". It is subscribed so clients that show only subscribed folders list it. The
     * cached list is not refreshed.
     */
    public void createFolder(String name) throws Exception {
        withRetry(() -> {
            Folder inbox = store().getFolder("INBOX");
            char sep = inbox.getSeparator();
            boolean underInbox = folders.stream()
                    .anyMatch(f -> f.fullName.toUpperCase(Locale.ROOT).startsWith("INBOX" + sep));
            Folder f = store().getFolder(underInbox ? "INBOX" + sep + name : name);
            if (f.exists()) throw new MessagingException("Un dossier « " + name + " » existe déjà.");
            if (!f.create(Folder.HOLDS_MESSAGES))
                throw new MessagingException("Le serveur a refusé la création du dossier.");
            f.setSubscribed(true);
            return null;
        });
    }

    /**
     * Returns the full IMAP name of a folder by its display name, creating it if needed
     * (under INBOX when the server nests its folders there).
     */
    public String ensureFolder(String name) throws Exception {
        // Lists folders first when the cache is empty, then matches the display name or the full
        // name without regard to case.
        if (folders.isEmpty()) listFolders();
        for (FolderInfo f : folders) {
            if (f.displayName.equalsIgnoreCase(name) || f.fullName.equalsIgnoreCase(name))
                return f.fullName;
        }
        createFolder(name);
        // After creation, the list is reloaded and the full name may also end with the requested
        // name, which covers the INBOX-nested form.
        listFolders();
        for (FolderInfo f : folders) {
            if (f.displayName.equalsIgnoreCase(name)
                    || f.fullName.toLowerCase(Locale.ROOT).endsWith(name.toLowerCase(Locale.ROOT)))
                return f.fullName;
        }
        throw new MessagingException("Dossier « " + name + " » introuvable après création.");
    }

    /** Renames a folder; the new name keeps the same parent. */
    public void renameFolder(String fullName, String newName) throws Exception {
        withRetry(() -> {
            // The open folder is closed first because it may be the one being renamed.
            closeFolder();
            Folder f = store().getFolder(fullName);
            // The parent keeps its trailing separator, so "INBOX.Old" renamed to "New" becomes
            // "INBOX.New"; a name with no separator is renamed at the root.
            String parent = fullName.contains(String.valueOf(f.getSeparator()))
                    ? fullName.substring(0, fullName.lastIndexOf(f.getSeparator()) + 1) : "";
            if (!f.renameTo(store().getFolder(parent + newName)))
                throw new MessagingException("Le serveur a refusé de renommer le dossier.");
            return null;
        });
    }

    public void deleteFolder(String fullName) throws Exception {
        withRetry(() -> {
            closeFolder();
            Folder f = store().getFolder(fullName);
            // delete(true) also removes the subfolders.
            if (!f.delete(true))
                throw new MessagingException("Le serveur a refusé de supprimer le dossier.");
            return null;
        });
    }

    /** Moves messages to Trash (created if missing), or flags + expunges if already there. */
    public void delete(String folderName, long[] uids) throws Exception {
        // Resolving Trash may create it on the server. The comparison is an exact full-name match.
        String trash = specialOrCreate(FolderInfo.Kind.TRASH, "Trash");
        if (trash.equals(folderName)) {
            withRetry(() -> {
                IMAPFolder f = open(folderName);
                Message[] ms = nonNull(f.getMessagesByUID(uids));
                f.setFlags(ms, new Flags(Flags.Flag.DELETED), true);
                f.expunge();
                return null;
            });
        } else {
            move(folderName, uids, trash);
        }
    }

    /**
     * getMessagesByUID puts null in the slots of UIDs that no longer exist; those slots are
     * removed here.
     */
    private static Message[] nonNull(Message[] in) {
        return Arrays.stream(in).filter(m -> m != null).toArray(Message[]::new);
    }

    /* ---------------------------------------------------------------- sending */

    public void send(MimeMessage msg) throws Exception {
        // Make sure headers (Message-ID included) are up to date before sending.
        msg.saveChanges();

        // A fresh session and transport for each send, closed by the try-with-resources; all
        // recipients, including Bcc, come from the message itself.
        try (Transport t = smtpSession(account).getTransport("smtp")) {
            t.connect(account.smtpHost, account.smtpPort, account.login(), account.password);
            t.sendMessage(msg, msg.getAllRecipients());
        } catch (Exception e) {
            throw new Exception("Envoi impossible : " + rootMessage(e), e);
        }
        // Copying into Sent is best-effort: the mail itself is already delivered.
        try {
            // Stored in Sent already flagged read; a failure here is only printed to standard
            // error, since the message has already gone out.
            append(FolderInfo.Kind.SENT, "Sent", msg, new Flags(Flags.Flag.SEEN));
        } catch (Exception e) {
            System.err.println("Copie dans Envoyés impossible : " + e);
        }
    }

    /** Le brouillon enregistré (null si le serveur n'en donne pas l'UID), que le suivant remplace. */
    public MailItem saveDraft(MimeMessage msg) throws Exception {
        msg.saveChanges();
        // Drafts are stored flagged both read and draft.
        Flags flags = new Flags(Flags.Flag.SEEN);
        flags.add(Flags.Flag.DRAFT);
        return append(FolderInfo.Kind.DRAFTS, "Drafts", msg, flags);
    }

    private MailItem append(FolderInfo.Kind kind, String fallback, MimeMessage msg, Flags flags) throws Exception {
        return withRetry(() -> {
            // The folder list is loaded first so that specialOrCreate can find the server's own
            // folder before falling back to a fixed name.
            if (folders.isEmpty()) listFolders();
            Folder f = store().getFolder(specialOrCreate(kind, fallback));
            // Flags set on the message itself are carried by the APPEND.
            msg.setFlags(flags, true);
            // UIDPLUS donne l'UID du message ajouté ; sans lui, rien ne le désigne.
            AppendUID[] uids = ((IMAPFolder) f).appendUIDMessages(new Message[]{msg});
            // Without the server's UIDPLUS support no UID comes back, and null is returned.
            if (uids[0] == null) return null;
            MailItem it = new MailItem();
            it.account = account;
            it.folder = f.getFullName();
            it.uid = uids[0].uid;
            return it;
        });
    }

    /**
     * Unlike Callable, this is only used inside withRetry; it can throw any exception and is run
     * again from the start on retry.
     */
    private interface Op<T> { T run() throws Exception; }

    /** Runs an operation; on connection loss, reconnects and retries it once. */
    private <T> T withRetry(Op<T> op) throws Exception {
        // Retries exactly once and only after a connection loss: a closed folder or store, or an
        // I/O error given as the cause or the next exception. The retry runs the whole operation
        // again on a new connection, and a second failure reaches the caller; any other error is
        // thrown unchanged.
        try {
            return op.run();
        } catch (FolderClosedException | StoreClosedException e) {
            reset();
            return op.run();
        } catch (MessagingException e) {
            if (e.getNextException() instanceof IOException || e.getCause() instanceof IOException) {
                reset();
                return op.run();
            }
            throw e;
        }
    }
}
