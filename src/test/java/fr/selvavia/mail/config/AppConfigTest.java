/*
 * Tests how AppConfig persists to files under AppConfig.DIR: secrets saved without clear text and
 * read back, an unparsable config.properties kept aside, and Crypto's handling of empty and
 * foreign values. reload() clears the private singleton by reflection so the next AppConfig.get()
 * reads the file again, as a new start would. The first test empties accounts and the key and
 * saves at its end, so later tests start from an empty configuration.
 */
package fr.selvavia.mail.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.selvavia.mail.model.Account;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AppConfigTest {

    /** Oublie l'instance pour que get() relise le fichier, comme au lancement suivant. */
    private static AppConfig reload() throws Exception {
        Field f = AppConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return AppConfig.get();
    }

    @Test
    void accountsAndSecretsSurviveASaveWithoutBeingStoredInClear() throws Exception {
        AppConfig cfg = reload();
        cfg.accounts.clear();
        Account a = new Account();
        a.email = "alice@example.org";
        a.password = "mot-de-passe-tres-secret";
        a.imapHost = "127.0.0.1";
        a.imapPort = 3143;
        a.imapSsl = false;
        a.smtpSecurity = Account.SmtpSecurity.NONE;
        cfg.accounts.add(a);
        cfg.aiClaudeKey = "sk-cle-claude-secrete";
        // Zero is below the floor; after the reload it must come back as 1.
        cfg.syncMinutes = 0;
        cfg.save();

        // Only the absence of the clear texts is checked; how they are encoded on disk is left to
        // AppConfig.
        String onDisk = Files.readString(AppConfig.DIR.resolve("config.properties"));
        assertFalse(onDisk.contains("mot-de-passe-tres-secret"));
        assertFalse(onDisk.contains("sk-cle-claude-secrete"));

        AppConfig again = reload();
        assertEquals(1, again.accounts.size());
        Account b = again.accounts.get(0);
        assertEquals(a.id, b.id);
        assertEquals("mot-de-passe-tres-secret", b.password);
        assertEquals(3143, b.imapPort);
        assertFalse(b.imapSsl);
        assertEquals(Account.SmtpSecurity.NONE, b.smtpSecurity);
        assertEquals("sk-cle-claude-secrete", again.aiClaudeKey);
        assertEquals(1, again.syncMinutes, "la période de relève garde son plancher d'une minute");
        again.accounts.clear();
        again.aiClaudeKey = "";
        again.save();
    }

    @Test
    void anUnreadableConfigIsKeptBesideTheFileTheNextSaveWrites() throws Exception {
        Files.createDirectories(AppConfig.DIR);
        Files.deleteIfExists(AppConfig.DIR.resolve("config.properties.illisible"));
        String broken = "accounts=1\naccount.0.email=alice@example.org\naccount.0.name=\\u00zz\n";
        Files.writeString(AppConfig.DIR.resolve("config.properties"), broken);
        AppConfig cfg = reload();
        // The failed load leaves no accounts, and the next save must first copy the broken text
        // aside byte for byte.
        assertTrue(cfg.accounts.isEmpty());
        cfg.save();
        assertEquals(broken, Files.readString(AppConfig.DIR.resolve("config.properties.illisible")));
    }

    @Test
    void cryptoKeepsEmptyValuesAndReadsAForeignValueAsEmpty() throws Exception {
        Crypto crypto = new Crypto(AppConfig.DIR.resolve("secret.key"));
        assertEquals("", crypto.encrypt(""));
        String enc = crypto.encrypt("abc");
        // Two encryptions of the same text differ, which shows a random IV on each call.
        assertTrue(!enc.equals("abc") && !enc.equals(crypto.encrypt("abc")), "IV aléatoire");
        assertEquals("abc", crypto.decrypt(enc));
        // Text that is not Base64 decrypts to an empty string instead of throwing.
        assertEquals("", crypto.decrypt("pas du base64 !"));
        // A Crypto whose key path is in a fresh temporary directory must not decrypt the first
        // one's output and returns an empty string.
        Crypto other = new Crypto(Files.createTempDirectory("cle").resolve("secret.key"));
        assertEquals("", other.decrypt(enc), "une autre clé ne déchiffre pas");
    }
}
