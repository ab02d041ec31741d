/*
 * Exercises Backup against a GreenMail server. Two messages are delivered to one account, one is
 * flagged seen and moved into a new folder, then the account is backed up to mbox files in a
 * temporary directory and restored into a second account on the same server. The restored folders,
 * flags and a body line that looks like an mbox separator are checked, then a second restore into
 * that account must skip every message already there. The registered extension starts the server
 * for this class.
 */
package fr.selvavia.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import fr.selvavia.mail.TestAccounts;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailItem;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Sauvegarde mbox et restauration, comme BackupDialog les appelle. */
class BackupTest {

    @RegisterExtension
    static GreenMailExtension greenMail = TestAccounts.greenMail();

    @Test
    void backupThenRestoreIntoAnotherAccountThenSkipWhatIsThere() throws Exception {
        Account alice = TestAccounts.account(greenMail, "alice@example.org");
        Account bob = TestAccounts.account(greenMail, "bob@example.org");
        // In mbox a line starting with From separates messages; this body line must stay inside
        // its message after backup and restore.
        GreenMailUtil.sendTextEmail("alice@example.org", "x@example.org", "Citation",
                "Première ligne\nFrom here the mbox separator must not split\nfin", greenMail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("alice@example.org", "x@example.org", "Lu", "déjà lu", greenMail.getSmtp().getServerSetup());
        // Waits until both deliveries have reached the server, so the fetch below sees them.
        greenMail.waitForIncomingEmail(2);
        MailService as = new MailService(alice);
        as.createFolder("Projets");
        List<MailItem> inbox = as.fetch("INBOX", 50);
        long seen = inbox.stream().filter(m -> m.subject.equals("Lu")).findFirst().orElseThrow().uid;
        as.setFlag("INBOX", new long[]{seen}, Flags.Flag.SEEN, true);
        // The SEEN flag is set before the move so the copy in Projets carries it into the backup.
        as.move("INBOX", new long[]{seen}, "Projets");
        as.close();

        File root = Files.createTempDirectory("sauvegarde").toFile();
        List<Backup.Progress> steps = new ArrayList<>();
        // The AtomicBoolean is new and stays false for the whole call.
        Backup.Result saved = Backup.backupAccount(alice, root, steps::add, new AtomicBoolean());
        assertEquals(2, saved.messages());
        File dir = Backup.accountDir(root, alice.email);
        // Expected files are INBOX.mbox and Projets.mbox, in that order.
        assertEquals(List.of("INBOX.mbox", "Projets.mbox"), Backup.mboxFiles(dir).stream().map(File::getName).toList());
        Properties index = new Properties();
        // dossiers.properties maps each mbox file name back to its folder name.
        try (var in = Files.newInputStream(new File(dir, "dossiers.properties").toPath())) { index.load(in); }
        assertEquals("Projets", index.getProperty("Projets.mbox"));
        assertTrue(!steps.isEmpty());

        // Restored into the second account, which has no messages yet.
        Backup.Result restored = Backup.restoreAccount(dir, bob, p -> { }, new AtomicBoolean());
        assertEquals(2, restored.messages());
        assertEquals(0, restored.skipped());
        try (Store st = MailService.connect(bob)) {
            Folder f = st.getFolder("INBOX");
            f.open(Folder.READ_ONLY);
            assertEquals(1, f.getMessageCount());
            // Line ends are normalised to compare the body with the text that was sent.
            String body = ((String) f.getMessage(1).getContent()).replace("\r\n", "\n");
            assertTrue(body.contains("\nFrom here the mbox separator must not split\nfin"), body);
            // The INBOX message was never read and must come back unseen, while the moved one
            // keeps SEEN.
            assertTrue(!f.getMessage(1).isSet(Flags.Flag.SEEN));
            Folder p = st.getFolder("Projets");
            p.open(Folder.READ_ONLY);
            assertEquals(1, p.getMessageCount());
            assertEquals("Lu", p.getMessage(1).getSubject());
            assertTrue(p.getMessage(1).isSet(Flags.Flag.SEEN));
        }

        // The same backup restored again: both messages are already present, so both are skipped
        // and none added.
        Backup.Result again = Backup.restoreAccount(dir, bob, p -> { }, new AtomicBoolean());
        assertEquals(0, again.messages());
        assertEquals(2, again.skipped());
    }
}
