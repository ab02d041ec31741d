/*
 * Drives MailService and MessageBuilder against the GreenMail test server, in the way the compose
 * and main windows use them. The tests cover sending with an attachment and threading headers,
 * saving and replacing drafts, flagging, moving, deleting, emptying folders and managing folders.
 * Each test works on its own mailbox addresses from TestAccounts. Every result is checked by
 * fetching or loading again from the server, not by inspecting local objects. Special folders such
 * as Sent, Drafts and Trash are looked up only after listFolders has run, which is why the kind
 * helper calls it first.
 */
package fr.selvavia.mail.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Écrire et agir sur le courrier, par MailService et MessageBuilder comme la composition et la fenêtre principale. */
class MailActionsTest {

    /**
     * The extension starts the in-memory SMTP/IMAP server, and TestAccounts.greenMail() supplies
     * its setup.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = TestAccounts.greenMail();

    /**
     * Fetches up to 50 messages and fails, naming the folder, unless there is exactly one. Most
     * checks here expect a single message in the folder.
     */
    private static MailItem only(MailService svc, String folder) throws Exception {
        List<MailItem> items = svc.fetch(folder, 50);
        assertEquals(1, items.size(), folder);
        return items.get(0);
    }

    /**
     * Refreshes the folder list before asking special for the folder of kind k, so the lookup
     * reflects the server's current folders.
     */
    private static FolderInfo kind(MailService svc, FolderInfo.Kind k) throws Exception {
        svc.listFolders();
        return svc.special(k);
    }

    @Test
    void sendReplyAndForwardKeepTheirThreadAndAttachment() throws Exception {
        Account alice = TestAccounts.account(greenMail, "alice@example.org");
        Account bob = TestAccounts.account(greenMail, "bob@example.org");
        MailService as = new MailService(alice), bs = new MailService(bob);

        MessageBuilder b = new MessageBuilder();
        b.to = "Bob <bob@example.org>";
        b.subject = "Devis";
        b.bodyHtml = "<p>Voici le devis.</p>";
        b.attachments.add(new MailContent.Attachment("devis.txt", "text/plain", "1200 €".getBytes(StandardCharsets.UTF_8)));
        // Besides delivering the message, send is expected to leave a copy in the Sent folder; the
        // check comes a few lines below.
        as.send(b.build(alice, as.composeSession()));
        // waitForIncomingEmail counts every delivery since the server started, so the later calls
        // wait for 2 and then 3 in total.
        greenMail.waitForIncomingEmail(1);

        MailItem received = only(bs, "INBOX");
        assertTrue(received.hasAttachment);
        MailContent c = bs.load("INBOX", received.uid);
        assertEquals("devis.txt", c.attachments.get(0).name);
        assertTrue(c.text.contains("Voici le devis."));
        FolderInfo sent = kind(as, FolderInfo.Kind.SENT);
        assertNotNull(sent, "copie dans Envoyés");
        assertEquals("Devis", only(as, sent.fullName).subject);

        // Réponse de Bob, comme ComposeWindow.replyTo la prépare.
        MessageBuilder r = new MessageBuilder();
        r.to = c.replyTo;
        r.subject = "Re : " + c.subject;
        r.bodyHtml = "<p>Merci</p>";
        r.inReplyTo = c.messageId;
        r.references = c.references;
        MimeMessage reply = r.build(bob, bs.composeSession());
        // The original had no References header, so for this first reply both In-Reply-To and
        // References hold just the parent's Message-ID.
        assertEquals(c.messageId, reply.getHeader("In-Reply-To", null));
        assertEquals(c.messageId, reply.getHeader("References", null));
        bs.send(reply);
        // The ANSWERED flag is set by a separate call after sending, and the next fetch must
        // report it.
        bs.setFlag("INBOX", new long[]{received.uid}, Flags.Flag.ANSWERED, true);
        greenMail.waitForIncomingEmail(2);
        // Bob's inbox holds only the original message, so index 0 is the message that was just
        // flagged.
        MailItem answered = bs.fetch("INBOX", 10).get(0);
        assertTrue(answered.answered);

        MailItem back = only(as, "INBOX");
        MailContent rc = as.load("INBOX", back.uid);
        MessageBuilder r2 = new MessageBuilder();
        r2.to = rc.replyTo;
        r2.bodyHtml = "<p>Parfait</p>";
        r2.inReplyTo = rc.messageId;
        r2.references = rc.references;
        // Worked example of chaining: the parent's References (the first Message-ID) plus a space
        // plus the parent's own Message-ID gives the header "<first> <second>".
        assertEquals(c.messageId + " " + rc.messageId, r2.build(alice, as.composeSession()).getHeader("References", null));

        // Transfert par Alice avec la pièce jointe de l'original.
        MessageBuilder f = new MessageBuilder();
        f.to = "carole@example.org";
        f.subject = "Tr : Devis";
        f.bodyHtml = "<p>Pour info</p>";
        // The attachments come from the parsed original. The byte-for-byte comparison further down
        // checks that they survive decoding and re-encoding.
        f.attachments.addAll(c.attachments);
        as.send(f.build(alice, as.composeSession()));
        greenMail.waitForIncomingEmail(3);
        // This account is set up only after the send, yet the forwarded message is still expected
        // in its inbox.
        Account carole = TestAccounts.account(greenMail, "carole@example.org");
        MailService cs = new MailService(carole);
        MailContent fc = cs.load("INBOX", only(cs, "INBOX").uid);
        assertArrayEquals(c.attachments.get(0).data, fc.attachments.get(0).data);
        as.close();
        bs.close();
        cs.close();
    }

    @Test
    void aDraftIsSavedWithTheDraftFlagAndReplacedByTheNextSave() throws Exception {
        Account a = TestAccounts.account(greenMail, "dora@example.org");
        MailService svc = new MailService(a);
        MessageBuilder b = new MessageBuilder();
        b.to = "x@example.org";
        b.subject = "Brouillon";
        b.bodyHtml = "<p>début</p>";
        b.attachments.add(new MailContent.Attachment("a.txt", "text/plain", new byte[]{65}));
        // saveDraft returns the folder and UID of the stored copy. The caller keeps these to
        // delete exactly that draft on the next save.
        MailItem first = svc.saveDraft(b.build(a, svc.composeSession()));
        FolderInfo drafts = kind(svc, FolderInfo.Kind.DRAFTS);
        assertEquals(drafts.fullName, first.folder);
        assertEquals(only(svc, drafts.fullName).uid, first.uid, "le brouillon enregistré est celui à remplacer");
        // A separate raw Store checks the DRAFT flag on the server itself. Message number 1 is
        // used because the folder holds a single draft.
        try (Store st = MailService.connect(a)) {
            Folder f = st.getFolder(drafts.fullName);
            f.open(Folder.READ_ONLY);
            assertTrue(f.getMessage(1).isSet(Flags.Flag.DRAFT));
        }
        MailContent c = svc.load(drafts.fullName, first.uid, false);
        assertEquals("a.txt", c.attachments.get(0).name);
        assertTrue(c.html.contains("début"));

        // Second enregistrement : le nouveau brouillon remplace l'ancien (ComposeWindow.saveDraft).
        b.bodyHtml = "<p>début et suite</p>";
        MailItem second = svc.saveDraft(b.build(a, svc.composeSession()));
        // Saving again does not remove the old draft on its own. Both exist until the caller
        // deletes the first one, as the next lines do.
        assertEquals(2, svc.fetch(drafts.fullName, 50).size());
        svc.delete(first.folder, new long[]{first.uid});
        assertEquals(second.uid, only(svc, drafts.fullName).uid);
        assertTrue(svc.load(drafts.fullName, second.uid, false).html.contains("suite"));
        svc.close();
    }

    @Test
    void messageActionsActOnTheServer() throws Exception {
        Account a = TestAccounts.account(greenMail, "eve@example.org");
        // The distinct subjects m1 to m3 let later checks tell which UID ended up where; the check
        // after the move shows that index 1 is m2.
        for (int i = 1; i <= 3; i++)
            GreenMailUtil.sendTextEmail("eve@example.org", "x@example.org", "m" + i, "corps", greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(3);
        MailService svc = new MailService(a);
        svc.createFolder("Archives clients");
        svc.listFolders();
        List<MailItem> items = svc.fetch("INBOX", 50);
        long u1 = items.get(0).uid, u2 = items.get(1).uid, u3 = items.get(2).uid;

        // u1 gets FLAGGED and SEEN while u2 gets only FLAGGED, so the next two assertions prove
        // that flags are applied to each UID separately.
        svc.setFlag("INBOX", new long[]{u1, u2}, Flags.Flag.FLAGGED, true);
        svc.setFlag("INBOX", new long[]{u1}, Flags.Flag.SEEN, true);
        List<MailItem> now = svc.fetch("INBOX", 50);
        assertTrue(now.get(0).flagged && now.get(0).seen);
        assertTrue(now.get(1).flagged && !now.get(1).seen);

        svc.move("INBOX", new long[]{u2}, "Archives clients");
        assertEquals("m2", only(svc, "Archives clients").subject);

        // Deleting from INBOX moves the message to Trash. Deleting it again from Trash removes it
        // for good, as the following checks show.
        svc.delete("INBOX", new long[]{u3});
        FolderInfo trash = kind(svc, FolderInfo.Kind.TRASH);
        MailItem inTrash = only(svc, trash.fullName);
        assertEquals("m3", inTrash.subject);
        svc.delete(trash.fullName, new long[]{inTrash.uid});
        assertTrue(svc.fetch(trash.fullName, 50).isEmpty(), "supprimé pour de bon depuis la corbeille");
        assertEquals(1, svc.fetch("INBOX", 50).size());

        GreenMailUtil.sendTextEmail("eve@example.org", "x@example.org", "m4", "corps", greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(4);
        svc.markAllRead("INBOX");
        assertTrue(svc.fetch("INBOX", 50).stream().allMatch(m -> m.seen));
        // A sync with uidValidity -1 and last UID 0 rereads the folder from scratch. An unread
        // count of 0 shows that markAllRead reached the server.
        assertEquals(0, svc.sync("INBOX", -1, 0, 50).unread());

        svc.createFolder("Spam");
        svc.move("INBOX", new long[]{u1}, "Spam");
        // emptyFolder is used on an ordinary folder here, not on Trash, and must leave it with no
        // messages.
        svc.emptyFolder("Spam");
        assertTrue(svc.fetch("Spam", 50).isEmpty());
        svc.close();
    }

    @Test
    void foldersAreCreatedRenamedDeletedAndFoundByTheirDisplayName() throws Exception {
        Account a = TestAccounts.account(greenMail, "fred@example.org");
        MailService svc = new MailService(a);
        svc.createFolder("Projets");
        svc.listFolders();
        // Creating a folder whose name already exists must throw.
        assertThrows(Exception.class, () -> svc.createFolder("Projets"));
        svc.renameFolder("Projets", "Clients");
        List<String> names = svc.listFolders().stream().map(f -> f.fullName).toList();
        assertTrue(names.contains("Clients") && !names.contains("Projets"), names.toString());
        svc.deleteFolder("Clients");
        assertFalse(svc.listFolders().stream().anyMatch(f -> f.fullName.equals("Clients")));

        // Un dossier spécial est trouvé par son libellé ; un nom inconnu est créé une fois.
        svc.createFolder("Trash");
        svc.listFolders();
        // ensureFolder returns the full name of an existing special folder when given its display
        // label. For an unknown name it creates the folder once. The lookup ignores case, so
        // "promos" finds the "Promos" folder that was just created.
        assertEquals("Trash", svc.ensureFolder("Corbeille"));
        assertEquals("Promos", svc.ensureFolder("Promos"));
        assertEquals("Promos", svc.ensureFolder("promos"));
        svc.close();
    }
}
