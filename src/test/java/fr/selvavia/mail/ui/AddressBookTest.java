package fr.selvavia.mail.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.selvavia.mail.config.AppConfig;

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
        assertTrue(AddressBook.search("c", 8).isEmpty(), "une lettre n'ouvre rien");
        assertTrue(AddressBook.search("noreply", 8).isEmpty(), "les expéditeurs automatiques ne sont pas gardés");

        AddressBook.save();
        assertTrue(Files.readAllLines(AppConfig.DIR.resolve("contacts.txt")).contains("Carol Martin <Carol@example.net>"));
    }
}
