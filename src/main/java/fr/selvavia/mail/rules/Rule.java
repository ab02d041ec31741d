/*
 * Models one sorting rule: conditions combined as all-of or any-of, an action, a folder scope and
 * an optional account restriction. Condition.test judges one MailItem, matches combines the
 * results, and describe builds the French sentence shown for the rule. Text comparisons go through
 * norm, so case and accents are ignored on both sides. The scope is stored here but is not checked
 * by matches.
 */
package fr.selvavia.mail.rules;

import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.service.Classifier;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Une règle de tri automatique : une liste de conditions (toutes ou au moins une)
 * et l'action à appliquer aux mails qui y répondent, dans une portée donnée.
 */
public class Rule {

    public enum Type {
        FROM("L'expéditeur"),
        SUBJECT("L'objet"),
        TO("Les destinataires"),
        ANY("L'expéditeur ou l'objet"),
        IS_AD("Est une publicité / newsletter"),
        IS_NOTIFICATION("Est une notification automatique"),
        OLDER_THAN("Plus ancien que (jours)"),
        HAS_ATTACHMENT("A une pièce jointe");

        public final String label;

        Type(String label) { this.label = label; }

        /**
         * Only these four types read op and value as text; the others ignore op, and only
         * OLDER_THAN reads value.
         */
        public boolean isText() {
            return this == FROM || this == SUBJECT || this == TO || this == ANY;
        }

        @Override public String toString() { return label; }
    }

    public enum Op {
        CONTAINS("contient"),
        NOT_CONTAINS("ne contient pas"),
        EQUALS("est exactement"),
        DOMAIN("a pour domaine");

        public final String label;

        Op(String label) { this.label = label; }

        @Override public String toString() { return label; }
    }

    public enum Action {
        DELETE("Mettre à la corbeille"),
        MOVE("Déplacer dans le dossier"),
        MARK_READ("Marquer comme lu"),
        FLAG("Marquer d'un drapeau");

        public final String label;

        Action(String label) { this.label = label; }

        @Override public String toString() { return label; }
    }

    public enum Scope {
        INBOX("Boîte de réception"),
        SPAM("Indésirables"),
        TRASH("Corbeille");

        public final String label;

        Scope(String label) { this.label = label; }

        @Override public String toString() { return label; }
    }

    public static class Condition {
        public Type type = Type.FROM;
        public Op op = Op.CONTAINS;
        public String value = "";

        public Condition() {}

        public Condition(Type type, Op op, String value) {
            this.type = type;
            this.op = op;
            this.value = value == null ? "" : value;
        }

        boolean test(MailItem m) {
            switch (type) {
                case IS_AD:
                    return m.category == Classifier.AD;
                case IS_NOTIFICATION:
                    return m.category == Classifier.NOTIFICATION;
                case OLDER_THAN:
                    try {
                        // value is a day count: "30" puts the cutoff at now minus 30 × 86400000
                        // ms, and only a mail dated before it passes; a missing date or a
                        // non-numeric value yields false.
                        long days = Long.parseLong(value.trim());
                        return m.date != null && m.date.getTime() < System.currentTimeMillis() - days * 86400000L;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                case HAS_ATTACHMENT:
                    return m.hasAttachment;
                default: {
                    String hay;
                    switch (type) {
                        case FROM:    hay = m.from + " " + m.fromAddress; break;
                        case SUBJECT: hay = m.subject; break;
                        case TO:      hay = m.to; break;
                        default:      hay = m.from + " " + m.fromAddress + " " + m.subject; break;
                    }
                    String h = norm(hay);
                    // Valeurs multiples séparées par des virgules : une seule suffit.
                    boolean any = false;
                    for (String raw : value.split(",")) {
                        String w = norm(raw.trim());
                        // Blank pieces are skipped, so a value that is empty or only commas never
                        // hits: CONTAINS then fails and NOT_CONTAINS succeeds.
                        if (w.isEmpty()) continue;
                        boolean hit;
                        switch (op) {
                            case EQUALS:
                                // EQUALS compares the whole field rather than a substring; for
                                // FROM only the bare address is compared, not the display name.
                                hit = norm(type == Type.FROM ? m.fromAddress : hay).trim().equals(w);
                                break;
                            case DOMAIN: {
                                String d = w.replaceFirst("^@", "");
                                hit = norm(m.fromAddress).endsWith("@" + d)
                                        || norm(m.fromAddress).endsWith("." + d);
                                break;
                            }
                            // CONTAINS and NOT_CONTAINS both test for a substring here; the
                            // negation for NOT_CONTAINS happens once after the loop, so it passes
                            // only when no piece is found.
                            default:
                                hit = h.contains(w);
                                break;
                        }
                        if (hit) any = true;
                    }
                    return op == Op.NOT_CONTAINS ? !any : any;
                }
            }
        }

        /**
         * Non-text types are described by their label alone, except OLDER_THAN, which shows its
         * day count.
         */
        public String describe() {
            if (!type.isText()) {
                return type == Type.OLDER_THAN ? "plus ancien que " + value + " jours"
                        : type.label.toLowerCase(Locale.ROOT);
            }
            return type.label.toLowerCase(Locale.ROOT) + " " + op.label + " « " + value + " »";
        }
    }

    public String id = UUID.randomUUID().toString();
    public String name = "";
    public boolean enabled = true;
    public String accountId;         // null = toutes les boîtes
    public Scope scope = Scope.INBOX;
    public boolean matchAll = true;  // vrai : toutes les conditions ; faux : au moins une
    public final List<Condition> conditions = new ArrayList<>();
    public Action action = Action.DELETE;
    public String targetFolder = "";

    /**
     * A disabled rule, or one without conditions, never matches. With matchAll the loop stops at
     * the first failing condition and returns true only after all pass; otherwise it stops at the
     * first passing one and returns false if none pass.
     */
    public boolean matches(MailItem m) {
        if (!enabled || conditions.isEmpty()) return false;
        // A null accountId applies the rule to every account; a restricted rule rejects a mail
        // that has no account.
        if (accountId != null && (m.account == null || !accountId.equals(m.account.id))) return false;
        for (Condition c : conditions) {
            boolean ok = c.test(m);
            if (matchAll && !ok) return false;
            if (!matchAll && ok) return true;
        }
        return matchAll;
    }

    /**
     * Joins condition descriptions with "et" or "ou" according to matchAll, then adds the
     * lowercased action, plus the target folder for MOVE only, e.g. "Si l'objet contient « promo »
     * : mettre à la corbeille".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder("Si ");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) sb.append(matchAll ? " et " : " ou ");
            sb.append(conditions.get(i).describe());
        }
        sb.append(" : ").append(action.label.toLowerCase(Locale.ROOT));
        if (action == Action.MOVE) {
            sb.append(" « ").append(targetFolder).append(" »");
        }
        return sb.toString();
    }

    /** Minuscules sans accents, pour comparer indépendamment de la casse et des accents. */
    static String norm(String s) {
        // NFD splits accented letters into a base letter plus a combining mark; the marks are
        // removed and the rest lowercased, so "Été" becomes "ete", and null becomes empty.
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }
}
