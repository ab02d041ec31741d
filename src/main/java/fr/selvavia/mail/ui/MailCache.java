/*
 * Keeps message lists per account and folder, plus an access-ordered, size-bounded memory cache of
 * prepared reader contents. Sync results arrive through apply, which either replaces a folder or
 * merges removals, flag changes and new messages; remove drops messages deleted locally. save
 * writes only the message lists to a gzip file, going through a temporary file. load reads the
 * same layout back, skips folders of unknown accounts and keeps nothing if any read fails.
 * Prepared contents are never written to disk.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.service.MailService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Cache des messages et des contenus préparés, persisté gzip entre les lancements (format v2). */
final class MailCache {

    /** Plus récents d'abord, messages sans date en fin. */
    static final Comparator<MailItem> NEWEST_FIRST = Comparator.comparing((MailItem it) -> it.date,
            Comparator.nullsLast(Comparator.reverseOrder()));

    /** État d'un dossier : validité UIDVALIDITY + messages en ordre chronologique décroissant. */
    static final class Folder {
        /**
         * -1 means the folder has no validity yet; save writes only folders whose value is
         * positive.
         */
        long uidValidity = -1;
        List<MailItem> items = new ArrayList<>();

        /**
         * Returns 0 for an empty folder. It scans every item because the list is sorted by date,
         * not by uid.
         */
        long maxUid() {
            long m = 0;
            for (MailItem it : items) m = Math.max(m, it.uid);
            return m;
        }
    }

    private static final Path FILE = AppConfig.DIR.resolve("cache.bin");
    /**
     * The version is the first int in the file; load gives up on any other value.
     */
    private static final int FORMAT = 2;
    /**
     * save ORs the attachment flag into the same byte as the message flags, and load tests it back
     * out of that byte.
     */
    private static final int HAS_ATTACHMENT = 1 << 3;
    /** Budget total du cache de contenus préparés (~100 Mo). */
    private static final long CONTENT_BUDGET = 96L * 1024 * 1024;

    private final Map<String, Folder> folders = new HashMap<>();
    /**
     * With access order, each get and put moves the entry to the end, so iteration starts at the
     * least recently used entry, which is the one evicted first.
     */
    private final LinkedHashMap<String, ReaderPanel.Prepared> contents = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Running estimate, in bytes, of every entry in contents, kept in step by putPrepared.
     */
    private long contentBytes;

    /**
     * save and load split the key at the first '|', so a folder name may itself contain '|'.
     */
    private static String key(Account a, String folder) {
        return a.id + '|' + folder;
    }

    Folder folder(Account a, String name) {
        return folders.computeIfAbsent(key(a, name), k -> new Folder());
    }

    /** Applique un delta à un dossier. Retourne s'il a changé. */
    boolean apply(Account a, String name, MailService.Delta d) {
        Folder f = folder(a, name);
        // The server's UIDVALIDITY is adopted on every delta, full or not.
        f.uidValidity = d.uidValidity();
        if (d.full()) {
            f.items = new ArrayList<>(d.items());
            f.items.sort(NEWEST_FIRST);
            return true;
        }
        boolean changed = false;
        for (var it = f.items.iterator(); it.hasNext(); ) {
            MailItem m = it.next();
            // In an incremental delta, flags lists every uid still on the server: an absent uid
            // means the message is gone, and different bits are copied in.
            Integer bits = d.flags().get(m.uid);
            if (bits == null) {
                it.remove(); // disparu du serveur
                changed = true;
            } else if (bits != m.flagBits()) {
                m.setFlagBits(bits);
                changed = true;
            }
        }
        if (!d.items().isEmpty()) {
            Set<Long> known = new HashSet<>();
            for (MailItem m : f.items) known.add(m.uid);
            // known.add is false for a uid already cached, so duplicates are skipped. Any
            // non-empty delta still reports a change.
            for (MailItem m : d.items()) if (known.add(m.uid)) f.items.add(m);
            f.items.sort(NEWEST_FIRST);
            changed = true;
        }
        return changed;
    }

    /** Retire des messages du cache. */
    void remove(List<MailItem> removed) {
        for (MailItem m : removed) {
            Folder f = folders.get(key(m.account, m.folder));
            if (f != null) f.items.removeIf(x -> x.uid == m.uid);
        }
    }

    ReaderPanel.Prepared prepared(MailItem it) {
        return contents.get(it.key());
    }

    void putPrepared(MailItem it, ReaderPanel.Prepared p) {
        long size = sizeOf(p.content());
        // Anything over a quarter of the budget (24 MiB) is not cached, so one large mail cannot
        // push out most of the others.
        if (size > CONTENT_BUDGET / 4) return; // trop gros : pas mis en cache
        ReaderPanel.Prepared prev = contents.put(it.key(), p);
        // When an entry is replaced, the old size is subtracted first so the total does not count
        // it twice.
        if (prev != null) contentBytes -= sizeOf(prev.content());
        contentBytes += size;
        // Evicts from the oldest entry until the total fits: at 100 MiB against a 96 MiB budget,
        // old entries go until 96 MiB or less remain.
        for (var iter = contents.values().iterator(); contentBytes > CONTENT_BUDGET && iter.hasNext(); ) {
            contentBytes -= sizeOf(iter.next().content());
            iter.remove();
        }
    }

    private static long sizeOf(MailContent c) {
        // Estimate: 2 bytes per char of HTML (which may be null) and text, plus the raw bytes of
        // every attachment and inline part.
        long n = (c.html == null ? 0 : c.html.length() * 2L) + c.text.length() * 2L;
        for (MailContent.Attachment a : c.attachments) n += a.data.length;
        for (MailContent.Attachment a : c.inline.values()) n += a.data.length;
        return n;
    }

    // ── persistance ──────────────────────────────────────────────────────────

    void save(List<Account> accounts) {
        Set<String> ids = new HashSet<>();
        for (Account a : accounts) ids.add(a.id);
        try {
            Files.createDirectories(FILE.getParent());
            // The data is written to a temporary file and then moved over cache.bin, so a failed
            // write leaves the previous cache in place.
            Path tmp = FILE.resolveSibling("cache.bin.tmp");
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp))))) {
                out.writeInt(FORMAT);
                List<Map.Entry<String, Folder>> entries = new ArrayList<>();
                for (var e : folders.entrySet()) {
                    // Folders of accounts no longer configured, and folders never synchronized,
                    // are left out.
                    if (ids.contains(e.getKey().substring(0, e.getKey().indexOf('|')))
                            && e.getValue().uidValidity > 0) {
                        entries.add(e);
                    }
                }
                out.writeInt(entries.size());
                for (var e : entries) {
                    out.writeUTF(e.getKey());
                    out.writeLong(e.getValue().uidValidity);
                    out.writeInt(e.getValue().items.size());
                    for (MailItem m : e.getValue().items) {
                        out.writeLong(m.uid);
                        // writeUTF rejects strings over 65535 encoded bytes; clipping to 2000
                        // chars caps them at 6000 bytes, since each char takes at most 3.
                        out.writeUTF(clip(m.from));
                        out.writeUTF(clip(m.fromAddress));
                        out.writeUTF(clip(m.to));
                        out.writeUTF(clip(m.subject));
                        // -1 stands for no date, and load turns any negative value back into null.
                        out.writeLong(m.date == null ? -1 : m.date.getTime());
                        out.writeByte(m.flagBits() | (m.hasAttachment ? HAS_ATTACHMENT : 0));
                        out.writeLong(m.size);
                        out.writeByte(m.category);
                    }
                }
            }
            Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Failures are only logged, so the app keeps running without a saved cache.
            System.err.println("Cache non enregistré : " + e);
        }
    }

    void load(List<Account> accounts) {
        if (!Files.exists(FILE)) return;
        Map<String, Account> byId = new HashMap<>();
        for (Account a : accounts) byId.put(a.id, a);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(Files.newInputStream(FILE))))) {
            // A file of another version is ignored silently and the cache starts empty.
            if (in.readInt() != FORMAT) return;
            int nf = in.readInt();
            for (int i = 0; i < nf; i++) {
                String k = in.readUTF();
                // The account may be unknown now, but its messages are still read so that the
                // stream stays aligned; the folder is dropped at the end.
                Account a = byId.get(k.substring(0, k.indexOf('|')));
                String folderName = k.substring(k.indexOf('|') + 1);
                Folder f = new Folder();
                f.uidValidity = in.readLong();
                int n = in.readInt();
                for (int j = 0; j < n; j++) {
                    MailItem m = new MailItem();
                    m.account = a;
                    m.folder = folderName;
                    m.uid = in.readLong();
                    m.from = in.readUTF();
                    m.fromAddress = in.readUTF();
                    m.to = in.readUTF();
                    m.subject = in.readUTF();
                    long d = in.readLong();
                    m.date = d < 0 ? null : new Date(d);
                    int fl = in.readByte();
                    m.setFlagBits(fl);
                    m.hasAttachment = (fl & HAS_ATTACHMENT) != 0;
                    m.size = in.readLong();
                    m.category = in.readByte();
                    f.items.add(m);
                }
                if (a != null) folders.put(k, f);
            }
        } catch (Exception e) {
            // Any read error empties the whole map, including folders already loaded, so a damaged
            // file never leaves a partial cache.
            folders.clear(); // cache illisible : ignoré
        }
    }

    private static String clip(String s) {
        // Null becomes an empty string, because writeUTF cannot write null.
        if (s == null) return "";
        return s.length() > 2000 ? s.substring(0, 2000) : s;
    }
}
