/*
 * Builds the main window and coordinates per-account mail work with the Swing event thread. Each
 * account has a lazily created service, whose submit runs network calls off the event thread, and
 * an idle watcher that requests inbox syncs. Results come back through invokeLater, so the tree,
 * list, cache and status bar are changed only on the event thread. Selecting a folder sets
 * current, fills the list from the cache and then syncs; sync results update the cache, unread
 * counts, address book and notifications. Timers drive periodic syncs, outbox retries and
 * reminders, and quit saves layout, cache and address book before stopping every account.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.calendar.CalendarStore;
import fr.selvavia.mail.calendar.Invitations;
import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.FolderInfo;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.rules.Rule;
import fr.selvavia.mail.rules.RuleStore;
import fr.selvavia.mail.service.IdleWatcher;
import fr.selvavia.mail.service.MailService;
import fr.selvavia.mail.service.MessageBuilder;
import fr.selvavia.mail.service.Outbox;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Fenêtre principale : dossiers de chaque compte et boîte de réception unifiée, liste des
 * messages, lecture, planning ; synchronisation, IDLE, règles, boîte d'envoi et rappels.
 */
public class MainFrame extends JFrame {

    /** Entrée « toutes les boîtes de réception » de l'arbre. */
    private static final String UNIFIED = "Toutes les boîtes de réception";

    private final AppConfig cfg = AppConfig.get();
    /**
     * Services are keyed by account id. service() creates the entries, and stopAccount closes and
     * removes them.
     */
    private final Map<String, MailService> services = new HashMap<>();
    /**
     * Holds one idle watcher per account id, started by startAccount and stopped by stopAccount.
     */
    private final Map<String, IdleWatcher> watchers = new HashMap<>();
    private final MailCache cache = new MailCache();
    /**
     * syncing holds the "accountId|folder" keys of syncs in flight. A request that arrives for a
     * running key is recorded in syncAgain and replayed once when the run ends. This keeps any
     * folder from having two syncs running in parallel.
     */
    private final Set<String> syncing = new HashSet<>(), syncAgain = new HashSet<>();

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    private final JTree tree = new JTree(treeModel);
    private final DefaultListModel<MailItem> listModel = new DefaultListModel<>();
    private final JList<MailItem> list = new JList<>(listModel);
    private final MessageCell cell = new MessageCell();
    private final ReaderPanel reader;
    private final AgendaPanel agenda;
    private final JSplitPane mainSplit, listSplit, agendaSplit;
    private final JButton outboxButton = new JButton();
    private final JLabel statusLabel = new JLabel(" ");
    private final Timer syncTimer;

    /** Dossier affiché ; null pour la boîte de réception unifiée. */
    private FolderInfo current;
    /**
     * filling mutes the list listener while fillList rewrites the model. rebuilding mutes the tree
     * listener during rebuildTree. retrying keeps retryOutbox from overlapping itself.
     */
    private boolean filling, rebuilding, retrying;
    private OutboxDialog outboxDialog;
    private TrayIcon trayIcon;

    /**
     * The order here matters. The cache is loaded before anything reads it, the first
     * showFolder(null) fills the list from it, and accounts are started only after the tree
     * exists, so their folder lists arrive into a built tree.
     */
    public MainFrame() {
        super("SELVAVIA Mail");
        setIconImages(Ui.appIcons());
        // The close box goes through close(), which may hide the window to the tray instead of
        // exiting.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        cache.load(cfg.accounts);

        // ---- arbre des dossiers
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new FolderRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(e -> {
            // rebuildTree changes the selection in code, and without this guard every rebuild
            // would re-sync the selected folder. Account nodes match neither branch, so selecting
            // one changes nothing.
            if (rebuilding || !(e.getPath().getLastPathComponent() instanceof DefaultMutableTreeNode n)) return;
            if (n.getUserObject() instanceof FolderInfo f) showFolder(f);
            else if (UNIFIED.equals(n.getUserObject())) showFolder(null);
        });
        // Le clic droit sélectionne d'abord le dossier visé, puis montre son menu.
        JPopupMenu folderPopup = folderMenu();
        tree.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { popup(e); }
            @Override public void mouseReleased(MouseEvent e) { popup(e); }
            private void popup(MouseEvent e) {
                TreePath p = tree.getPathForLocation(e.getX(), e.getY());
                // Both press and release are checked because platforms differ on which of the two
                // is the popup trigger.
                if (!e.isPopupTrigger() || p == null) return;
                tree.setSelectionPath(p);
                folderPopup.show(tree, e.getX(), e.getY());
            }
        });
        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setBorder(null);

        // ---- liste des messages
        list.setCellRenderer(cell);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.addListSelectionListener(e -> {
            // Skips interim events from drag selection and the programmatic reselection inside
            // fillList; otherwise the message would be reloaded on every refill.
            if (!e.getValueIsAdjusting() && !filling) openSelected();
        });
        JPopupMenu messagePopup = messageMenu();
        list.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { popup(e); }
            @Override public void mouseReleased(MouseEvent e) { popup(e); }
            private void popup(MouseEvent e) {
                int row = list.locationToIndex(e.getPoint());
                if (!e.isPopupTrigger() || row < 0) return;
                // Right-clicking a row that is already selected keeps a multi-selection, so the
                // menu acts on all of it. Right-clicking an unselected row replaces the selection
                // with that row.
                if (!list.isSelectedIndex(row)) list.setSelectedIndex(row);
                messagePopup.show(list, e.getX(), e.getY());
            }
            @Override public void mouseClicked(MouseEvent e) {
                MailItem it = list.getSelectedValue();
                // A double-click opens an item only when its folder resolves to the drafts kind.
                if (e.getClickCount() == 2 && it != null && folderKind(it) == FolderInfo.Kind.DRAFTS) openDraft(it);
            }
        });
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setBorder(null);

        // ---- lecture et planning
        reader = new ReaderPanel(address -> new ComposeWindow(this, currentAccount()).to(address).open());
        reader.setBannerFactory((item, c) -> InvitationBanner.create(this, item, c));
        agenda = new AgendaPanel(this);
        listSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listScroll, reader);
        listSplit.setDividerLocation(cfg.listDivider);
        listSplit.setBorder(null);
        agendaSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listSplit, agenda);
        // A weight of 1 gives all extra width to the list side, so the agenda keeps its width when
        // the window grows.
        agendaSplit.setResizeWeight(1);
        agendaSplit.setBorder(null);
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, agendaSplit);
        mainSplit.setDividerLocation(cfg.mainDivider);
        mainSplit.setBorder(null);

        // ---- barre d'état
        outboxButton.putClientProperty("JButton.buttonType", "borderless");
        outboxButton.addActionListener(e -> openOutbox());
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, UIManager.getColor("Component.borderColor")),
                new EmptyBorder(2, 10, 2, 6)));
        statusBar.add(statusLabel, BorderLayout.CENTER);
        statusBar.add(outboxButton, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout());
        content.add(mainSplit, BorderLayout.CENTER);
        content.add(statusBar, BorderLayout.SOUTH);
        setContentPane(content);
        setJMenuBar(menuBar());
        // Ctrl+Maj+P affiche ou masque le planning.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(Ui.key(KeyEvent.VK_P, InputEvent.SHIFT_DOWN_MASK), "agenda");
        // Same toggle as the Tools menu entry, bound on the content pane so that it works wherever
        // focus is in the window.
        content.getActionMap().put("agenda", Ui.action("agenda", e -> setAgendaVisible(!agenda.isVisible())));

        setBounds(cfg.winX, cfg.winY, cfg.winW, cfg.winH);
        // A negative saved coordinate means no position was stored, so the window is centred
        // instead.
        if (cfg.winX < 0 || cfg.winY < 0) setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { close(); }
            // Agenda visibility is applied only once the window is open, because setAgendaVisible
            // needs the split's real width to place its divider. With no account configured,
            // settings open on their first tab.
            @Override public void windowOpened(WindowEvent e) {
                setAgendaVisible(cfg.agendaVisible);
                if (cfg.accounts.isEmpty()) openSettings(0);
            }
        });
        installTray();

        rebuildTree();
        showFolder(null);
        cfg.accounts.forEach(this::startAccount);
        outboxChanged();

        // ---- travaux de fond
        syncTimer = new Timer(cfg.syncMinutes * 60_000, e -> syncAll());
        syncTimer.start();
        // Every two minutes, a silent retry runs, but only when messages are queued.
        new Timer(2 * 60_000, e -> { if (Outbox.count() > 0) retryOutbox(false); }).start();
        new Timer(60_000, e -> checkReminders()).start();
    }

    // ------------------------------------------------------------------ comptes et services

    /** Service IMAP/SMTP d'un compte, créé à la première utilisation. */
    public MailService service(Account a) {
        // The map is keyed by id, so an edited Account with the same id keeps its old service
        // until stopAccount removes it.
        return services.computeIfAbsent(a.id, id -> new MailService(a));
    }

    /** Adresses de tous les comptes configurés. */
    public List<String> myEmails() {
        List<String> out = new ArrayList<>();
        for (Account a : cfg.accounts) out.add(a.email);
        return out;
    }

    /** Compte du dossier affiché, ou le premier compte. */
    public Account currentAccount() {
        if (current != null) return current.account;
        // Returns null when no account is configured, which is why newMessage checks for an empty
        // account list first.
        return cfg.accounts.isEmpty() ? null : cfg.accounts.get(0);
    }

    private void startAccount(Account a) {
        loadFolders(a);
        // The watcher's callback runs off the event thread, so the sync is posted back to it. The
        // sync is skipped once the account is no longer in cfg.accounts.
        IdleWatcher w = new IdleWatcher(a, () -> SwingUtilities.invokeLater(() -> {
            if (cfg.accounts.contains(a)) sync(a, "INBOX", FolderInfo.Kind.INBOX);
        }));
        watchers.put(a.id, w);
        w.start();
    }

    private void stopAccount(String id) {
        IdleWatcher w = watchers.remove(id);
        if (w != null) w.stop();
        MailService s = services.remove(id);
        if (s != null) s.close();
    }

    /** Après les réglages : période de relève ; comptes nouveaux lancés, modifiés relancés, retirés arrêtés. */
    void settingsSaved(boolean accountsChanged) {
        // Une nouvelle période compte à partir de maintenant.
        int period = cfg.syncMinutes * 60_000;
        // Changing both delays and restarting makes the next sync fall one full period from now.
        // For example, going from 5 to 10 minutes gives a first tick after 600000 ms.
        if (syncTimer.getDelay() != period) {
            syncTimer.setInitialDelay(period);
            syncTimer.setDelay(period);
            syncTimer.restart();
        }
        if (accountsChanged) {
            Set<String> ids = new HashSet<>();
            // Every configured account is stopped and restarted, not only the edited ones, so new
            // settings reach a fresh service and watcher.
            for (Account a : cfg.accounts) {
                ids.add(a.id);
                stopAccount(a.id);
                startAccount(a);
            }
            // Ids still present in either map but gone from the configuration are stopped. Each
            // map is walked through a copy because stopAccount removes entries.
            for (String id : new ArrayList<>(services.keySet())) if (!ids.contains(id)) stopAccount(id);
            for (String id : new ArrayList<>(watchers.keySet())) if (!ids.contains(id)) stopAccount(id);
            // When the displayed folder's account was removed, the view falls back to the unified
            // inbox.
            if (current != null && !ids.contains(current.account.id)) current = null;
        }
        rebuildTree();
        showFolder(current);
    }

    /** Relit les dossiers d'un compte et resynchronise ce qui est affiché. */
    public void reloadAccount(Account a) {
        loadFolders(a);
        refreshIfShowing(a);
    }

    private void loadFolders(Account a) {
        MailService svc = service(a);
        // listFolders runs on the service thread, and rebuildTree then reads svc.folders() on the
        // event thread. A failure only sets a warning and leaves the old tree in place.
        svc.submit(svc::listFolders).whenComplete((f, err) -> SwingUtilities.invokeLater(() -> {
            if (err != null) status(a.label() + " : " + Ui.errorText(err), true);
            else rebuildTree();
        }));
    }

    // ------------------------------------------------------------------ arbre des dossiers

    private void rebuildTree() {
        // rebuilding is set before the children are removed, so the selection events caused by
        // reload and setSelectionPath are ignored.
        rebuilding = true;
        root.removeAllChildren();
        root.add(new DefaultMutableTreeNode(UNIFIED));
        // The selection defaults to the unified node and is replaced below if the displayed folder
        // still exists.
        TreePath select = new TreePath(new Object[]{root, root.getChildAt(0)});
        for (Account a : cfg.accounts) {
            DefaultMutableTreeNode an = new DefaultMutableTreeNode(a);
            root.add(an);
            for (FolderInfo f : service(a).folders()) {
                DefaultMutableTreeNode fn = new DefaultMutableTreeNode(f);
                an.add(fn);
                // The account is compared by identity and the folder by full name. current is then
                // swapped for the freshly listed FolderInfo, so later unread updates land on the
                // object the tree displays.
                if (current != null && current.account == a && current.fullName.equals(f.fullName)) {
                    current = f;
                    select = new TreePath(fn.getPath());
                }
            }
        }
        treeModel.reload();
        // getRowCount grows as rows expand, so the loop also reaches the folder rows under each
        // account.
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        tree.setSelectionPath(select);
        rebuilding = false;
    }

    /** Redessine l'arbre en remesurant ses libellés, dont la largeur suit les compteurs de non-lus. */
    private void repaintTree() {
        // nodeChanged makes the tree ask the renderer for each node's size again. A plain repaint
        // would clip a label whose count grew, for example from "(9)" to "(10)".
        for (var e = root.depthFirstEnumeration(); e.hasMoreElements(); )
            treeModel.nodeChanged(e.nextElement());
    }

    private class FolderRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            int unread = 0;
            // One renderer instance draws every row, so the icon is cleared before each row is set
            // up.
            setIcon(null);
            if (o instanceof Account a) {
                setText(a.label());
                setIcon(new ComposeWindow.ColorDot(a.color()));
            } else if (o instanceof FolderInfo f) {
                unread = f.unread;
                setText(f.displayName + (unread > 0 ? "  (" + unread + ")" : ""));
            } else if (o != null) {
                for (Account a : cfg.accounts) unread += inboxUnread(a);
                setText(o + (unread > 0 ? "  (" + unread + ")" : ""));
            }
            // Account rows are always bold; other rows are bold only when they have unread mail.
            setFont(t.getFont().deriveFont(o instanceof Account || unread > 0 ? Font.BOLD : Font.PLAIN));
            return this;
        }
    }

    private FolderInfo inbox(Account a) {
        return service(a).special(FolderInfo.Kind.INBOX);
    }

    private int inboxUnread(Account a) {
        FolderInfo f = inbox(a);
        return f == null ? 0 : f.unread;
    }

    private FolderInfo folderOf(Account a, String fullName) {
        for (FolderInfo f : service(a).folders()) if (f.fullName.equals(fullName)) return f;
        return null;
    }

    private FolderInfo.Kind folderKind(MailItem it) {
        FolderInfo f = folderOf(it.account, it.folder);
        // When the folder is missing from the service's list, the name "INBOX" in any case still
        // counts as an inbox, and anything else counts as other.
        return f != null ? f.kind : "INBOX".equalsIgnoreCase(it.folder) ? FolderInfo.Kind.INBOX : FolderInfo.Kind.OTHER;
    }

    // ------------------------------------------------------------------ liste et synchronisation

    private void showFolder(FolderInfo f) {
        current = f;
        // The account column appears only in the unified view, where messages from several
        // accounts are mixed.
        cell.setShowAccount(f == null);
        // The cached list is shown first so the view changes at once, before the network sync
        // finishes.
        fillList();
        if (f != null) sync(f.account, f.fullName, f.kind);
        else for (Account a : cfg.accounts) sync(a, "INBOX", FolderInfo.Kind.INBOX);
    }

    private boolean isShowing(Account a, String folder) {
        // In the unified view, the INBOX of any account counts as showing.
        return current == null ? "INBOX".equalsIgnoreCase(folder)
                : current.account == a && current.fullName.equals(folder);
    }

    /** Remplit la liste depuis le cache, en gardant la sélection. */
    private void fillList() {
        // The selection is kept by message key, not by index. Keys are gathered before the model
        // is cleared, and the rows whose key reappears are reselected, so a selected message that
        // moves from row 3 to row 5 after new mail stays selected.
        List<MailItem> items = new ArrayList<>();
        if (current != null) {
            items.addAll(cache.folder(current.account, current.fullName).items);
        } else {
            for (Account a : cfg.accounts) items.addAll(cache.folder(a, "INBOX").items);
            // The unified view merges every account's cached inbox and sorts the result newest
            // first.
            items.sort(MailCache.NEWEST_FIRST);
        }
        Set<String> selected = new HashSet<>();
        for (MailItem it : list.getSelectedValuesList()) selected.add(it.key());
        // filling keeps the listener from reopening the message for each reselection.
        filling = true;
        listModel.clear();
        listModel.addAll(items);
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (selected.contains(items.get(i).key())) keep.add(i);
        list.setSelectedIndices(keep.stream().mapToInt(Integer::intValue).toArray());
        filling = false;
        // If no selected message survived the refill, the reader drops the message it was showing.
        if (keep.isEmpty() && reader.item() != null) reader.clear();
        repaintTree();
    }

    private record Synced(MailService.Delta delta, List<MailItem> gone) {}

    /** Synchronise un dossier (hors EDT), applique les règles aux nouveaux messages, met la vue à jour. */
    private void sync(Account a, String folder, FolderInfo.Kind kind) {
        String key = a.id + '|' + folder;
        // add returns false when this key is already syncing. The request is then stored in
        // syncAgain and replayed once at the end.
        if (!syncing.add(key)) { syncAgain.add(key); return; }
        MailService svc = service(a);
        MailCache.Folder cached = cache.folder(a, folder);
        // The cached UID validity and highest UID are read here on the event thread and passed in,
        // so the service thread never touches the cache.
        long uidValidity = cached.uidValidity, maxUid = cached.maxUid();
        int limit = cfg.messageLimit;
        svc.submit(() -> {
            MailService.Delta d = svc.sync(folder, uidValidity, maxUid, limit);
            // Rules run on the service thread, and only on incremental deltas; a full resync skips
            // them. scopeOf gives null for folder kinds that have no rules, so runRules returns an
            // empty list for those.
            return new Synced(d, d.full() ? List.of() : runRules(svc, d.items(), scopeOf(kind)));
        }).whenComplete((r, err) -> SwingUtilities.invokeLater(() -> {
            // The key is released first so that the replay below, or any new request, can start.
            syncing.remove(key);
            if (err != null) {
                status(a.label() + " : " + Ui.errorText(err), true);
            } else if (cfg.accounts.contains(a)) {
                boolean changed = cache.apply(a, folder, r.delta());
                // Les expéditeurs des messages relevés alimentent le carnet d'adresses.
                for (MailItem m : r.delta().items()) AddressBook.add(m.from, m.fromAddress);
                cache.remove(r.gone());
                FolderInfo f = folderOf(a, folder);
                // The server's unread figure replaces any local counting for this folder.
                if (f != null) f.unread = r.delta().unread();
                // Rules moved or deleted messages, so folder lists and counts are fetched again.
                if (!r.gone().isEmpty()) loadFolders(a);
                if (kind == FolderInfo.Kind.INBOX && !r.delta().full()) {
                    // New-mail notices come only from incremental inbox syncs, and exclude
                    // messages that rules removed and messages already seen.
                    List<MailItem> fresh = new ArrayList<>(r.delta().items());
                    fresh.removeAll(r.gone());
                    fresh.removeIf(m -> m.seen);
                    notifyNewMail(a, fresh);
                }
                // The list is rebuilt only when this folder's content changed and the folder is on
                // screen; otherwise only the tree counters are refreshed.
                if ((changed || !r.gone().isEmpty()) && isShowing(a, folder)) fillList();
                else repaintTree();
            }
            // A request that arrived during this run is replayed now, once.
            if (syncAgain.remove(key)) sync(a, folder, kind);
        }));
    }

    /** Le dossier affiché et toutes les boîtes de réception. */
    private void syncAll() {
        for (Account a : cfg.accounts) sync(a, "INBOX", FolderInfo.Kind.INBOX);
        // A displayed non-unified folder is synced too. If its key matches an inbox sync just
        // started, the guard in sync turns it into a single replay.
        if (current != null) sync(current.account, current.fullName, current.kind);
    }

    /** Resynchronise le dossier affiché s'il est de ce compte (envoyés, brouillons). */
    public void refreshIfShowing(Account a) {
        loadFolders(a);
        // In the unified view only this account's inbox is refreshed; otherwise it is the
        // displayed folder, and only if it belongs to this account.
        if (current == null) sync(a, "INBOX", FolderInfo.Kind.INBOX);
        else if (current.account == a) sync(a, current.fullName, current.kind);
    }

    // ------------------------------------------------------------------ règles

    private static Rule.Scope scopeOf(FolderInfo.Kind kind) {
        // Only inbox, spam and trash have rule scopes. null tells callers that rules do not apply
        // to that folder.
        return switch (kind) {
            case INBOX -> Rule.Scope.INBOX;
            case SPAM -> Rule.Scope.SPAM;
            case TRASH -> Rule.Scope.TRASH;
            default -> null;
        };
    }

    /**
     * Passe des messages d'un dossier dans les règles de sa portée (thread du service).
     * Retourne ceux qui ont quitté le dossier.
     */
    static List<MailItem> runRules(MailService svc, List<MailItem> items, Rule.Scope scope) {
        List<MailItem> gone = new ArrayList<>();
        RuleStore store = RuleStore.get();
        // Returns an empty list at once when the folder kind has no scope or no rule is active.
        if (scope == null || !store.hasActiveRules()) return gone;
        for (MailItem m : items) {
            // The first matching rule wins, so each message gets at most one action.
            Rule r = store.firstMatch(m, scope);
            if (r == null) continue;
            // A failing rule is logged and the loop goes on, so one bad message cannot stop the
            // rest.
            try {
                if (applyRule(svc, m, r)) gone.add(m);
            } catch (Exception e) {
                store.log("Règle « " + r.name + " » en échec sur « " + m.subject + " » (" + m.fromAddress + ") : " + Ui.errorText(e));
            }
        }
        return gone;
    }

    /** Exécute l'action d'une règle sur un message et la journalise ; vrai s'il quitte son dossier. */
    static boolean applyRule(MailService svc, MailItem m, Rule r) throws Exception {
        // Server calls take arrays of UIDs, and a one-element array targets just this message.
        long[] uid = {m.uid};
        String what = r.action.label.toLowerCase(Locale.ROOT);
        switch (r.action) {
            case DELETE -> svc.delete(m.folder, uid);
            case MOVE -> {
                String target = svc.ensureFolder(r.targetFolder);
                // The target name goes through ensureFolder. A move into the message's own folder
                // is skipped and reported as staying, so it is not counted as gone.
                if (target.equals(m.folder)) return false;
                svc.move(m.folder, uid, target);
                what += " « " + r.targetFolder + " »";
            }
            // The local flags change too, so the list shows the result without waiting for a sync.
            case MARK_READ -> { svc.setFlag(m.folder, uid, Flags.Flag.SEEN, true); m.seen = true; }
            case FLAG -> { svc.setFlag(m.folder, uid, Flags.Flag.FLAGGED, true); m.flagged = true; }
        }
        RuleStore.get().log("Règle « " + r.name + " » : " + what + " · « " + m.subject
                + " » de " + m.fromAddress + " (" + m.account.email + ")");
        // Only delete and move take the message out of its folder; marking actions leave it in
        // place.
        return r.action == Rule.Action.DELETE || r.action == Rule.Action.MOVE;
    }

    /** Applique les règles actives à tous les messages en cache (réception, indésirables, corbeille). */
    public void applyRulesNow() {
        status("Application des règles…");
        List<CompletableFuture<Integer>> all = new ArrayList<>();
        for (Account a : cfg.accounts) {
            MailService svc = service(a);
            for (FolderInfo f : svc.folders()) {
                Rule.Scope scope = scopeOf(f.kind);
                if (scope == null) continue;
                // Items are copied on the event thread because the rules then run on the service
                // thread while the cache may change.
                List<MailItem> items = new ArrayList<>(cache.folder(a, f.fullName).items);
                all.add(svc.submit(() -> {
                    List<MailItem> gone = runRules(svc, items, scope);
                    // The cache must only be changed on the event thread, so the removal is posted
                    // there.
                    SwingUtilities.invokeLater(() -> cache.remove(gone));
                    return gone.size();
                }));
            }
        }
        // allOf completes only after every folder job has, so the values read with getNow are
        // final. The list, folder counts and inboxes are refreshed afterwards.
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).whenComplete((v, err) -> SwingUtilities.invokeLater(() -> {
            int moved = all.stream().mapToInt(cf -> cf.getNow(0)).sum();
            status(err != null ? "Règles : " + Ui.errorText(err) : "Règles appliquées : " + moved + " message(s) déplacé(s) ou supprimé(s)", err != null);
            fillList();
            cfg.accounts.forEach(this::loadFolders);
            syncAll();
        }));
    }

    /** Messages en cache des dossiers de ce type, tous comptes confondus. */
    public List<MailItem> cachedItems(Rule.Scope scope) {
        List<MailItem> out = new ArrayList<>();
        for (Account a : cfg.accounts)
            for (FolderInfo f : service(a).folders())
                if (scopeOf(f.kind) == scope) out.addAll(cache.folder(a, f.fullName).items);
        return out;
    }

    // ------------------------------------------------------------------ lecture

    private void openSelected() {
        List<MailItem> sel = list.getSelectedValuesList();
        // Several selected messages leave the reader unchanged, and an empty selection clears it.
        if (sel.size() != 1) {
            if (sel.isEmpty()) reader.clear();
            return;
        }
        MailItem it = sel.get(0);
        // Prepared content found in the cache is shown at once. If the message is unread, it is
        // marked seen through setFlag, which also updates counts and the server.
        ReaderPanel.Prepared ready = cache.prepared(it);
        if (ready != null) {
            reader.show(it, ready);
            if (!it.seen) setFlag(List.of(it), Flags.Flag.SEEN, true);
            return;
        }
        reader.showLoading();
        MailService svc = service(it.account);
        // The load runs on the service thread, then ReaderPanel prepares the content
        // asynchronously, and the result comes back to the event thread.
        svc.submit(() -> svc.load(it.folder, it.uid))
                .thenCompose(ReaderPanel::prepareAsync)
                .whenComplete((p, err) -> SwingUtilities.invokeLater(() -> {
                    // The user may have picked another message meanwhile. The reader is updated
                    // only if this message is still the sole selection, but the cache and unread
                    // count are updated either way.
                    boolean shown = list.getSelectedValuesList().equals(List.of(it));
                    if (err != null) {
                        if (shown) reader.clear();
                        status(Ui.errorText(err), true);
                        return;
                    }
                    cache.putPrepared(it, p);
                    // Only the local seen state and the folder counter change here; no setFlag
                    // call is made.
                    if (!it.seen) {
                        it.seen = true;
                        adjustUnread(it, -1);
                    }
                    if (shown) reader.show(it, p);
                }));
    }

    private void adjustUnread(MailItem it, int delta) {
        FolderInfo f = folderOf(it.account, it.folder);
        // Clamped at zero, so local adjustments never show a negative count.
        if (f != null) f.unread = Math.max(0, f.unread + delta);
        list.repaint();
        repaintTree();
    }

    // ------------------------------------------------------------------ écriture

    /** Contrôle de sécurité avant chaque envoi : refusé tant que la licence est expirée. */
    public boolean ensureCanSend(Window owner) {
        // Sending is allowed only when licenceExpired is zero. Any other value shows the warning
        // and returns false.
        if (cfg.licenceExpired == 0) return true;
        JOptionPane.showMessageDialog(owner,
                "Votre licence a expiré : l'envoi de messages est désactivé.",
                "Licence", JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private void newMessage() {
        // With no account yet, settings open instead of a compose window.
        if (cfg.accounts.isEmpty()) { openSettings(0); return; }
        new ComposeWindow(this, currentAccount()).open();
    }

    /**
     * Corps éditable d'un message écrit ici (brouillon, boîte d'envoi) : le HTML intérieur du
     * premier div (celui de la police), sinon tout le corps ; un texte brut est échappé, ses
     * retours à la ligne deviennent des &lt;br&gt;.
     */
    static String editableBody(MailContent c) {
        if (c.html == null) return Ui.esc(c.text).replace("\n", "<br>");
        Element div = Jsoup.parse(c.html).body().selectFirst("div");
        // Without any div, the whole body HTML is used instead.
        return div != null ? div.html() : Jsoup.parse(c.html).body().html();
    }

    private static String quoted(MailContent c) {
        // HTML goes through HtmlSanitizer with an empty map and the session temp dir before being
        // quoted. Plain text is escaped and its newlines become <br>.
        return c.html != null ? Jsoup.parse(HtmlSanitizer.forSwing(c.html, Map.of(), Ui.sessionTempDir())).body().html()
                : Ui.esc(c.text).replace("\n", "<br>");
    }

    private static String prefixed(String prefix, String subject) {
        // The trimmed prefix is checked case-insensitively at the start of the subject. With "Re :
        // ", a subject "re : hello" stays as is, and "hello" becomes "Re : hello".
        return subject.regionMatches(true, 0, prefix.trim(), 0, prefix.trim().length()) ? subject : prefix + subject;
    }

    private ComposeWindow reply(boolean all) {
        MailItem it = reader.item();
        MailContent c = reader.current();
        // Returns null when the reader holds no message, and replyWithAi checks for that.
        if (it == null || c == null) return null;
        Account a = it.account;
        String cc = "";
        if (all) {
            Set<String> mine = new HashSet<>();
            for (String e : myEmails()) mine.add(e.toLowerCase(Locale.ROOT));
            // The sender is excluded from Cc because the reply already goes to replyTo.
            mine.add(c.fromAddress.toLowerCase(Locale.ROOT));
            Set<String> others = new LinkedHashSet<>();
            for (String part : (c.to + ", " + c.cc).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                String p = part.trim();
                // The address inside angle brackets is used for comparison, or the whole entry
                // lowercased when there are none. The original text is what goes into Cc.
                String addr = p.replaceAll(".*<([^>]+)>.*", "$1").toLowerCase(Locale.ROOT);
                // LinkedHashSet keeps the original order and drops identical entries.
                if (!p.isEmpty() && !mine.contains(addr)) others.add(p);
            }
            cc = String.join(", ", others);
        }
        String head = "<p>Le " + Ui.esc(Ui.fullDate(c.date)) + ", " + Ui.esc(c.from) + " a écrit :</p>";
        ComposeWindow w = new ComposeWindow(this, a)
                .to(c.replyTo).cc(cc)
                .subject(prefixed("Re : ", c.subject))
                .body("<p></p><p></p>" + RichEditor.signatureBlock(a.signature) + head
                        + "<blockquote>" + quoted(c) + "</blockquote>")
                .replyTo(it, c);
        w.open();
        return w;
    }

    private void forward() {
        MailItem it = reader.item();
        MailContent c = reader.current();
        if (it == null || c == null) return;
        String head = "<p>---------- Message transféré ----------<br>De : " + Ui.esc(c.from)
                + "<br>Date : " + Ui.esc(Ui.fullDate(c.date)) + "<br>Objet : " + Ui.esc(c.subject)
                + "<br>À : " + Ui.esc(c.to) + "</p>";
        ComposeWindow w = new ComposeWindow(this, it.account)
                .subject(prefixed("Tr : ", c.subject))
                .body("<p></p><p></p>" + RichEditor.signatureBlock(it.account.signature) + head + quoted(c));
        // The original attachments are copied into the forward.
        for (MailContent.Attachment att : c.attachments) w.addAttachment(att);
        w.open();
    }

    /** Ouvre un brouillon dans la fenêtre de composition ; il sera remplacé à l'envoi. */
    private void openDraft(MailItem it) {
        MailService svc = service(it.account);
        // The draft is loaded on the service thread, and a compose window is filled with its
        // editable body and attachments. draft(it) ties the window to this message.
        Ui.async(this, svc.submit(() -> svc.load(it.folder, it.uid, false)), c -> {
            ComposeWindow w = new ComposeWindow(this, it.account)
                    .to(c.to).cc(c.cc).subject(c.subject).body(editableBody(c)).draft(it);
            for (MailContent.Attachment att : c.attachments) w.addAttachment(att);
            w.open();
        });
    }

    /** Répond au message affiché et lance l'assistant de rédaction. */
    public void replyWithAi() {
        ComposeWindow w = reply(false);
        if (w != null) w.aiAssist();
    }

    /**
     * Envoie un message ; une panne réseau le range dans la boîte d'envoi avec son erreur et rend
     * false, toute autre erreur remonte.
     */
    static boolean sendOrQueue(MailService svc, Account a, MimeMessage m) throws Exception {
        try {
            svc.send(m);
            return true;
        } catch (Exception ex) {
            // Only network errors are queued; any other exception propagates to the caller.
            if (!Outbox.isNetworkError(ex)) throw ex;
            Outbox.add(a, m, Ui.errorText(ex));
            return false;
        }
    }

    /** Construit et envoie un message d'agenda comme la composition (boîte d'envoi si le réseau manque). */
    public void sendCalendar(Account a, MessageBuilder b, String okStatus) {
        if (!ensureCanSend(this)) return;
        MailService svc = service(a);
        // Build and send run on the service thread. sent is false when the message went to the
        // outbox instead.
        svc.submit(() -> sendOrQueue(svc, a, b.build(a, svc.composeSession()))).whenComplete((sent, err) -> SwingUtilities.invokeLater(() -> {
            if (err != null) {
                Ui.error(this, err);
            } else if (!sent) {
                outboxChanged();
                status("Envoi impossible pour l'instant (réseau ou VPN) : message gardé dans la boîte d'envoi", true);
            } else {
                status(okStatus);
                refreshIfShowing(a);
            }
        }));
    }

    // ------------------------------------------------------------------ actions sur les messages

    private List<MailItem> selection() {
        return list.getSelectedValuesList();
    }

    private static long[] uids(List<MailItem> items) {
        return items.stream().mapToLong(m -> m.uid).toArray();
    }

    /** Regroupe des messages par compte et dossier, pour une commande IMAP par dossier. */
    private static Map<String, List<MailItem>> byFolder(List<MailItem> items) {
        Map<String, List<MailItem>> out = new HashMap<>();
        // The key "accountId|folder" keeps identical folder names in two accounts apart.
        for (MailItem m : items) out.computeIfAbsent(m.account.id + '|' + m.folder, k -> new ArrayList<>()).add(m);
        return out;
    }

    private void setFlag(List<MailItem> items, Flags.Flag flag, boolean value) {
        for (List<MailItem> group : byFolder(items).values()) {
            // Each group is one folder of one account, so a single server call carries all of its
            // UIDs.
            MailItem first = group.get(0);
            for (MailItem m : group) {
                // The count moves only for messages whose seen state actually changes. For
                // example, marking 3 messages read when 1 already was lowers the count by 2.
                if (flag == Flags.Flag.SEEN && m.seen != value) adjustUnread(m, value ? -1 : 1);
                if (flag == Flags.Flag.SEEN) m.seen = value;
                if (flag == Flags.Flag.FLAGGED) m.flagged = value;
            }
            MailService svc = service(first.account);
            // The local state changes before the server call, and no success callback is given.
            Ui.async(this, svc.submit(() -> { svc.setFlag(first.folder, uids(group), flag, value); return null; }), null);
        }
        list.repaint();
    }

    /** Retire des messages de la liste, puis lance l'opération serveur. */
    private void removeAndRun(List<MailItem> items, String done, MailOp op) {
        if (items.isEmpty()) return;
        // The cache and list lose the messages before the server confirms the operation.
        cache.remove(items);
        fillList();
        for (List<MailItem> group : byFolder(items).values()) {
            MailItem first = group.get(0);
            MailService svc = service(first.account);
            // For each group, the status is set and that account's folder counts are reloaded once
            // the operation completes.
            Ui.async(this, svc.submit(() -> { op.run(svc, first.folder, uids(group)); return null; }), v -> {
                status(done);
                loadFolders(first.account);
            });
        }
    }

    private interface MailOp { void run(MailService svc, String folder, long[] uids) throws Exception; }

    private void deleteSelected() {
        removeAndRun(selection(), "Message(s) supprimé(s)", MailService::delete);
    }

    private void moveSelected() {
        List<MailItem> sel = selection();
        if (sel.isEmpty()) return;
        Account a = sel.get(0).account;
        // A move is limited to one account because the target choices come from that account's
        // folders.
        if (sel.stream().anyMatch(m -> m.account != a)) {
            status("Déplacement : choisissez des messages d'un seul compte", true);
            return;
        }
        FolderInfo target = (FolderInfo) JOptionPane.showInputDialog(this, "Déplacer vers :", "Déplacer",
                JOptionPane.PLAIN_MESSAGE, null, service(a).folders().toArray(), null);
        if (target == null) return;
        // Messages already in the target folder are left out.
        removeAndRun(sel.stream().filter(m -> !m.folder.equals(target.fullName)).toList(),
                "Message(s) déplacé(s) dans « " + target.displayName + " »",
                (svc, folder, uids) -> svc.move(folder, uids, target.fullName));
    }

    private void saveEml() {
        MailItem it = list.getSelectedValue();
        if (it == null) return;
        MailService svc = service(it.account);
        // The file name is the subject plus .eml, or "message" when the subject is blank.
        Ui.async(this, svc.submit(() -> svc.raw(it.folder, it.uid)), data -> Ui.saveBytes(this,
                (it.subject.isBlank() ? "message" : it.subject) + ".eml", data));
    }

    // ------------------------------------------------------------------ actions sur les dossiers

    private FolderInfo selectedFolder() {
        TreePath p = tree.getSelectionPath();
        // Returns null when the selection is an account node or the unified entry.
        return p != null && ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject() instanceof FolderInfo f ? f : null;
    }

    private interface Task { void run() throws Exception; }

    private void folderOp(FolderInfo f, String done, Task op) {
        MailService svc = service(f.account);
        Ui.async(this, svc.submit(() -> { op.run(); return null; }), v -> {
            status(done);
            loadFolders(f.account);
            // After the operation, the displayed folder is synced again if it belongs to the same
            // account.
            if (current != null && current.account == f.account) sync(f.account, current.fullName, current.kind);
        });
    }

    private void markAllRead() {
        FolderInfo f = selectedFolder();
        if (f == null) return;
        // The local cache and counter are cleared first so the list shows the change at once.
        cache.folder(f.account, f.fullName).items.forEach(m -> m.seen = true);
        f.unread = 0;
        list.repaint();
        MailService svc = service(f.account);
        folderOp(f, "« " + f.displayName + " » : tout est lu", () -> svc.markAllRead(f.fullName));
    }

    private void emptyFolder() {
        FolderInfo f = selectedFolder();
        // Only trash and spam folders can be emptied, and only after a confirmation.
        if (f == null || (f.kind != FolderInfo.Kind.TRASH && f.kind != FolderInfo.Kind.SPAM)) return;
        if (JOptionPane.showConfirmDialog(this, "Supprimer définitivement tous les messages de « " + f.displayName + " » ?",
                "Vider", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        cache.folder(f.account, f.fullName).items.clear();
        fillList();
        MailService svc = service(f.account);
        folderOp(f, "« " + f.displayName + " » vidé", () -> svc.emptyFolder(f.fullName));
    }

    private void createFolder() {
        FolderInfo f = selectedFolder();
        // Without a selected folder, the new folder goes to the current account.
        Account a = f != null ? f.account : currentAccount();
        if (a == null) return;
        String name = JOptionPane.showInputDialog(this, "Nom du nouveau dossier (" + a.label() + ") :");
        if (name == null || name.isBlank()) return;
        MailService svc = service(a);
        Ui.async(this, svc.submit(() -> { svc.createFolder(name.trim()); return null; }), v -> {
            status("Dossier « " + name.trim() + " » créé");
            loadFolders(a);
        });
    }

    private void renameFolder() {
        FolderInfo f = selectedFolder();
        // Only plain folders of kind OTHER can be renamed or deleted; special folders are refused.
        if (f == null || f.kind != FolderInfo.Kind.OTHER) return;
        String name = (String) JOptionPane.showInputDialog(this, "Nouveau nom :", "Renommer",
                JOptionPane.PLAIN_MESSAGE, null, null, f.displayName);
        if (name == null || name.isBlank()) return;
        MailService svc = service(f.account);
        Ui.async(this, svc.submit(() -> { svc.renameFolder(f.fullName, name.trim()); return null; }), v -> {
            status("Dossier renommé en « " + name.trim() + " »");
            // The displayed folder no longer exists under its old name, so the view goes back to
            // the unified inbox.
            if (current != null && isShowing(f.account, f.fullName)) showFolder(null);
            loadFolders(f.account);
        });
    }

    private void deleteFolder() {
        FolderInfo f = selectedFolder();
        if (f == null || f.kind != FolderInfo.Kind.OTHER) return;
        if (JOptionPane.showConfirmDialog(this, "Supprimer le dossier « " + f.displayName + " » et tous ses messages ?",
                "Supprimer le dossier", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        MailService svc = service(f.account);
        Ui.async(this, svc.submit(() -> { svc.deleteFolder(f.fullName); return null; }), v -> {
            status("Dossier « " + f.displayName + " » supprimé");
            // The deleted folder cannot stay displayed, so the view goes back to the unified
            // inbox.
            if (current != null && isShowing(f.account, f.fullName)) showFolder(null);
            loadFolders(f.account);
        });
    }

    // ------------------------------------------------------------------ menus

    private static JMenuItem item(String label, KeyStroke key, Runnable r) {
        JMenuItem it = new JMenuItem(label);
        if (key != null) it.setAccelerator(key);
        it.addActionListener(e -> r.run());
        return it;
    }

    /** Action sur le message sélectionné (un seul). */
    private Runnable one(Consumer<MailItem> c) {
        // Does nothing when the selection is empty. With several selected, getSelectedValue gives
        // the one with the lowest index.
        return () -> { MailItem it = list.getSelectedValue(); if (it != null) c.accept(it); };
    }

    private JMenuBar menuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("Fichier");
        file.add(item("Nouveau message", Ui.key(KeyEvent.VK_N), this::newMessage));
        file.add(item("Relever le courrier", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), this::syncAll));
        file.add(item("Boîte d'envoi…", null, this::openOutbox));
        file.addSeparator();
        file.add(item("Sauvegarder mes comptes…", null, () -> BackupDialog.backup(this)));
        file.add(item("Restaurer une sauvegarde…", null, () -> BackupDialog.restore(this)));
        file.addSeparator();
        file.add(item("Réglages…", Ui.key(KeyEvent.VK_COMMA), () -> openSettings(0)));
        file.add(item("Quitter", Ui.key(KeyEvent.VK_Q), this::quit));
        bar.add(file);

        JMenu msg = new JMenu("Message");
        // A separate popup is built for the menu bar because a component has only one parent;
        // adding moves each item out of that popup.
        for (Component c : messageMenu().getComponents()) msg.add(c);
        msg.addSeparator();
        msg.add(item("Expéditeurs bloqués…", null, () -> new BlockedDialog(this).setVisible(true)));
        bar.add(msg);

        JMenu folder = new JMenu("Dossier");
        for (Component c : folderMenu().getComponents()) folder.add(c);
        bar.add(folder);

        JMenu tools = new JMenu("Outils");
        tools.add(item("Calendrier", Ui.key(KeyEvent.VK_K), () -> CalendarWindow.open(this)));
        tools.add(item("Afficher / masquer le planning", Ui.key(KeyEvent.VK_P, InputEvent.SHIFT_DOWN_MASK),
                () -> setAgendaVisible(!agenda.isVisible())));
        tools.add(item("Règles de tri…", null, () -> new RulesDialog(this).setVisible(true)));
        tools.add(item("Réglages de l'assistant IA…", null, () -> openSettings(3)));
        bar.add(tools);
        return bar;
    }

    private JPopupMenu messageMenu() {
        JPopupMenu m = new JPopupMenu();
        m.add(item("Répondre", Ui.key(KeyEvent.VK_R), () -> reply(false)));
        m.add(item("Répondre à tous", Ui.key(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK), () -> reply(true)));
        m.add(item("Transférer", Ui.key(KeyEvent.VK_L), this::forward));
        m.add(item("Ouvrir le brouillon", null, one(it -> {
            // Un brouillon est remplacé à l'envoi : seuls ceux du dossier Brouillons s'ouvrent ainsi.
            if (folderKind(it) == FolderInfo.Kind.DRAFTS) openDraft(it);
        })));
        m.addSeparator();
        m.add(item("Marquer comme lu", null, () -> setFlag(selection(), Flags.Flag.SEEN, true)));
        m.add(item("Marquer comme non lu", Ui.key(KeyEvent.VK_U), () -> setFlag(selection(), Flags.Flag.SEEN, false)));
        m.add(item("Ajouter un drapeau", null, () -> setFlag(selection(), Flags.Flag.FLAGGED, true)));
        m.add(item("Retirer le drapeau", null, () -> setFlag(selection(), Flags.Flag.FLAGGED, false)));
        m.add(item("Déplacer vers…", null, this::moveSelected));
        m.add(item("Supprimer", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::deleteSelected));
        m.add(item("Enregistrer (.eml)…", Ui.key(KeyEvent.VK_S), this::saveEml));
        m.addSeparator();
        m.add(item("Résumer avec l'assistant", null, () -> AiAssist.summarize(this, reader.current())));
        m.addSeparator();
        m.add(item("Créer une règle…", null, one(it -> RulesDialog.fromMessage(this, it, false))));
        m.add(item("Toujours supprimer les messages de cet expéditeur", null, one(it -> RulesDialog.fromMessage(this, it, true))));
        m.add(item("Bloquer l'expéditeur…", null, one(it -> BlockedDialog.block(this, it))));
        return m;
    }

    private JPopupMenu folderMenu() {
        JPopupMenu m = new JPopupMenu();
        m.add(item("Tout marquer comme lu", null, this::markAllRead));
        m.add(item("Vider la corbeille ou les indésirables…", null, this::emptyFolder));
        m.addSeparator();
        m.add(item("Nouveau dossier…", null, this::createFolder));
        m.add(item("Renommer le dossier…", null, this::renameFolder));
        m.add(item("Supprimer le dossier…", null, this::deleteFolder));
        return m;
    }

    /** Réglages, ouverts sur l'onglet voulu (3 = Assistant IA). */
    public void openSettings(int tab) {
        new SettingsDialog(this, tab).setVisible(true);
    }

    /** Affiche ou masque le planning ; l'état est gardé dans la configuration. */
    public void setAgendaVisible(boolean visible) {
        // Before hiding, the agenda's current width is stored so that showing it again restores
        // it.
        if (!visible && agenda.isVisible()) cfg.agendaWidth = agendaSplit.getWidth() - agendaSplit.getDividerLocation();
        cfg.agendaVisible = visible;
        agenda.setVisible(visible);
        // The divider gives the agenda its stored width but never sits left of 200 px. For
        // example, a split 1200 wide with agendaWidth 300 puts the divider at 900.
        if (visible) agendaSplit.setDividerLocation(Math.max(200, agendaSplit.getWidth() - cfg.agendaWidth));
        agendaSplit.revalidate();
    }

    // ------------------------------------------------------------------ boîte d'envoi

    private void openOutbox() {
        // One dialog is reused while it is displayable; a disposed one is replaced.
        if (outboxDialog == null || !outboxDialog.isDisplayable()) outboxDialog = new OutboxDialog(this);
        outboxDialog.refresh();
        outboxDialog.setVisible(true);
    }

    /** Met à jour le bouton « Boîte d'envoi (n) » et la boîte d'envoi ouverte. */
    public void outboxChanged() {
        int n = Outbox.count();
        outboxButton.setText("Boîte d'envoi (" + n + ")");
        // The button is shown only while messages are waiting.
        outboxButton.setVisible(n > 0);
        if (outboxDialog != null && outboxDialog.isDisplayable()) outboxDialog.refresh();
    }

    /** Envoie un message de la boîte d'envoi et l'en retire. */
    static void sendQueued(MailService svc, File f) throws Exception {
        svc.send(Outbox.load(f, svc.composeSession()));
        // The file is removed only after send returns. A failing send throws first, so the file
        // stays queued.
        Outbox.remove(f);
    }

    /** Renvoie les messages en attente, chacun par son compte. */
    public void retryOutbox(boolean manual) {
        // A retry that starts while another is running, from the timer or from the user, is
        // dropped.
        if (retrying) return;
        List<Outbox.Pending> pending = Outbox.list();
        if (pending.isEmpty()) { outboxChanged(); return; }
        retrying = true;
        if (manual) status("Boîte d'envoi : envoi en cours…");
        List<CompletableFuture<Boolean>> all = new ArrayList<>();
        for (Outbox.Pending p : pending) {
            Account a = cfg.account(p.accountId());
            if (a == null) {
                // A message whose account no longer exists gets an error note and stays queued.
                Outbox.setError(p.file(), "Compte supprimé : modifiez l'expéditeur du message.");
                continue;
            }
            MailService svc = service(a);
            all.add(svc.submit(() -> {
                // Errors are caught inside the job, so each future completes normally with true or
                // false, and getNow below returns the real result.
                try {
                    sendQueued(svc, p.file());
                    return true;
                } catch (Exception e) {
                    Outbox.setError(p.file(), Ui.errorText(e));
                    return false;
                }
            }));
        }
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).whenComplete((v, err) -> SwingUtilities.invokeLater(() -> {
            retrying = false;
            // allOf has completed, so getNow returns each job's actual result, and the successes
            // are counted.
            long sent = all.stream().filter(cf -> Boolean.TRUE.equals(cf.getNow(false))).count();
            outboxChanged();
            int left = Outbox.count();
            // Timer retries report only when something was sent, while manual ones always report.
            // The warning colour is used while messages remain.
            if (manual || sent > 0) status("Boîte d'envoi : " + sent + " message(s) envoyé(s)"
                    + (left > 0 ? ", " + left + " toujours en attente" : ""), left > 0);
        }));
    }

    // ------------------------------------------------------------------ notifications, zone de notification

    private void installTray() {
        // Without tray support, trayIcon stays null. New mail then shows only in the status bar,
        // and reminders open dialogs.
        if (!SystemTray.isSupported()) return;
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("Ouvrir");
        open.addActionListener(e -> bringToFront());
        MenuItem quit = new MenuItem("Quitter");
        quit.addActionListener(e -> SwingUtilities.invokeLater(this::quit));
        menu.add(open);
        menu.add(quit);
        trayIcon = new TrayIcon(Ui.appIcon(64), getTitle(), menu);
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(e -> SwingUtilities.invokeLater(this::bringToFront));
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            // If adding the icon fails, it is dropped so that later code treats the tray as
            // absent.
            trayIcon = null;
        }
    }

    /** Ramène la fenêtre au premier plan (zone de notification, second lancement). */
    public void bringToFront() {
        setVisible(true);
        // Clears only the iconified bit, so a maximized state is kept.
        if ((getExtendedState() & Frame.ICONIFIED) != 0) setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        toFront();
        requestFocus();
    }

    private void notifyNewMail(Account a, List<MailItem> fresh) {
        if (fresh.isEmpty() || !cfg.notifications) return;
        MailItem m = fresh.get(0);
        // A single message shows its sender name, or the address when the name is blank, then its
        // subject. Several messages show only their count.
        String text = fresh.size() == 1 ? (m.from.isBlank() ? m.fromAddress : m.from) + " : " + m.subject
                : fresh.size() + " nouveaux messages";
        status("Nouveau courrier · " + a.label() + " · " + text);
        if (trayIcon != null) trayIcon.displayMessage("Nouveau courrier · " + a.label(), text, TrayIcon.MessageType.INFO);
    }

    private void checkReminders() {
        // Runs every minute with the current time and the user's addresses, and shows each
        // occurrence that dueReminders returns.
        for (CalendarStore.Occurrence o : CalendarStore.get().dueReminders(ZonedDateTime.now(), myEmails())) {
            String title = "Rappel : " + o.event().summary;
            String text = Invitations.when(o.event(), o.start());
            if (trayIcon != null) {
                trayIcon.displayMessage(title, text, TrayIcon.MessageType.INFO);
            } else {
                // Without a tray, the reminder opens as a non-modal dialog so it does not block
                // the window.
                JDialog d = new JOptionPane(o.event().summary + "\n" + text, JOptionPane.INFORMATION_MESSAGE)
                        .createDialog(this, "Rappel");
                d.setModal(false);
                d.setVisible(true);
            }
        }
    }

    private void close() {
        // Closing to the tray needs both the setting and a working tray icon; otherwise the
        // application quits.
        if (cfg.closeToTray && trayIcon != null) {
            setVisible(false);
            // The hint is shown only once, and the flag is saved at once so later sessions skip
            // it.
            if (!cfg.trayHintShown) {
                cfg.trayHintShown = true;
                cfg.save();
                trayIcon.displayMessage(getTitle(), "Le courrier continue d'arriver ici. Clic droit > Quitter pour fermer.",
                        TrayIcon.MessageType.INFO);
            }
            return;
        }
        quit();
    }

    private void quit() {
        // Bounds are stored only when the window is not maximized, so the saved size stays the
        // normal one.
        if ((getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
            cfg.winX = getX(); cfg.winY = getY(); cfg.winW = getWidth(); cfg.winH = getHeight();
        }
        cfg.mainDivider = mainSplit.getDividerLocation();
        cfg.listDivider = listSplit.getDividerLocation();
        if (agenda.isVisible()) cfg.agendaWidth = agendaSplit.getWidth() - agendaSplit.getDividerLocation();
        cfg.save();
        cache.save(cfg.accounts);
        AddressBook.save();
        // Stops every service and watcher, walking each map through a copy because stopAccount
        // removes entries.
        for (String id : new ArrayList<>(services.keySet())) stopAccount(id);
        for (String id : new ArrayList<>(watchers.keySet())) stopAccount(id);
        if (trayIcon != null) SystemTray.getSystemTray().remove(trayIcon);
        dispose();
        System.exit(0);
    }

    // ------------------------------------------------------------------ barre d'état

    public void status(String text) {
        status(text, false);
    }

    public void status(String text, boolean warn) {
        // Blank text becomes a single space, so the label keeps its height in the status bar.
        statusLabel.setText(text == null || text.isBlank() ? " " : text);
        statusLabel.setForeground(warn ? new Color(0xC0392B) : UIManager.getColor("Label.foreground"));
    }
}
