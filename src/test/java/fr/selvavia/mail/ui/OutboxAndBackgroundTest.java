/*
 * Covers the main window's background work. An unreachable SMTP server makes MainFrame.sendOrQueue
 * put the message in Outbox, and sendQueued retries and delivers it. A wrong password is reported
 * as a refusal and is not queued. IdleWatcher calls back when mail arrives. CalendarStore reports
 * a reminder once inside its window. The sending tests point a real account at GreenMail and
 * change only its port or password.
 */
package fr.selvavia.mail.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import fr.selvavia.mail.TestAccounts;
import fr.selvavia.mail.calendar.CalEvent;
import fr.selvavia.mail.calendar.CalendarStore;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.service.IdleWatcher;
import fr.selvavia.mail.service.MailService;
import fr.selvavia.mail.service.MessageBuilder;
import fr.selvavia.mail.service.Outbox;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.ServerSocket;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class OutboxAndBackgroundTest {

    @RegisterExtension
    static GreenMailExtension greenMail = TestAccounts.greenMail();

    /**
     * Binds an ephemeral port and closes the socket on return, which leaves a port nothing listens
     * on, so an SMTP connection there is refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void aSendRefusedByTheNetworkIsQueuedThenDeliveredByTheRetry() throws Exception {
        Account a = TestAccounts.account(greenMail, "alice@example.org");
        int smtp = a.smtpPort;
        // The real port is saved so it can be restored for the retry that must succeed.
        a.smtpPort = closedPort();
        MailService svc = new MailService(a);
        MessageBuilder b = new MessageBuilder();
        b.to = "bob@example.org";
        b.subject = "En attente";
        b.bodyHtml = "<p>partira plus tard</p>";
        MimeMessage m = b.build(a, svc.composeSession());

        // Comme ComposeWindow.send et sendCalendar : mis dans la boîte d'envoi avec son erreur.
        assertFalse(MainFrame.sendOrQueue(svc, a, m));
        List<Outbox.Pending> pending = Outbox.list();
        assertEquals(1, pending.size());
        assertEquals("En attente", pending.get(0).subject());
        assertTrue(pending.get(0).lastError().contains("serveur injoignable"), pending.get(0).lastError());

        File f = pending.get(0).file();
        // A retry while the port is still closed must throw and leave the file queued.
        assertThrows(Exception.class, () -> MainFrame.sendQueued(svc, f));
        assertEquals(1, Outbox.count(), "toujours en attente tant que le serveur ne répond pas");

        a.smtpPort = smtp;
        // The retry uses a new MailService over the account with the restored port, and must
        // deliver the message and empty the queue.
        MainFrame.sendQueued(new MailService(a), f);
        greenMail.waitForIncomingEmail(1);
        assertEquals("En attente", greenMail.getReceivedMessages()[0].getSubject());
        assertEquals(0, Outbox.count());
        // Once delivered, no ".err" file is left next to the queued file's path.
        assertFalse(new File(f.getPath() + ".err").exists());
    }

    @Test
    void aRefusedPasswordIsNotANetworkError() throws Exception {
        Account a = TestAccounts.account(greenMail, "carole@example.org");
        a.password = "faux";
        MailService svc = new MailService(a);
        MessageBuilder b = new MessageBuilder();
        b.to = "bob@example.org";
        // With a wrong password, sendOrQueue throws instead of returning false. The exception must
        // not count as a network error, so nothing is queued, and Ui.errorText must word it as a
        // refused login.
        Exception refused = assertThrows(Exception.class, () -> MainFrame.sendOrQueue(svc, a, b.build(a, svc.composeSession())));
        assertFalse(Outbox.isNetworkError(refused), refused.getMessage());
        assertEquals(0, Outbox.count(), "un refus d'identifiant n'est pas mis en attente");
        assertTrue(Ui.errorText(refused).contains("identifiant ou mot de passe refusé"));
    }

    @Test
    void idleWatcherCallsBackWhenMailArrives() throws Exception {
        Account a = TestAccounts.account(greenMail, "dora@example.org");
        CountDownLatch changed = new CountDownLatch(1);
        IdleWatcher w = new IdleWatcher(a, changed::countDown);
        w.start();
        try {
            // Gives the watcher time to connect and start watching before the message is sent.
            Thread.sleep(1500);
            GreenMailUtil.sendTextEmail("dora@example.org", "x@example.org", "Poussé", "IDLE", greenMail.getSmtp().getServerSetup());
            // Waits up to 15 seconds for the change callback, which counts the latch down.
            assertTrue(changed.await(15, TimeUnit.SECONDS));
        } finally {
            w.stop();
        }
    }

    @Test
    void aReminderIsDueOnceInsideItsFiveMinutes() {
        // CalendarStore.get() returns a store shared by the whole program, so the event is removed
        // in finally to keep it out of other tests.
        CalendarStore store = CalendarStore.get();
        ZonedDateTime now = ZonedDateTime.now();
        CalEvent e = new CalEvent();
        e.summary = "Point d'équipe";
        e.start = now.plusMinutes(10);
        e.end = e.start.plusMinutes(30);
        // Worked timing: the start is now+10 min and the reminder is 10 min ahead, so it is due at
        // now. At now-1 it is not yet due. At now+5 it is too late, so the window ends before 5
        // minutes. At now+2 it is reported. At now+3 it is not reported again, because it was
        // already returned.
        e.reminderMinutes = 10;
        store.put(e);
        try {
            assertTrue(store.dueReminders(now.minusMinutes(1), List.of()).isEmpty(), "pas encore l'heure");
            assertTrue(store.dueReminders(now.plusMinutes(5), List.of()).isEmpty(), "plus de 5 minutes après");
            List<CalendarStore.Occurrence> due = store.dueReminders(now.plusMinutes(2), List.of());
            assertEquals(1, due.size());
            assertEquals("Point d'équipe", due.get(0).event().summary);
            assertTrue(store.dueReminders(now.plusMinutes(3), List.of()).isEmpty(), "une seule fois");
        } finally {
            store.remove(e.uid);
        }
    }
}
