/*
 * Starts the desktop monitor. It installs a process-wide handler for uncaught exceptions, picks a
 * writable working folder and stores it in the user.dir property, sets the Swing look and feel,
 * and then builds and shows the main window on the event dispatch thread. The three setup steps
 * run on the calling thread before any window exists, so the window sees the chosen folder and
 * look and feel.
 */
package com.pelsanix.mqttmonitor;

import com.pelsanix.mqttmonitor.ui.MainFrame;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class MqttTrafficMonitor {

    private MqttTrafficMonitor() {}

    public static void main(String[] args) {

        // Installed first so that, from the start, a failure on any thread without its own
        // handler, including the event thread, is logged.
        installGlobalExceptionHandler();
        configureWorkingDirectory();
        configureLookAndFeel();

        // The window is built on the Swing event thread. Any exception from its constructor is
        // printed, shown in a dialog, and ends the process with status 1.
        SwingUtilities.invokeLater(() -> {
            try {
                new MainFrame().setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(
                        null,
                        "Erreur au démarrage :\n\n" + e.getMessage(),
                        "Erreur",
                        JOptionPane.ERROR_MESSAGE
                );
                System.exit(1);
            }
        });
    }

    // =========================================================
    // RÉPERTOIRE DE TRAVAIL
    // =========================================================

    private static void configureWorkingDirectory() {

        // 1. Essayer le dossier du JAR
        try {

            // The code source location is the JAR file, or the classes folder when the code runs
            // unpacked, and its parent becomes the candidate folder. A missing code source or a
            // location that is not a file URI throws here and falls through to the per-user
            // folder.
            File jarDir = new File(
                    MqttTrafficMonitor.class
                            .getProtectionDomain()
                            .getCodeSource()
                            .getLocation()
                            .toURI()
            ).getParentFile();

            // Only a writable folder is kept, so a read-only install folder also leads to the
            // per-user fallback.
            if (jarDir != null && jarDir.canWrite()) {

                System.setProperty(
                        "user.dir",
                        jarDir.getAbsolutePath()
                );

                System.out.println(
                        "Répertoire de travail : "
                                + jarDir.getAbsolutePath()
                );

                return;
            }

        } catch (Exception ignored) {
        }

        // 2. Fallback : dossier utilisateur

        String os = System
                .getProperty("os.name", "")
                .toLowerCase();

        String userHome = System.getProperty(
                "user.home",
                "."
        );

        File workDir;

        // os.name defaults to an empty string, which matches neither test and selects the
        // dot-folder under the home directory.
        if (os.contains("win")) {

            String appData =
                    System.getenv("APPDATA");

            // When APPDATA is unset, the GCE-Broker folder is placed directly in the home
            // directory.
            workDir = new File(
                    appData != null
                            ? appData
                            : userHome,
                    "GCE-Broker"
            );

        } else if (os.contains("mac")) {

            workDir = new File(
                    userHome,
                    "Library/Application Support/GCE-Broker"
            );

        } else {

            workDir = new File(
                    userHome,
                    ".gce-broker"
            );
        }

        // user.dir is set to this path whether or not mkdirs succeeds.
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        System.setProperty(
                "user.dir",
                workDir.getAbsolutePath()
        );

        System.out.println(
                "Répertoire de travail (fallback) : "
                        + workDir.getAbsolutePath()
        );
    }

    // =========================================================
    // LOOK & FEEL
    // =========================================================

    private static void configureLookAndFeel() {

        try {

            // Runs before the window is created so every component uses the cross-platform look. A
            // failure only logs and keeps the default look.
            UIManager.setLookAndFeel(
                    UIManager.getCrossPlatformLookAndFeelClassName()
            );

        } catch (Exception e) {

            System.err.println(
                    "Impossible de charger le Look & Feel système"
            );

            e.printStackTrace();
        }
    }

    // =========================================================
    // ERREURS GLOBALES
    // =========================================================

    private static void installGlobalExceptionHandler() {

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {

            System.err.println(
                    "\n=== ERREUR NON CAPTUREE ==="
            );

            System.err.println(
                    "Thread : " + thread.getName()
            );

            throwable.printStackTrace();
        });
    }
}
