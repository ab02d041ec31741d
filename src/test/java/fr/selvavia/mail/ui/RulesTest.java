/*
 * Tests mail filtering rules. It covers how one Rule's conditions and all/any mode match a
 * MailItem, and how RuleStore.firstMatch picks a rule by scope while sparing flagged mail and
 * addresses the user has written to. It also covers how MainFrame.runRules applies move, delete,
 * mark-read and flag on a GreenMail server and logs each action, and how BlockedDialog reads a
 * blocked address or domain from a rule. RuleStore.get() is shared and saved to disk, so
 * clearRules empties and saves it after every test.
 */
package fr.selvavia.mail.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import fr.selvavia.mail.TestAccounts;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.FolderInfo;
import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.rules.Rule;
import fr.selvavia.mail.rules.RuleStore;
import fr.selvavia.mail.service.MailService;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class RulesTest {

    @RegisterExtension
    static GreenMailExtension greenMail = TestAccounts.greenMail();

    @AfterEach
    void clearRules() {
        // Without this, rules added by one test would still match in the next and remain in the
        // saved file.
        RuleStore.get().rules.clear();
        RuleStore.get().save();
    }

    /**
     * Builds an in-memory item with a blank Account, which is enough for matching without a
     * server.
     */
    private static MailItem mail(String from, String address, String subject) {
        MailItem m = new MailItem();
        m.account = new Account();
        m.from = from;
        m.fromAddress = address;
        m.subject = subject;
        m.to = "alice@example.org";
        m.date = new Date();
        return m;
    }

    private static Rule rule(boolean matchAll, Rule.Action action, Rule.Condition... conditions) {
        Rule r = new Rule();
        r.name = "r";
        r.matchAll = matchAll;
        r.action = action;
        r.conditions.addAll(List.of(conditions));
        return r;
    }

    /**
     * Wraps one condition in a match-all DELETE rule. The action plays no part in matching.
     */
    private static boolean matches(MailItem m, Rule.Type type, Rule.Op op, String value) {
        return rule(true, Rule.Action.DELETE, new Rule.Condition(type, op, value)).matches(m);
    }

    @Test
    void conditionsByTypeAndOperatorAndTheAllOrAnyMode() {
        MailItem m = mail("Lettre Économie", "news@lettres.example.com", "Promo d'été");
        // Worked case: "economie" matches the sender name "Lettre Économie", so comparison ignores
        // both case and accents.
        assertTrue(matches(m, Rule.Type.FROM, Rule.Op.CONTAINS, "economie"), "sans casse ni accents");
        assertTrue(matches(m, Rule.Type.FROM, Rule.Op.EQUALS, "NEWS@lettres.example.com"));
        assertFalse(matches(m, Rule.Type.FROM, Rule.Op.EQUALS, "lettres.example.com"));
        assertTrue(matches(m, Rule.Type.FROM, Rule.Op.DOMAIN, "@example.com"), "sous-domaine compris");
        assertFalse(matches(m, Rule.Type.FROM, Rule.Op.DOMAIN, "ample.com"));
        // A comma-separated value matches when any one of its terms does. NOT_CONTAINS is
        // therefore false as soon as "promo" is present.
        assertTrue(matches(m, Rule.Type.SUBJECT, Rule.Op.CONTAINS, "facture, promo"), "une valeur sur plusieurs");
        assertFalse(matches(m, Rule.Type.SUBJECT, Rule.Op.NOT_CONTAINS, "facture, promo"));
        assertTrue(matches(m, Rule.Type.TO, Rule.Op.CONTAINS, "alice@"));
        assertTrue(matches(m, Rule.Type.ANY, Rule.Op.CONTAINS, "été"));
        // IS_AD and IS_NOTIFICATION ignore the value and follow the item's category: 1 counts as
        // an ad and 2 as a notification.
        assertFalse(matches(m, Rule.Type.IS_AD, Rule.Op.CONTAINS, ""));
        m.category = 1;
        assertTrue(matches(m, Rule.Type.IS_AD, Rule.Op.CONTAINS, ""));
        m.category = 2;
        assertTrue(matches(m, Rule.Type.IS_NOTIFICATION, Rule.Op.CONTAINS, ""));
        assertFalse(matches(m, Rule.Type.HAS_ATTACHMENT, Rule.Op.CONTAINS, ""));
        // 40 days back, at 86,400,000 ms per day, is older than "30". A value that is not a
        // number, such as "trente", never matches.
        m.date = new Date(System.currentTimeMillis() - 40L * 86400000L);
        assertTrue(matches(m, Rule.Type.OLDER_THAN, Rule.Op.CONTAINS, "30"));
        assertFalse(matches(m, Rule.Type.OLDER_THAN, Rule.Op.CONTAINS, "trente"));

        Rule.Condition promo = new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "promo");
        Rule.Condition facture = new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "facture");
        // The subject contains "promo" but not "facture": match-all fails while match-any
        // succeeds.
        assertFalse(rule(true, Rule.Action.DELETE, promo, facture).matches(m));
        assertTrue(rule(false, Rule.Action.DELETE, promo, facture).matches(m));
        Rule off = rule(false, Rule.Action.DELETE, promo);
        off.enabled = false;
        assertFalse(off.matches(m));
        Rule other = rule(false, Rule.Action.DELETE, promo);
        // A rule bound to another account id does not apply to an item whose account does not have
        // that id.
        other.accountId = "autre-compte";
        assertFalse(other.matches(m));
        // A match-all rule with no conditions matches nothing.
        assertFalse(rule(true, Rule.Action.DELETE).matches(m), "une règle sans condition ne touche rien");
    }

    @Test
    void firstMatchSparesFlaggedMailAndPeopleWrittenTo() {
        RuleStore store = RuleStore.get();
        Rule spam = rule(true, Rule.Action.DELETE, new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "gagnant"));
        Rule trash = rule(true, Rule.Action.DELETE, new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "gagnant"));
        trash.scope = Rule.Scope.TRASH;
        store.rules.add(trash);
        store.rules.add(spam);
        // A fresh sender address each run, so the first firstMatch call sees an address not yet
        // marked as written.
        String sender = "loterie" + System.nanoTime() + "@example.net";
        MailItem m = mail("", sender, "Vous êtes gagnant");
        // The TRASH-scoped rule comes first in the list but is skipped for the INBOX scope, so the
        // later INBOX rule is returned.
        assertSame(spam, store.firstMatch(m, Rule.Scope.INBOX), "la portée compte");
        m.flagged = true;
        assertNull(store.firstMatch(m, Rule.Scope.INBOX));
        m.flagged = false;
        // Upper-casing shows that the check against written addresses ignores case.
        store.markWritten(sender.toUpperCase());
        assertNull(store.firstMatch(m, Rule.Scope.INBOX));
        store.protectWritten = false;
        assertSame(spam, store.firstMatch(m, Rule.Scope.INBOX));
        // protectWritten is restored, since the store is shared with the other tests.
        store.protectWritten = true;
    }

    @Test
    void actionsRunOnTheServerAndAreLogged() throws Exception {
        Account a = TestAccounts.account(greenMail, "alice@example.org");
        // Four subjects, each meant to trigger exactly one of the rules added below.
        for (String s : new String[]{"Grande promo", "Gagnez un iPhone", "À lire", "Important : contrat"})
            GreenMailUtil.sendTextEmail("alice@example.org", "envoi@example.net", s, "corps", greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(4);
        RuleStore store = RuleStore.get();
        Rule move = rule(true, Rule.Action.MOVE, new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "promo"));
        move.name = "Promotions";
        move.targetFolder = "Promos";
        store.rules.add(move);
        store.rules.add(rule(true, Rule.Action.DELETE, new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "gagnez")));
        store.rules.add(rule(true, Rule.Action.MARK_READ, new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "lire")));
        store.rules.add(rule(true, Rule.Action.FLAG, new Rule.Condition(Rule.Type.SUBJECT, Rule.Op.CONTAINS, "important")));
        int logged = store.readLog().size();

        MailService svc = new MailService(a);
        List<MailItem> items = svc.fetch("INBOX", 50);
        // runRules returns the items that left the inbox. Here that is 2: the moved message and
        // the deleted one.
        List<MailItem> gone = MainFrame.runRules(svc, items, Rule.Scope.INBOX);
        assertEquals(2, gone.size());

        List<MailItem> left = svc.fetch("INBOX", 50);
        assertEquals(2, left.size());
        for (MailItem m : left) {
            // MARK_READ must only set seen, and FLAG must only set flagged.
            if (m.subject.equals("À lire")) assertTrue(m.seen && !m.flagged);
            else assertTrue(m.flagged && !m.seen);
        }
        // The Promos target did not exist before this run, and the moved message is expected in
        // it.
        assertEquals("Grande promo", svc.fetch("Promos", 50).get(0).subject);
        svc.listFolders();
        FolderInfo trash = svc.special(FolderInfo.Kind.TRASH);
        assertEquals("Gagnez un iPhone", svc.fetch(trash.fullName, 50).get(0).subject);
        List<String> log = store.readLog();
        // One log line per applied action, so 4 new lines. The first new line names both the rule
        // and its target folder.
        assertEquals(logged + 4, log.size());
        assertTrue(log.get(logged).contains("Promotions") && log.get(logged).contains("Promos"), log.get(logged));
        svc.close();
    }

    @Test
    void blockedRulesGiveTheirAddressOrDomain() {
        Rule address = rule(true, Rule.Action.DELETE, new Rule.Condition(Rule.Type.FROM, Rule.Op.EQUALS, "spam@example.net"));
        Rule domain = rule(true, Rule.Action.DELETE, new Rule.Condition(Rule.Type.FROM, Rule.Op.DOMAIN, "@pub.example"));
        // blockedValue gives the address of an EQUALS rule and, for a DOMAIN rule, the domain
        // without its '@'. It gives null for any action other than DELETE and for a value listing
        // several addresses.
        assertEquals("spam@example.net", BlockedDialog.blockedValue(address));
        assertEquals("pub.example", BlockedDialog.blockedValue(domain));
        assertTrue(domain.matches(mail("", "x@news.pub.example", "")));
        address.action = Rule.Action.MOVE;
        assertNull(BlockedDialog.blockedValue(address), "seule une suppression bloque");
        assertNull(BlockedDialog.blockedValue(rule(true, Rule.Action.DELETE,
                new Rule.Condition(Rule.Type.FROM, Rule.Op.EQUALS, "a@x.fr, b@x.fr"))));
    }
}
