package fr.selvavia.mail.service;

import jakarta.mail.Message;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Classe certains mails non‑personnels :
 *  - PUB     : pubs (désabonnement de masse, expéditeur marketing, en‑têtes de campagne)
 *  - NOTIF   : notifications (no‑reply, alertes système, confirmations automatiques)
 *  - NONE    : tout le reste
 *
 * On additionne des indices forts (en‑têtes standard) et moyens ; seul un score
 * au‑dessus du seuil classe le mail en pub.
 */
public final class Classifier {

    /**
     * Bucket values returned by classify and accepted by label.
     */
    public static final int NONE = 0, AD = 1, NOTIFICATION = 2;

    /** En‑têtes utilisés pour la classification (à récupérer côté IMAP). */
    public static final String[] HEADERS = {
            "List-Unsubscribe", "List-Id", "Precedence", "Auto-Submitted",
            "X-Mailin-Campaign", "X-Mailin-Tag", "X-Campaign", "X-Campaign-Id",
            "X-MC-User", "X-Mailchimp-Campaign", "X-SG-EID", "X-CSA-Complaints",
            "X-Mailjet-Campaign", "X-Mailgun-Tag", "X-ElasticEmail-Postback",
            "X-Sendinblue-Campaign", "X-Newsletter", "Feedback-ID",
            "X-Auto-Response-Suppress"
    };
    /**
     * Subset of HEADERS naming campaign tools. Any number of these counts as a single +3.
     */
    private static final String[] MARKETING_HEADERS = {
            "X-Mailin-Campaign", "X-Mailin-Tag", "X-Campaign", "X-Campaign-Id",
            "X-MC-User", "X-Mailchimp-Campaign", "X-SG-EID", "X-CSA-Complaints",
            "X-Mailjet-Campaign", "X-Mailgun-Tag", "X-ElasticEmail-Postback",
            "X-Sendinblue-Campaign", "X-Newsletter"
    };

    // Expéditeurs typiquement marketing (partie locale de l'adresse)
    private static final Pattern AD_SENDER = Pattern.compile("(^|[._-])(newsletter|news|marketing|promo|promos|offres?|deals|bonsplans|mailing|campaign|email|emailing|hello|actu|actus|infolettre)([._-]|\\d|$)");
    // Objets de pub/promo
    private static final Pattern AD_SUBJECT = Pattern.compile("(promo|soldes|-\\s?\\d{1,2}\\s?%|\\d{1,2}\\s?% de (remise|reduction)|reduction|code promo|offre (speciale|exclusive|limitee)|black friday|cyber monday|vente privee|bon plan|derniers jours|livraison (offerte|gratuite)|newsletter|webinar|nouveautes|decouvrez|ne manquez pas|exclusivite|jusqu.a -|% off|sale\\b|discount|limited time|unsubscribe)");
    // Expéditeurs notifications
    private static final Pattern NOTIF_SENDER = Pattern.compile("(^|[._-])(no-?reply|do-?not-?reply|donotreply|notifications?|notify|alerts?|alertes?|mailer-daemon|postmaster|bounces?|automated|automatique|system|systeme|security|securite|account|compte|support-noreply|ne-pas-repondre|nepasrepondre)([._-]|\\d|$)");
    private static final Pattern NOTIF_SUBJECT = Pattern.compile("(votre commande|confirmation|code de (verification|securite|connexion)|verification code|mot de passe|password|nouvelle connexion|connexion detectee|alerte|notification|recu de paiement|votre facture|facture disponible|suivi de (votre )?colis|a ete expedie|livraison prevue|rappel|reminder|your order|has shipped|sign-?in|security alert|abonnement|renouvellement|activation|bienvenue)");

    private Classifier() {}

    /** Décide du bucket à partir du message (en‑têtes), de l'expéditeur et de l'objet. */
    public static int classify(Message m, String fromAddress, String subject) {
        // Only the local part is matched. An address with no '@', or starting with '@', is used
        // whole.
        String local = fromAddress == null ? "" : fromAddress.toLowerCase(Locale.ROOT);
        int at = local.indexOf('@'); if (at > 0) local = local.substring(0, at);
        // norm removes accents so unaccented patterns match, e.g. "Réduction" becomes "reduction".
        String subj = norm(subject);

        boolean unsubscribe = has(m, "List-Unsubscribe");
        boolean marketing = false;
        for (String h : MARKETING_HEADERS) if (has(m, h)) { marketing = true; break; }
        String precedence = header(m, "Precedence").toLowerCase(Locale.ROOT);
        String autoSubmitted = header(m, "Auto-Submitted").toLowerCase(Locale.ROOT);
        boolean listId = has(m, "List-Id");
        boolean feedback = has(m, "Feedback-ID");

        // Example: List-Unsubscribe (3) plus Precedence bulk (2) gives 5, which is at least 4, so
        // AD unless an earlier rule returns.
        int ad = 0;
        if (unsubscribe) ad += 3;
        if (marketing) ad += 3;
        if (precedence.contains("bulk") || precedence.contains("list")) ad += 2;
        if (listId) ad += 1;
        if (feedback) ad += 1;
        if (AD_SENDER.matcher(local).find()) ad += 2;
        if (AD_SUBJECT.matcher(subj).find()) ad += 2;

        boolean notifSender = NOTIF_SENDER.matcher(local).find();
        boolean notifSubject = NOTIF_SUBJECT.matcher(subj).find();
        // An Auto-Submitted value starting with "no" means sent by a person; any other value means
        // automated.
        boolean auto = !autoSubmitted.isEmpty() && !autoSubmitted.startsWith("no");

        // Marketing « franc » : classé pub sans hésiter
        if (marketing && ad >= 4) return AD;
        // Notification = automatisé, ou expéditeur no‑reply dont le sujet n'est pas promo
        if ((auto || (notifSender && !AD_SUBJECT.matcher(subj).find()))) {
            return NOTIFICATION;
        }
        // Pub classique sans indice d'automatisation
        if (ad >= 4) return AD;
        // Notification cohérente (sujet transactionnel + envoi de masse)
        if (notifSubject && (unsubscribe || feedback || precedence.contains("bulk"))) return NOTIFICATION;
        return NONE;
    }

    private static boolean has(Message m, String name) {
        return !header(m, name).isBlank();
    }

    private static String header(Message m, String name) {
        // Only the first value of a header is used; any read error counts as absent.
        try { String[] v = m.getHeader(name); return (v == null || v.length == 0 || v[0] == null) ? "" : v[0]; }
        catch (Exception e) { return ""; }
    }

    static String norm(String s) {
        // NFD splits accented letters into base letter plus mark, and the marks are removed: "é"
        // gives "e".
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT);
    }

    public static String label(int bucket) {
        return switch (bucket) {
            case AD -> "Pub";
            case NOTIFICATION -> "Notif";
            default -> "";
        };
    }
}
