package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.service.MailService;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Helpers d'interface : traitement asynchrone, formatage de date, raccourcis clavier cohérents
 * (Cmd sur Mac / Ctrl ailleurs), manipulation de pièces jointes et dessin d'icônes.
 */
public final class Ui {

    /** Jaune des post-it. */
    public static final Color POST_YELLOW = new Color(0xF2B705);

    /** Couleur des messages non lus, lue dans la palette du thème actif. */
    public static Color unreadColor() { return Theme.byName(AppConfig.get().theme).unread; }

    private Ui() {}

    /** Masque de menu (Cmd sur Mac, Ctrl ailleurs) — pour les raccourcis de menu multiplateformes. */
    public static int menuMask() {
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }

    /** Crée un raccourci masque de menu (Cmd/Ctrl) + touche. */
    public static KeyStroke key(int code) {
        return KeyStroke.getKeyStroke(code, menuMask());
    }

    /** Raccourci avec le masque de menu plus des modificateurs supplémentaires (ex. SHIFT). */
    public static KeyStroke key(int code, int extra) {
        return KeyStroke.getKeyStroke(code, menuMask() | extra);
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Traite le résultat d'un travail asynchrone sur l'EDT.
     * En cas d'erreur, affiche un dialogue d'erreur avec un message lisible.
     */
    public static <T> void async(Component parent, CompletableFuture<T> cf, Consumer<T> ok) {
        // Callbacks are moved onto the EDT whichever thread completes the future, so ok and the
        // error dialog may touch Swing. A null ok means only failures are reported.
        cf.whenComplete((v, err) -> SwingUtilities.invokeLater(() -> {
            if (err != null) {
                error(parent, err);
            } else if (ok != null) {
                ok.accept(v);
            }
        }));
    }

    /** Dépaquète les CompletionException pour exposer la cause réelle. */
    public static Throwable unwrap(Throwable err) {
        // Only one level of CompletionException is unwrapped. One without a cause is returned
        // unchanged.
        return (err instanceof CompletionException && err.getCause() != null)
                ? err.getCause() : err;
    }

    /** Message d'erreur lisible, dépaqueté (échec d'envoi = tel quel, sinon cause profonde). */
    public static String errorText(Throwable err) {
        Throwable e = unwrap(err);
        // Messages starting with "Envoi" are shown exactly as they are. Any other error is reduced
        // to its root message.
        return (e.getMessage() != null && e.getMessage().startsWith("Envoi"))
                ? e.getMessage() : MailService.rootMessage(e);
    }

    public static void error(Component parent, Throwable err) {
        JOptionPane.showMessageDialog(parent, errorText(err), "Courrier Exemple", JOptionPane.ERROR_MESSAGE);
    }

    // ---------- Fichiers temporaires & pièces jointes ----------

    private static File sessionDir;

    /** Dossier temporaire de session, supprimé automatiquement à la fermeture de l'application. */
    public static synchronized File sessionTempDir() {
        if (sessionDir == null) {
            try {
                sessionDir = Files.createTempDirectory("rkmail").toFile();
            } catch (Exception e) {
                // If the temp directory cannot be created, the fallback name uses the process id,
                // so two running instances get separate folders.
                sessionDir = new File(System.getProperty("java.io.tmpdir"), "rkmail-" + ProcessHandle.current().pid());
                sessionDir.mkdirs();
            }
            // The hook captures a local copy. The null check runs under the class lock, so only
            // one hook is ever registered per session directory.
            File dir = sessionDir;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
        }
        return sessionDir;
    }

    /**
     * Children are deleted before their parent because File.delete removes only empty directories.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH);
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("dd/MM/yy");
    private static final DateTimeFormatter FULL =
            DateTimeFormatter.ofPattern("EEEE d MMMM yyyy 'à' HH:mm", Locale.FRENCH);

    /** Date relative courte façon liste de mails (13:42, Hier, 4 juin…). */
    public static String formatDate(Date d) {
        if (d == null) return "";
        LocalDateTime t = LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
        // "Today" comes from the system clock and zone, the same zone the date was converted with.
        LocalDate today = LocalDate.now();
        // The checks run from most to least recent. On 5 June, a mail from 5 June shows "13:42",
        // one from 4 June shows "Hier", one from March of the same year shows "4 mars", and one
        // from an earlier year shows "04/06/23".
        if (t.toLocalDate().equals(today)) return HOUR.format(t);
        if (t.toLocalDate().equals(today.minusDays(1))) return "Hier";
        if (t.getYear() == today.getYear()) return DAY_MONTH.format(t);
        return SHORT.format(t);
    }

    /** Date complète pour l'en-tête d'un mail ouvert. */
    public static String fullDate(Date d) {
        return d == null ? "" : FULL.format(LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()));
    }

    /** Échappement HTML minimal. */
    public static String esc(String s) {
        if (s == null) return "";
        // The ampersand must be replaced first, or the ampersands of the entities added afterwards
        // would be escaped again. "<a&b>" becomes "&lt;a&amp;b&gt;". Single quotes are left
        // unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Nom de fichier sûr (caractères problématiques remplacés). */
    public static String safeFileName(String n) {
        // Path separators, Windows-reserved characters and line breaks become underscores, so
        // "a/b:c.txt" becomes "a_b_c.txt". A null name, or one that is blank after trimming,
        // becomes "fichier".
        String s = n == null ? "fichier" : n.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
        return s.isEmpty() ? "fichier" : s;
    }

    /** Écrit les octets dans un dossier de session et ouvre le fichier. */
    public static void openBytes(Component parent, String name, byte[] data) {
        try {
            // Each opening gets its own nanoTime subfolder. Two attachments with the same name
            // therefore never overwrite a file that a viewer may still hold open.
            File dir = new File(sessionTempDir(), "pj-" + System.nanoTime());
            dir.mkdirs();
            File f = new File(dir, safeFileName(name));
            Files.write(f.toPath(), data);
            Desktop.getDesktop().open(f);
        } catch (Exception e) {
            error(parent, e);
        }
    }

    /** Demande un emplacement puis enregistre les octets. */
    public static void saveBytes(Component parent, String name, byte[] data) {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(fc.getCurrentDirectory(), safeFileName(name)));
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        // Confirmation is asked only when the target already exists. Declining cancels the save
        // and writes nothing.
        if (f.exists() && JOptionPane.showConfirmDialog(parent,
                "Remplacer « " + f.getName() + " » ?", "Courrier Exemple",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            Files.write(f.toPath(), data);
        } catch (Exception e) {
            error(parent, e);
        }
    }

    // ---------- Icône applicative (post-it) ----------

    /** Icône de fenêtre : post-it sur fond graphite. */
    public static Image appIcon(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float s = size;
        // fond arrondi graphite
        g.setColor(new Color(0x1F2A37));
        g.fill(new RoundRectangle2D.Float(0, 0, s, s, s * 0.22f, s * 0.22f));
        // post-it jaune
        float x = s * 0.16f, y = s * 0.28f, w = s * 0.68f, h = s * 0.46f;
        g.setColor(POST_YELLOW);
        g.fill(new RoundRectangle2D.Float(x, y, w, h, s * 0.06f, s * 0.06f));
        // « V » d'enveloppe par-dessus le post-it
        Path2D flap = new Path2D.Float();
        // The flap starts slightly below the top edge of the note and dips to 58% of its height,
        // drawing the envelope's "V".
        flap.moveTo(x, y + s * 0.02f);
        flap.lineTo(x + w / 2f, y + h * 0.58f);
        flap.lineTo(x + w, y + s * 0.02f);
        g.setColor(new Color(0x1F2A37));
        // The stroke never goes below 1.5 px. At size 16 the proportional width would be 0.72 and
        // the flap would fade away; at 256 it is 11.52.
        g.setStroke(new BasicStroke(Math.max(1.5f, s * 0.045f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(flap);
        g.dispose();
        return img;
    }

    public static List<Image> appIcons() {
        // Several sizes are provided so the platform can choose the closest one for the title bar,
        // taskbar or dock.
        return List.of(appIcon(16), appIcon(32), appIcon(64), appIcon(128), appIcon(256));
    }

    /** Dessine un trombone (indicateur de pièce jointe). */
    public static void paintClip(Graphics2D g, int x, int y, Color c) {
        // The drawing goes through a copy of the graphics, so the antialiasing, colour and stroke
        // set here do not leak into the caller's painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c);
        g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D p = new Path2D.Float();
        // The coordinates fit a box about 8 by 14 px from (x, y), drawn as one continuous stroke
        // for the clip's nested loops.
        p.moveTo(x + 7, y + 4);
        p.lineTo(x + 7, y + 11);
        p.curveTo(x + 7, y + 14, x + 2, y + 14, x + 2, y + 11);
        p.lineTo(x + 2, y + 3);
        p.curveTo(x + 2, y, x + 5.5, y, x + 5.5, y + 3);
        p.lineTo(x + 5.5, y + 10);
        p.curveTo(x + 5.5, y + 11.5, x + 3.5, y + 11.5, x + 3.5, y + 10);
        p.lineTo(x + 3.5, y + 4.5);
        g2.draw(p);
        g2.dispose();
    }

    // ---------- Menu contextuel universel sur les zones de texte ----------

    /** Pose une fois : clic droit Couper/Copier/Coller/Tout sélectionner sur tous les champs texte. */
    public static void installTextContextMenu() {
        Toolkit.getDefaultToolkit().addAWTEventListener(ev -> {
            // Every mouse event is checked because some platforms fire the popup trigger on press
            // and others on release.
            if (!(ev instanceof MouseEvent me) || !me.isPopupTrigger()) return;
            Component comp = me.getComponent();
            if (!(comp instanceof JTextComponent tc)) return;
            // Fields that define their own popup menu keep it; the generic menu is not stacked on
            // top.
            if (tc.getComponentPopupMenu() != null) return; // déjà géré par le champ lui-même
            showTextMenu(tc, me.getX(), me.getY());
            // Consuming the event stops other listeners from opening a second menu for the same
            // click.
            me.consume();
        }, AWTEvent.MOUSE_EVENT_MASK);
    }

    public static void showTextMenu(JTextComponent tc, int x, int y) {
        JPopupMenu m = new JPopupMenu();
        // A disabled field counts as read-only, so Cut and Paste are disabled there while Copy
        // still follows the selection.
        boolean editable = tc.isEditable() && tc.isEnabled();
        boolean hasSel = tc.getSelectionStart() != tc.getSelectionEnd();
        m.add(item("Couper", KeyEvent.VK_X, editable && hasSel, e -> tc.cut()));
        m.add(item("Copier", KeyEvent.VK_C, hasSel, e -> tc.copy()));
        m.add(item("Coller", KeyEvent.VK_V, editable, e -> tc.paste()));
        m.addSeparator();
        m.add(item("Tout sélectionner", KeyEvent.VK_A, true, e -> {
            // Focus is requested first so the selection highlight is visible after Select All.
            tc.requestFocusInWindow();
            tc.selectAll();
        }));
        m.show(tc, x, y);
    }

    private static JMenuItem item(String label, int key, boolean enabled, ActionListener al) {
        JMenuItem it = new JMenuItem(label);
        // The accelerator uses the same menu mask as the rest of the application, so the shortcuts
        // shown match Cmd on Mac and Ctrl elsewhere.
        it.setAccelerator(KeyStroke.getKeyStroke(key, menuMask()));
        it.setEnabled(enabled);
        it.addActionListener(al);
        return it;
    }

    public static Action action(String name, ActionListener al) {
        return new AbstractAction(name) {
            @Override public void actionPerformed(ActionEvent e) { al.actionPerformed(e); }
        };
    }

    /** true si la touche Maj était enfoncée au moment de l'action. */
    public static boolean shiftDown(ActionEvent e) {
        // Both the extended and the legacy Shift bits are tested against the event modifiers.
        return (e.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0
                || (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }
}
