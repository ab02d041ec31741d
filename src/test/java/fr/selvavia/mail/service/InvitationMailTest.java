/*
 * Builds calendar invitation mails through Invitations, writes each one to bytes and parses the
 * bytes back with MessageParser, so the assertions see what a recipient would receive. The test
 * then reads the attached calendar with ICal. It follows one event through a request from the
 * organizer, an acceptance from the invitee and a cancellation, and checks the METHOD, UID,
 * organizer, attendees and status that each message carries.
 */
package fr.selvavia.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.selvavia.mail.calendar.CalEvent;
import fr.selvavia.mail.calendar.ICal;
import fr.selvavia.mail.calendar.Invitations;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailContent;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.ZonedDateTime;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Invitations construites par MessageBuilder et relues comme chez le destinataire. */
class InvitationMailTest {

    /**
     * One Session built from empty properties serves both building and parsing. No server is
     * involved, because messages only go to memory and back.
     */
    private static final Session SESSION = Session.getInstance(new Properties());

    private static Account account(String email, String name) {
        Account a = new Account();
        a.email = email;
        a.displayName = name;
        return a;
    }

    /**
     * Round-trips the built message through its wire form: writeTo serializes it, a new
     * MimeMessage is read from those bytes, and parse works on the copy. Encoding and header
     * problems therefore show up here as they would for a real recipient.
     */
    private static MailContent received(MessageBuilder b, Account from) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.build(from, SESSION).writeTo(bos);
        return MessageParser.parse(new MimeMessage(SESSION, new ByteArrayInputStream(bos.toByteArray())));
    }

    @Test
    void requestCancelAndReplyCarryTheirCalendarMethod() throws Exception {
        Account alice = account("alice@example.org", "Alice Martin");
        Account bob = account("bob@example.org", "Bob Durand");
        CalEvent e = new CalEvent();
        e.summary = "Comité";
        // Sub-second precision is dropped because iCalendar DATE-TIME values carry whole seconds,
        // and the start is compared after the round-trip.
        e.start = ZonedDateTime.now().plusDays(3).withNano(0);
        e.end = e.start.plusHours(1);
        e.attendees.add(new CalEvent.Attendee("bob@example.org", "Bob", "NEEDS-ACTION"));

        MailContent request = received(Invitations.request(alice, e), alice);
        assertEquals("Invitation : Comité", request.subject);
        assertEquals("bob@example.org", request.to);
        assertNotNull(request.calendar);
        ICal.Parsed rp = ICal.parse(request.calendar);
        assertEquals("REQUEST", rp.method());
        CalEvent got = rp.first();
        // The UID must survive the request so that a later reply or cancel can be tied to the same
        // event.
        assertEquals(e.uid, got.uid);
        assertEquals("alice@example.org", got.organizerEmail);
        assertEquals(e.start.toInstant(), got.start.toInstant());

        // The reply is built from the parsed copy, not from the organizer's event, as an invitee
        // only has what it received. It must go back to the organizer and list only the answering
        // attendee with the chosen PARTSTAT.
        MailContent reply = received(Invitations.reply(bob, got, "ACCEPTED"), bob);
        assertEquals("alice@example.org", reply.to);
        assertEquals("Accepté : Comité", reply.subject);
        ICal.Parsed ap = ICal.parse(reply.calendar);
        assertEquals("REPLY", ap.method());
        assertEquals(1, ap.first().attendees.size());
        assertEquals("ACCEPTED", ap.first().attendee("bob@example.org").partstat);

        MailContent cancel = received(Invitations.cancel(alice, e), alice);
        ICal.Parsed cp = ICal.parse(cancel.calendar);
        assertEquals("CANCEL", cp.method());
        assertTrue(cp.first().isCancelled());
        // The cancel message marks its event as cancelled, but the organizer's own object must
        // keep its status, so cancel must not change its argument.
        assertEquals("CONFIRMED", e.status, "l'événement de l'organisateur reste tel quel");
    }
}
