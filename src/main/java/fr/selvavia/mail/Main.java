package fr.selvavia.mail;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.ui.MainFrame;
import fr.selvavia.mail.ui.Theme;
import fr.selvavia.mail.ui.Ui;

import javax.swing.SwingUtilities;

/** Démarrage : une seule instance, thème FlatLaf, fenêtre principale. */
public final class Main
{
  private Main()
  {
  }

  public static void main(String[] args)
  {
    // Un second lancement réveille la fenêtre existante et s'arrête là.
    if (SingleInstance.signalExisting())
      return;
    // Config is read before any component exists, so the theme and saved font size apply to
    // everything built after; all of it runs on the event thread.
    SwingUtilities.invokeLater(() ->
    {
      AppConfig cfg = AppConfig.get();
      Theme.byName(cfg.theme).install(cfg.uiFontSize);
      Ui.installTextContextMenu();
      MainFrame frame = new MainFrame();
      frame.setVisible(true);
      // Listening starts only once the frame is visible, so a later launch always has a window to
      // raise.
      SingleInstance.listen(frame::bringToFront);
    });
  }
}
