package fr.selvavia.mail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

/**
 * Garantit qu'une seule fenêtre de RKmail tourne à la fois, et permet
 * à un second lancement de « réveiller » la fenêtre existante.
 *
 * Principe : si le port local n'est pas libre, une instance tourne
 * déjà → on l'envoie montrer sa fenêtre. Sinon on écoute les demandes
 * de réveil venant d'une instance suivante.
 */
final class SingleInstance
{
  private static final int PORT = 47613;
  private static ServerSocket server;

  private SingleInstance()
  {
  }

  /**
   * @return true si une instance tournait déjà et a répondu à la demande
   *         de réveil, false sinon.
   */
  static boolean signalExisting()
  {
    try
    {
      // Binding to the loopback address with a backlog of 10 makes the port itself the lock; any
      // failure to bind, not only "address in use", is treated as a sign that another instance may
      // be running.
      server = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
      return false; // on est la première instance
    }
    catch (Exception deja)
    {
      // Un RKmail tourne : on lui demande de se montrer
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), PORT))
      {
        s.setSoTimeout(2000);
        new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)
            .println("SHOW");
        BufferedReader r = new BufferedReader(new InputStreamReader(
            s.getInputStream(), StandardCharsets.UTF_8));
        // Only the exact reply "RKMAIL" counts as success, so a foreign program holding the port
        // makes this return false and the launch goes ahead without a listener.
        return "RKMAIL".equals(r.readLine());
      }
      catch (Exception ignorees)
      {
        // Port occupé par autre chose : on lance quand même
        return false;
      }
    }
  }

  /** Écoute les demandes de réveil d'instances suivantes (thread). */
  static void listen(Runnable onShow)
  {
    // Nothing to listen on when this process did not win the port in signalExisting.
    if (server == null)
      return;
    Thread t = new Thread(() ->
    {
      while (!server.isClosed())
      {
        try (Socket s = server.accept())
        {
          BufferedReader r = new BufferedReader(new InputStreamReader(
              s.getInputStream(), StandardCharsets.UTF_8));
          String cmd = r.readLine();
          if ("SHOW".equals(cmd))
          {
            new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)
                .println("RKMAIL");
            // The callback is queued on the Swing event thread, because the listener thread must
            // not touch UI components.
            SwingUtilities.invokeLater(onShow);
          }
        }
        catch (Exception ignorees)
        {
        }
      }
    }, "single-instance");
    // Daemon so that the blocking accept never keeps the JVM alive after the window closes.
    t.setDaemon(true);
    t.start();
  }
}
