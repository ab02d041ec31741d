/*
 * Exercises MailService's incremental sync against GreenMail. The steps are: listing folders, a
 * first full sync, a delta from the last known UID, loading a body (which marks the message seen),
 * a move that drops a UID from the next delta, and a UIDVALIDITY mismatch that forces a full
 * reload. The caller keeps the uidValidity and the highest UID from each Delta and passes them to
 * the next sync, as the main window would. A Delta returns items newer than that UID, a flags map
 * for the messages still in the folder, and the unread count.
 */
package fr.selvavia.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import fr.selvavia.mail.TestAccounts;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.FolderInfo;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Store;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class MailServiceTest {

    @RegisterExtension
    static GreenMailExtension greenMail = TestAccounts.greenMail();

    @Test
    void listsFoldersThenSyncsFullThenDeltaAndLoadsABody() throws Exception {
        Account a = TestAccounts.account(greenMail, "alice@example.org");
        GreenMailUtil.sendTextEmail("alice@example.org", "bob@example.org", "Premier", "Bonjour Alice", greenMail.getSmtp().getServerSetup());
        // The extra folder is created over a raw Store before the service exists, to check that an
        // ordinary folder is listed with kind OTHER.
        try (Store st = MailService.connect(a)) {
            st.getFolder("Projets").create(Folder.HOLDS_MESSAGES);
        }
        MailService svc = new MailService(a);

        List<FolderInfo> folders = svc.listFolders();
        assertEquals(FolderInfo.Kind.INBOX, folders.get(0).kind, "INBOX en tête (ordre FolderInfo)");
        assertEquals("Boîte de réception", folders.get(0).displayName);
        assertEquals(1, folders.get(0).unread);
        assertTrue(folders.stream().anyMatch(f -> f.fullName.equals("Projets") && f.kind == FolderInfo.Kind.OTHER));

        // uidValidity -1 and last UID 0 mean no earlier state, so the result must be full. 300
        // caps the number of items.
        MailService.Delta full = svc.sync("INBOX", -1, 0, 300);
        assertTrue(full.full());
        assertEquals(1, full.items().size());
        MailItem first = full.items().get(0);
        assertEquals("Premier", first.subject);
        assertEquals("bob@example.org", first.fromAddress);
        assertFalse(first.seen);

        GreenMailUtil.sendTextEmail("alice@example.org", "bob@example.org", "Second", "Encore", greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(2);
        // With the first message's UID as last known, only the new message comes back as an item,
        // while the flags map still covers both messages.
        MailService.Delta delta = svc.sync("INBOX", full.uidValidity(), first.uid, 300);
        assertFalse(delta.full());
        assertEquals(1, delta.items().size(), "seul le nouveau message");
        assertEquals("Second", delta.items().get(0).subject);
        assertEquals(2, delta.flags().size());
        assertEquals(2, delta.unread());

        MailContent c = svc.load("INBOX", first.uid);
        assertEquals("Bonjour Alice", c.text.trim());
        MailService.Delta after = svc.sync("INBOX", full.uidValidity(), delta.items().get(0).uid, 300);
        // Flags are bit masks, so masking with MailItem.SEEN tests only the seen bit that load
        // set.
        assertEquals(MailItem.SEEN, after.flags().get(first.uid) & MailItem.SEEN, "load marque lu");
        assertEquals(1, after.unread());

        // Un message déplacé par ce même service quitte le delta suivant.
        long second = delta.items().get(0).uid;
        svc.move("INBOX", new long[]{second}, "Projets");
        MailService.Delta moved = svc.sync("INBOX", full.uidValidity(), second, 300);
        // After the move, the flags map keeps only the message still in INBOX, so a client can
        // drop the moved one.
        assertEquals(Set.of(first.uid), moved.flags().keySet());

        // Any uidValidity that differs from the server's (here one more) forces a full result,
        // whatever last UID is given (here 5).
        MailService.Delta rebuilt = svc.sync("INBOX", full.uidValidity() + 1, 5, 300);
        assertTrue(rebuilt.full(), "UIDVALIDITY changée : tout est relu");
        svc.close();
    }
}
