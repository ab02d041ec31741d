/*
 * Keeps the single shared list of sorting rules, loaded from a properties file on the first get()
 * and written back whole by save(). firstMatch picks the rule for a mail after two optional
 * protections: flagged mails, and senders the user has written to, which markWritten keeps as
 * lowercase addresses in memory and in a one-per-line file. log appends timestamped lines to a
 * text log that trims itself, and readLog returns that log. The rules list and the switches are
 * public; save persists their current state.
 */
package fr.selvavia.mail.rules;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.MailItem;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Singleton : règles de tri persistées dans rules.properties.
 *
 * Sûreté :
 *  - LOG des actions (rules-log.txt) ;
 *  - PROTECTION : les mails MARQUÉS (drapeau) échappent aux règles si l'option est active ;
 *  - EXPÉDITEURS ÉPARGNÉS : les adresses auxquelles l'utilisateur a écrit échappent
 *    aux règles si l'option est active.
 */
public final class RuleStore {

    private static final Path FILE = AppConfig.DIR.resolve("rules.properties");
    private static final Path LOG = AppConfig.DIR.resolve("rules-log.txt");
    private static final Path WRITTEN = AppConfig.DIR.resolve("written.txt");
    private static RuleStore instance;

    public final List<Rule> rules = new ArrayList<>();
    /** Épargner les expéditeurs auxquels l'utilisateur a écrit. */
    public boolean protectWritten = true;
    /** Ne jamais appliquer de règle à un mail marqué. */
    public boolean protectFlagged = true;

    private final Set<String> written = new HashSet<>();

    /**
     * Synchronized so that two first callers cannot both build and load an instance.
     */
    public static synchronized RuleStore get() {
        if (instance == null) { instance = new RuleStore(); instance.load(); }
        return instance;
    }

    private RuleStore() {}

    /** Première règle de la portée qui s'applique au mail, ou null (aucune, ou mail protégé). */
    public Rule firstMatch(MailItem m, Rule.Scope scope) {
        // Protections are checked before any rule, so a flagged mail or a spared sender gets null
        // even if a rule would match.
        if (protectFlagged && m.flagged) return null;
        if (protectWritten && m.fromAddress != null
                && written.contains(m.fromAddress.toLowerCase(Locale.ROOT))) return null;
        // Rules are tried in list order, and the first matching one with the requested scope wins,
        // so list position is priority.
        for (Rule r : rules) {
            if (r.scope == scope && r.matches(m)) return r;
        }
        return null;
    }

    public boolean hasActiveRules() {
        // Same test as the first check in Rule.matches: enabled and with at least one condition;
        // scope and account are not considered.
        return rules.stream().anyMatch(r -> r.enabled && !r.conditions.isEmpty());
    }

    public synchronized void markWritten(String address) {
        if (address == null || !address.contains("@")) return;
        // Addresses are kept lowercase, and the file is appended to only when the address is new
        // to the set. A failed write is ignored, so the address is then spared only until the next
        // load.
        if (written.add(address.toLowerCase(Locale.ROOT))) {
            try {
                Files.createDirectories(WRITTEN.getParent());
                Files.writeString(WRITTEN, address.toLowerCase(Locale.ROOT) + "\n",
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) { }
        }
    }

    public synchronized void log(String line) {
        // Any failure is swallowed, so a logging problem never reaches the caller.
        try {
            Files.createDirectories(LOG.getParent());
            String stamp = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
            Files.writeString(LOG, stamp + "  " + line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // The whole log is reread after each append; once it exceeds 2500 lines only the last
            // 2000 are kept, so it never stays above 2500 lines.
            List<String> all = Files.readAllLines(LOG, StandardCharsets.UTF_8);
            if (all.size() > 2500) {
                Files.write(LOG, all.subList(all.size() - 2000, all.size()), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) { }
    }

    public List<String> readLog() {
        try { return Files.exists(LOG) ? Files.readAllLines(LOG, StandardCharsets.UTF_8) : List.of(); }
        catch (Exception e) { return List.of(); }
    }

    // --- persistance -----------------------------------------------------------

    private void load() {
        // Spared senders are read first, so they load even when the rules file is missing or
        // unreadable; each non-blank line is trimmed.
        try {
            if (Files.exists(WRITTEN))
                for (String l : Files.readAllLines(WRITTEN, StandardCharsets.UTF_8))
                    if (!l.isBlank()) written.add(l.trim());
        } catch (Exception ignored) { }
        // Without a readable rules file the defaults remain: no rules, and both protections on.
        if (!Files.exists(FILE)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) { p.load(r); }
        catch (Exception e) { return; }

        protectWritten = Boolean.parseBoolean(p.getProperty("protectWritten", "true"));
        protectFlagged = Boolean.parseBoolean(p.getProperty("protectFlagged", "true"));
        // Keys are indexed: "rules" gives the count, each rule's fields sit under "rule.<i>." and
        // its conditions under "rule.<i>.c.<k>.", e.g. rule.0.c.1.type for the second condition of
        // the first rule.
        int n = Integer.parseInt(p.getProperty("rules", "0"));
        for (int i = 0; i < n; i++) {
            String pre = "rule." + i + ".";
            Rule r = new Rule();
            // A missing id keeps the random one from the Rule constructor; other missing keys fall
            // back to the same defaults a new Rule or Condition has.
            r.id = p.getProperty(pre + "id", r.id);
            r.name = p.getProperty(pre + "name", "");
            r.enabled = Boolean.parseBoolean(p.getProperty(pre + "enabled", "true"));
            String acc = p.getProperty(pre + "account", "");
            r.accountId = acc.isBlank() ? null : acc;
            r.scope = enumOr(Rule.Scope.class, p.getProperty(pre + "scope"), Rule.Scope.INBOX);
            r.matchAll = Boolean.parseBoolean(p.getProperty(pre + "matchAll", "true"));
            r.action = enumOr(Rule.Action.class, p.getProperty(pre + "action"), Rule.Action.DELETE);
            r.targetFolder = p.getProperty(pre + "target", "");
            int nc = Integer.parseInt(p.getProperty(pre + "conditions", "0"));
            for (int k = 0; k < nc; k++) {
                String cp = pre + "c." + k + ".";
                r.conditions.add(new Rule.Condition(
                        enumOr(Rule.Type.class, p.getProperty(cp + "type"), Rule.Type.FROM),
                        enumOr(Rule.Op.class, p.getProperty(cp + "op"), Rule.Op.CONTAINS),
                        p.getProperty(cp + "value", "")));
            }
            rules.add(r);
        }
    }

    public synchronized void save() {
        Properties p = new Properties();
        p.setProperty("protectWritten", String.valueOf(protectWritten));
        p.setProperty("protectFlagged", String.valueOf(protectFlagged));
        // Every key is rebuilt from the current list with fresh indexes, and the file is
        // overwritten, so removed or reordered rules leave no stale entries.
        p.setProperty("rules", String.valueOf(rules.size()));
        for (int i = 0; i < rules.size(); i++) {
            Rule r = rules.get(i);
            String pre = "rule." + i + ".";
            p.setProperty(pre + "id", r.id);
            p.setProperty(pre + "name", r.name);
            p.setProperty(pre + "enabled", String.valueOf(r.enabled));
            p.setProperty(pre + "account", r.accountId == null ? "" : r.accountId);
            p.setProperty(pre + "scope", r.scope.name());
            p.setProperty(pre + "matchAll", String.valueOf(r.matchAll));
            p.setProperty(pre + "action", r.action.name());
            p.setProperty(pre + "target", r.targetFolder == null ? "" : r.targetFolder);
            p.setProperty(pre + "conditions", String.valueOf(r.conditions.size()));
            for (int k = 0; k < r.conditions.size(); k++) {
                Rule.Condition c = r.conditions.get(k);
                String cp = pre + "c." + k + ".";
                p.setProperty(cp + "type", c.type.name());
                p.setProperty(cp + "op", c.op.name());
                p.setProperty(cp + "value", c.value);
            }
        }
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                p.store(w, "SELVAVIA Mail - règles de tri");
            }
        } catch (Exception e) {
            System.err.println("Règles non enregistrées : " + e);
        }
    }

    /** Valeur d'énumération lue, ou la valeur par défaut si absente ou inconnue. */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String v, E def) {
        // Unknown names, such as a renamed constant, also yield the default instead of failing the
        // whole load.
        try { return v == null ? def : Enum.valueOf(type, v); }
        catch (Exception e) { return def; }
    }

    /** Règle prête à l'emploi : "ads", "notifs", "spam30", ou une règle vierge sinon. */
    public static Rule template(String kind) {
        // Templates start from a new Rule, so unset fields keep its defaults: enabled, inbox
        // scope, all accounts, DELETE.
        Rule r = new Rule();
        switch (kind) {
            case "ads":
                r.name = "Supprimer les publicités et newsletters";
                // IS_AD, like IS_NOTIFICATION below, reads neither op nor value, so CONTAINS and
                // "" have no effect.
                r.conditions.add(new Rule.Condition(Rule.Type.IS_AD, Rule.Op.CONTAINS, ""));
                r.action = Rule.Action.DELETE;
                break;
            case "notifs":
                r.name = "Ranger les notifications";
                r.conditions.add(new Rule.Condition(Rule.Type.IS_NOTIFICATION, Rule.Op.CONTAINS, ""));
                r.action = Rule.Action.MOVE;
                r.targetFolder = "Notifications";
                break;
            case "spam30":
                r.name = "Vider les indésirables de plus de 30 jours";
                r.scope = Rule.Scope.SPAM;
                // OLDER_THAN reads "30" as days; with the SPAM scope this targets junk mail older
                // than 30 days.
                r.conditions.add(new Rule.Condition(Rule.Type.OLDER_THAN, Rule.Op.CONTAINS, "30"));
                r.action = Rule.Action.DELETE;
                break;
            default:
                r.name = "Nouvelle règle";
                // With an empty value this condition never matches, so the blank rule does nothing
                // until a value is entered; its action stays the default DELETE.
                r.conditions.add(new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, ""));
                break;
        }
        return r;
    }
}
