/*
 * Starts a GreenMail SMTP and IMAP server on free ports and builds accounts that point at it, over
 * plain connections and the server's actual ports. A test registers greenMail() as an extension
 * first, then calls account() for each mailbox it needs.
 */
package fr.selvavia.mail;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.selvavia.mail.model.Account;

/** GreenMail sur des ports libres, et les comptes qui y pointent comme les réglages les écrivent. */
public final class TestAccounts {

    private TestAccounts() {
    }

    public static GreenMailExtension greenMail() {
        return new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
    }

    /**
     * Registers the user on the server with the same login and password the Account carries, so
     * its IMAP and SMTP logins succeed.
     */
    public static Account account(GreenMailExtension gm, String email) {
        gm.setUser(email, email, "secret");
        Account a = new Account();
        a.email = email;
        a.password = "secret";
        a.imapHost = "127.0.0.1";
        a.imapPort = gm.getImap().getPort();
        a.imapSsl = false;
        a.smtpHost = "127.0.0.1";
        a.smtpPort = gm.getSmtp().getPort();
        a.smtpSecurity = Account.SmtpSecurity.NONE;
        return a;
    }
}
