package fr.selvavia.mail.service;

import fr.selvavia.mail.model.Account;

import jakarta.mail.Folder;
import jakarta.mail.Store;
import jakarta.mail.event.MessageCountAdapter;
import jakarta.mail.event.MessageCountEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;

// Surveille une boîte (INBOX) via IMAP IDLE : la connexion reste ouverte et le
// serveur pousse les nouveaux mails et les « lus » (changement de flags).
// Se reconnecte automatiquement avec un backoff en cas de coupure.
public class IdleWatcher {

    private final Account account;
    /**
     * Runs on the watcher or library threads, never on the caller's thread.
     */
    private final Runnable onChange;          // notifié (hors thread UI) à chaque changement
    private final Thread thread;
    // Exécuteur des NOOP de keep-alive
    private final ScheduledExecutorService keepAlive =
            Executors.newSingleThreadScheduledExecutor(DaemonThreads.named("idle-keepalive"));
    /**
     * Written by stop() from another thread, hence volatile.
     */
    private volatile boolean running = true;
    private volatile Store store;
    private volatile IMAPFolder folder;

    public IdleWatcher(Account account, Runnable onChange) {
        this.account = account;
        this.onChange = onChange;
        this.thread = new Thread(this::loop, "idle-" + account.email);
        this.thread.setDaemon(true);
    }

    public void start() { thread.start(); }

    private void loop() {
        // Retry delay in seconds: 15, 30, 60, 120, 240, then capped at 300.
        int backoff = 15;
        while (running) {
            ScheduledFuture<?> ping = null;
            try {
                store = MailService.connect(account);
                // Without IDLE the thread ends for good and never retries.
                if (!((IMAPStore) store).hasCapability("IDLE")) {
                    close();
                    return;                          // pas d'IDLE → abandon de la surveillance
                }
                folder = (IMAPFolder) store.getFolder("INBOX");
                folder.open(Folder.READ_ONLY);
                folder.addMessageCountListener(new MessageCountAdapter() {
                    @Override public void messagesAdded(MessageCountEvent e) { onChange.run(); }
                    @Override public void messagesRemoved(MessageCountEvent e) { onChange.run(); }
                });
                // Un message lu sur un autre appareil → changement de flags → rafraîchir
                folder.addMessageChangedListener(e -> onChange.run());
                // Local copy, because close() resets the folder field while the ping task may
                // still run.
                final IMAPFolder f = folder;
                // Keep-alive : NOOP toutes les 9 minutes
                ping = keepAlive.scheduleWithFixedDelay(() -> {
                    try { f.doCommand(p -> { p.simpleCommand("NOOP", null); return null; }); }
                    catch (Exception ignored) { }
                }, 9, 9, TimeUnit.MINUTES);
                // Reset only after a full successful setup.
                backoff = 15;
                while (running && folder.isOpen()) folder.idle(); // bloque jusqu'au prochain évènement
            } catch (Exception e) {
                // connexion perdue / idle cassé → on se reconnecte après un délai
                if (!running) return;
            } finally {
                // Each connection gets its own ping task, cancelled before reconnecting.
                if (ping != null) ping.cancel(true);
                close();
            }
            // Also reached when idle() returns because the folder closed.
            sleep(backoff);
            backoff = Math.min(backoff * 2, 300);
        }
    }

    private void sleep(int seconds) {
        try { Thread.sleep(seconds * 1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void close() {
        try { if (folder != null && folder.isOpen()) folder.close(false); } catch (Exception ignored) { }
        try { if (store != null) store.close(); } catch (Exception ignored) { }
        folder = null; store = null;
    }

    public void stop() {
        running = false;
        keepAlive.shutdownNow();
        // The interrupt wakes the thread from the backoff sleep; sleep restores the interrupt
        // flag.
        thread.interrupt();
        // ferme la connexion pour débloquer idle() sans bloquer l'appelant
        DaemonThreads.named("idle-close").newThread(this::close).start();
    }
}
