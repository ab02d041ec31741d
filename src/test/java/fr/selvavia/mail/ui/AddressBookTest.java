/*
 * Checks the shared static AddressBook: senders are recorded, suggested from two letters, and
 * written to contacts.txt under AppConfig.DIR, and a file that cannot be read is kept aside when
 * the next save writes a new one. The book's static state and the file on disk outlive a single
 * test. For this reason the second test resets the private loaded field by reflection, so that the
 * next add reads the file again as it would on a fresh start.
 */
package fr.selvavia.mail.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.selvavia.mail.config.AppConfig;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class AddressBookTest {

    @Test
    void sendersAreSuggestedFromTwoLettersKeepTheirNameAndAreSaved() throws Exception {
        // Comme la relève de la fenêtre principale : adresse nue, puis la même avec un nom.
        AddressBook.add("", "carol@example.net");
        AddressBook.add("Carol Martin", "Carol@example.net");
        AddressBook.add("Autre nom", "carol@example.net");
        AddressBook.add("Service", "noreply@example.net");
        assertEquals(List.of("Carol Martin <Carol@example.net>"), AddressBook.search("carol", 8));
        // A one-letter query returns nothing, even though it matches.
        assertTrue(AddressBook.search("c", 8).isEmpty(), "une lettre n'ouvre rien");
        assertTrue(AddressBook.search("noreply", 8).isEmpty(), "les expéditeurs automatiques ne sont pas gardés");

        AddressBook.save();
        assertTrue(Files.readAllLines(AppConfig.DIR.resolve("contacts.txt")).contains("Carol Martin <Carol@example.net>"));
    }

    @Test
    void anUnreadableContactsFileIsKeptBesideTheFileTheNextSaveWrites() throws Exception {
        // The é encoded as ISO-8859-1 is not valid UTF-8, which makes the file unreadable as
        // UTF-8. The test expects these exact bytes to be kept in contacts.txt.illisible.
        byte[] latin1 = "Hélène Dubois <helene@example.org>\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.createDirectories(AppConfig.DIR);
        // Removes a copy left by an earlier run, so the comparison sees the one written by this
        // save.
        Files.deleteIfExists(AppConfig.DIR.resolve("contacts.txt.illisible"));
        Files.write(AppConfig.DIR.resolve("contacts.txt"), latin1);
        // Comme au lancement suivant : le carnet n'est pas encore lu.
        Field loaded = AddressBook.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The field is static, hence the null target. Setting it to false makes the next add load
        // the file again.
        loaded.set(null, false);
        AddressBook.add("Paul", "paul@example.org");
        AddressBook.save();
        assertArrayEquals(latin1, Files.readAllBytes(AppConfig.DIR.resolve("contacts.txt.illisible")));
    }
}
