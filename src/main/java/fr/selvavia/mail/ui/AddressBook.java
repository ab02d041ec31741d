package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Carnet de contacts alimenté par les expéditeurs/destinataires vus. Recherche incrémentale à la saisie. */
final class AddressBook {

    private static final Path FILE = AppConfig.DIR.resolve("contacts.txt");
    private static final Map<String, String> CONTACTS = new LinkedHashMap<>(); // clé = adresse lower, valeur = "Nom <adr>"
    private static boolean loaded;
    private static boolean dirty;

    private AddressBook() {}

    /**
     * Loads the file first so that an address already saved there is not treated as new and marked
     * dirty again.
     */
    static synchronized void add(String name, String address) {
        load();
        if (address == null || !address.contains("@")) return;
        String key = address.trim().toLowerCase(Locale.ROOT);
        // Automated senders are never stored, so they never appear as suggestions.
        if (key.contains("noreply") || key.contains("no-reply") || key.contains("mailer-daemon")) return;
        // A name equal to the address adds nothing, so only the bare address is kept.
        String display = (name != null && !name.isBlank() && !name.equalsIgnoreCase(address))
                ? name.replace("\"", "") + " <" + address.trim() + ">" : address.trim();
        String prev = CONTACTS.get(key);
        // An existing entry is replaced only when it is a bare address and the new one carries a
        // name. A named entry is never overwritten.
        if (prev == null || (!prev.contains("<") && display.contains("<"))) {
            CONTACTS.put(key, display);
            dirty = true;
        }
    }

    /** Entrées dont l'adresse ou le nom contient {@code prefix}, max {@code max}. */
    static synchronized List<String> search(String prefix, int max) {
        load();
        String p = prefix.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        // Fewer than two characters after trimming returns an empty list, so a single letter opens
        // no popup.
        if (p.length() < 2) return out;
        for (String v : CONTACTS.values()) {
            if (v.toLowerCase(Locale.ROOT).contains(p)) {
                out.add(v);
                if (out.size() >= max) break;
            }
        }
        return out;
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so a failed read is not retried. The book then starts from whatever
        // was read before the failure, and a copy of the file is kept, since save() writes over it.
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                    int lt = line.lastIndexOf('<');
                    String addr = lt >= 0 ? line.substring(lt + 1).replace(">", "") : line;
                    if (addr.contains("@")) CONTACTS.put(addr.trim().toLowerCase(Locale.ROOT), line.trim());
                }
            }
        } catch (Exception e) {
            AppConfig.keepUnreadable(FILE, e);
        }
    }

    synchronized static void save() {
        if (!dirty) return;
        try {
            Files.createDirectories(FILE.getParent());
            Files.write(FILE, CONTACTS.values(), StandardCharsets.UTF_8);
            // Cleared only after a successful write, so a failed save is attempted again on the
            // next call.
            dirty = false;
        } catch (Exception ignored) { }
    }
}
