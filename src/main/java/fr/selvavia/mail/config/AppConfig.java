/*
 * Holds the application's settings and mail accounts in one shared object, read from and written
 * to a properties file under the user's home directory. The first call to get() creates the object
 * and fills it through load(); later calls return that same object, and save() writes every field
 * back, replacing the whole file. Keys are flat names, with each account stored under an
 * "account.N." prefix and the account count under "accounts". The licence key, the two AI keys and
 * the account passwords pass through the Crypto instance on the way in and out, while other values
 * are stored as plain text.
 */
package fr.selvavia.mail.config;

import fr.selvavia.mail.model.Account;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Configuration persistée dans ~/.rkmail/config.properties.
 * Les mots de passe et les clés sont stockés chiffrés par Crypto.
 */
public final class AppConfig {

    /**
     * Both the properties file and the Crypto key file resolve against this directory.
     */
    public static final Path DIR = Path.of(System.getProperty("user.home"), ".rkmail");
    private static final Path FILE = DIR.resolve("config.properties");

    /**
     * Set once by get(), which is synchronized on the class.
     */
    private static AppConfig instance;

    /**
     * Built during field initialisation, before load() runs, so every decrypt and encrypt call
     * here uses this key path.
     */
    private final Crypto crypto = new Crypto(DIR.resolve("secret.key"));

    // Réglages généraux
    /** Identifiant du thème UI. */
    public String theme = "RKMAIL_LIGHT";
    public int uiFontSize = 13;
    public int syncMinutes = 2;
    public int messageLimit = 300;
    public boolean notifications = true;

    /** Licence. */
    public String licenceEmail = "";
    public String licenceKey = "";
    public String licenceToken = "";
    public long licenceExpired;
    public String deviceSeed = "";

    /** Intelligence artificielle. */
    /** Fournisseur choisi. */
    public String aiProvider = "";
    public String aiClaudeKey = "";
    public String aiOpenAiKey = "";
    public String aiClaudeModel = "claude-sonnet-5-5";
    public String aiOpenAiModel = "";
    public String aiOllamaUrl = "http://localhost:11434";
    public String aiOllamaModel = "";
    /** Style de rédaction. */
    public String aiStyle = "Vouvoiement, ton professionnel et cordial, réponses concises.";
    /** Consentement de l'utilisateur pour l'IA. */
    public boolean aiConsent;

    /** Réduire dans la zone de notification à la fermeture de la fenêtre. */
    public boolean closeToTray = true;
    public boolean trayHintShown = false;

    /** Dernière police de composition utilisée. */
    public String composeFont = "Arial";
    public int composeFontSize = 11;

    /** Position des séparateurs de volets. */
    public int mainDivider = 300;
    public boolean agendaVisible = true;
    public int agendaWidth = 290;
    /** Révision de disposition : une configuration plus ancienne
     *  garde un volet principal d'au moins 300. */
    private static final int LAYOUT_REV = 2;
    public int listDivider = 440;

    /** Géométrie de la dernière fenêtre. */
    public int winX = -1, winY = -1, winW = 1320, winH = 820;

    public final List<Account> accounts = new ArrayList<>();

    /**
     * The first caller builds and loads the instance; afterwards instance is non-null, so load()
     * is not run again.
     */
    public static synchronized AppConfig get() {
        if (instance == null) {
            instance = new AppConfig();
            instance.load();
        }
        return instance;
    }

    private AppConfig() {
    }

    /**
     * Only called from get(); it appends to accounts rather than replacing them, so a second call
     * would duplicate every account.
     */
    private void load() {
        // When the file does not exist, every field keeps its initializer value.
        if (!Files.exists(FILE)) {
            return;
        }
        // An unreadable file leaves every field at its default, as with no file at all; a copy of
        // it is kept, since the next save() writes over it.
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception e) {
            keepUnreadable(FILE, e);
            return;
        }
        // Anciennes configurations : "darkTheme=true" → thème sombre.
        boolean legacyDark = Boolean.parseBoolean(p.getProperty("darkTheme", "false"));
        // An explicit theme key wins, and the old flag only picks the fallback: darkTheme=true
        // with no theme key gives RKMAIL_DARK. save() never writes darkTheme, so the flag is gone
        // after the next save.
        theme = p.getProperty("theme", legacyDark ? "RKMAIL_DARK" : "RKMAIL_LIGHT");
        uiFontSize = intOr(p, "uiFontSize", 13);
        // Clamped to at least 1, so a stored 0 or negative value loads as 1.
        syncMinutes = Math.max(1, intOr(p, "syncMinutes", 2));
        // Clamped to at least 20: a stored 5 loads as 20.
        messageLimit = Math.max(20, intOr(p, "messageLimit", 300));
        notifications = Boolean.parseBoolean(p.getProperty("notifications", "true"));
        licenceEmail = p.getProperty("licence.email", "");
        licenceKey = crypto.decrypt(p.getProperty("licence.key", ""));
        licenceToken = p.getProperty("licence.token", "");
        // An empty or blank value reads as 0, but a non-numeric value throws NumberFormatException
        // out of load(), unlike the int fields read through intOr().
        licenceExpired = Long.parseLong(p.getProperty("licence.expired", "0").trim().isEmpty() ? "0" : p.getProperty("licence.expired", "0").trim());
        deviceSeed = p.getProperty("device.seed", "");
        aiProvider = p.getProperty("ai.provider", "");
        aiClaudeKey = crypto.decrypt(p.getProperty("ai.claude.key", ""));
        aiOpenAiKey = crypto.decrypt(p.getProperty("ai.openai.key", ""));
        aiClaudeModel = p.getProperty("ai.claude.model", aiClaudeModel);
        aiOpenAiModel = p.getProperty("ai.openai.model", "");
        aiOllamaUrl = p.getProperty("ai.ollama.url", aiOllamaUrl);
        aiOllamaModel = p.getProperty("ai.ollama.model", "");
        aiStyle = p.getProperty("ai.style", aiStyle);
        aiConsent = Boolean.parseBoolean(p.getProperty("ai.consent", "false"));
        closeToTray = Boolean.parseBoolean(p.getProperty("closeToTray", "true"));
        trayHintShown = Boolean.parseBoolean(p.getProperty("trayHintShown", "false"));
        composeFont = p.getProperty("composeFont", "Arial");
        composeFontSize = intOr(p, "composeFontSize", 11);
        mainDivider = intOr(p, "mainDivider", 300);
        agendaVisible = Boolean.parseBoolean(p.getProperty("agendaVisible", "true"));
        agendaWidth = intOr(p, "agendaWidth", 290);
        // Configuration d'une révision de disposition antérieure :
        // le volet principal fait au moins 300.
        if (intOr(p, "layoutRev", 1) < LAYOUT_REV) {
            mainDivider = Math.max(mainDivider, 300);
        }
        listDivider = intOr(p, "listDivider", 440);
        winX = intOr(p, "winX", -1);
        winY = intOr(p, "winY", -1);
        winW = intOr(p, "winW", 1320);
        winH = intOr(p, "winH", 820);

        // A missing or non-numeric count yields no accounts; indices run from 0 to count-1, and an
        // index with no stored keys still produces an Account with default or empty fields.
        int count = intOr(p, "accounts", 0);
        for (int index = 0; index < count; index++) {
            String prefix = "account." + index + ".";
            Account account = new Account();
            // Fields missing from the file keep the values a fresh Account was built with, except
            // the text fields given an empty default here.
            account.id = p.getProperty(prefix + "id", account.id);
            account.name = p.getProperty(prefix + "name", "");
            account.email = p.getProperty(prefix + "email", "");
            account.displayName = p.getProperty(prefix + "displayName", "");
            account.username = p.getProperty(prefix + "username", "");
            account.password = crypto.decrypt(p.getProperty(prefix + "password", ""));
            account.imapHost = p.getProperty(prefix + "imapHost", account.imapHost);
            account.imapPort = intOr(p, prefix + "imapPort", account.imapPort);
            account.imapSsl = Boolean.parseBoolean(p.getProperty(prefix + "imapSsl", "true"));
            account.smtpHost = p.getProperty(prefix + "smtpHost", account.smtpHost);
            account.smtpPort = intOr(p, prefix + "smtpPort", account.smtpPort);
            try {
                // An unknown stored name makes valueOf throw, and the catch leaves the Account's
                // own smtpSecurity value in place.
                account.smtpSecurity = Account.SmtpSecurity.valueOf(p.getProperty(prefix + "smtpSecurity", "SSL"));
            } catch (IllegalArgumentException ignored) {
            }
            account.signature = p.getProperty(prefix + "signature", "");
            // Without a stored colour, the account's position is used, e.g. the third account gets
            // 2.
            account.colorIndex = intOr(p, prefix + "colorIndex", index);
            accounts.add(account);
        }
    }

    /**
     * Builds a fresh Properties from the current fields, so the file ends up holding exactly these
     * keys; leftover entries such as account.N keys from a longer earlier list are dropped.
     */
    public synchronized void save() {
        Properties p = new Properties();
        p.setProperty("theme", theme);
        p.setProperty("uiFontSize", String.valueOf(uiFontSize));
        p.setProperty("syncMinutes", String.valueOf(syncMinutes));
        p.setProperty("messageLimit", String.valueOf(messageLimit));
        p.setProperty("notifications", String.valueOf(notifications));
        p.setProperty("licence.email", licenceEmail);
        p.setProperty("licence.key", crypto.encrypt(licenceKey));
        p.setProperty("licence.token", licenceToken);
        p.setProperty("licence.expired", String.valueOf(licenceExpired));
        p.setProperty("device.seed", deviceSeed);
        p.setProperty("ai.provider", aiProvider);
        p.setProperty("ai.claude.key", crypto.encrypt(aiClaudeKey));
        p.setProperty("ai.openai.key", crypto.encrypt(aiOpenAiKey));
        p.setProperty("ai.claude.model", aiClaudeModel);
        p.setProperty("ai.openai.model", aiOpenAiModel);
        p.setProperty("ai.ollama.url", aiOllamaUrl);
        p.setProperty("ai.ollama.model", aiOllamaModel);
        p.setProperty("ai.style", aiStyle);
        p.setProperty("ai.consent", String.valueOf(aiConsent));
        p.setProperty("closeToTray", String.valueOf(closeToTray));
        p.setProperty("trayHintShown", String.valueOf(trayHintShown));
        p.setProperty("composeFont", composeFont);
        p.setProperty("composeFontSize", String.valueOf(composeFontSize));
        p.setProperty("mainDivider", String.valueOf(mainDivider));
        p.setProperty("agendaVisible", String.valueOf(agendaVisible));
        p.setProperty("agendaWidth", String.valueOf(agendaWidth));
        p.setProperty("layoutRev", String.valueOf(LAYOUT_REV));
        p.setProperty("listDivider", String.valueOf(listDivider));
        p.setProperty("winX", String.valueOf(winX));
        p.setProperty("winY", String.valueOf(winY));
        p.setProperty("winW", String.valueOf(winW));
        p.setProperty("winH", String.valueOf(winH));

        // Accounts are renumbered from 0 in list order, so removing one from the middle shifts
        // each later account down one index.
        p.setProperty("accounts", String.valueOf(accounts.size()));
        for (int index = 0; index < accounts.size(); index++) {
            Account account = accounts.get(index);
            String prefix = "account." + index + ".";
            p.setProperty(prefix + "id", account.id);
            // nz() turns null into an empty string because Properties, being a Hashtable, rejects
            // null values with NullPointerException.
            p.setProperty(prefix + "name", nz(account.name));
            p.setProperty(prefix + "email", nz(account.email));
            p.setProperty(prefix + "displayName", nz(account.displayName));
            p.setProperty(prefix + "username", nz(account.username));
            p.setProperty(prefix + "password", crypto.encrypt(account.password));
            p.setProperty(prefix + "imapHost", nz(account.imapHost));
            p.setProperty(prefix + "imapPort", String.valueOf(account.imapPort));
            p.setProperty(prefix + "imapSsl", String.valueOf(account.imapSsl));
            p.setProperty(prefix + "smtpHost", nz(account.smtpHost));
            p.setProperty(prefix + "smtpPort", String.valueOf(account.smtpPort));
            p.setProperty(prefix + "smtpSecurity", account.smtpSecurity.name());
            p.setProperty(prefix + "signature", nz(account.signature));
            p.setProperty(prefix + "colorIndex", String.valueOf(account.colorIndex));
        }
        try {
            // Creates the directory on the first save if it is missing; the writer opens the file
            // with truncation, so the old content is replaced.
            Files.createDirectories(DIR);
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                p.store(w, "SELVAVIA Mail");
            }
        } catch (Exception e) {
            // Failures are only reported on stderr; callers get no exception and the in-memory
            // values stay as they were.
            System.err.println("Sauvegarde config impossible : " + e);
        }
    }

    /**
     * Garde à côté d'un fichier illisible une copie « nom.illisible » : l'enregistrement suivant
     * le remplace par ce qui a pu en être lu.
     */
    public static void keepUnreadable(Path file, Exception cause) {
        // config.properties is copied to config.properties.illisible in the same directory;
        // REPLACE_EXISTING overwrites an earlier copy, so only the latest unreadable version is
        // kept.
        Path copy = file.resolveSibling(file.getFileName() + ".illisible");
        try {
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            System.err.println(file.getFileName() + " illisible (" + cause + "), copie gardée : " + copy);
        } catch (Exception e) {
            // A failed copy is only logged, and the caller carries on either way.
            System.err.println(file.getFileName() + " illisible (" + cause + ") et non copié : " + e);
        }
    }

    /**
     * Linear scan returning the first account whose id equals the argument, or null when none
     * matches or the list is empty.
     */
    public Account account(String id) {
        for (Account a : accounts) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns def for a missing key, since the default string is parsed back, and for blank or
     * non-numeric text; surrounding spaces are trimmed, so " 42 " gives 42 and "abc" gives def.
     */
    private static int intOr(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
