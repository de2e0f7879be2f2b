/*
 * End-to-end Swing tests of MainFrame. Each test points user.dir at a temporary folder, builds and
 * shows the frame on the event dispatch thread, and shuts it down and disposes it afterwards.
 * Helpers find components by type, or buttons by their translated label. Dialogs are handled by
 * clicking from outside the EDT, polling for the modal dialog, reading its JOptionPane message and
 * disposing it. The tests cover start-up validation, the full traffic path through the rule
 * editor, filtering, publishing, export, history and rules saved at quit, and the language toggle.
 */
package com.pelsanix.mqttmonitor.ui;

import static com.pelsanix.mqttmonitor.Device.await;
import static com.pelsanix.mqttmonitor.Device.connect;
import static com.pelsanix.mqttmonitor.Device.freePort;
import static com.pelsanix.mqttmonitor.Device.publish;
import static com.pelsanix.mqttmonitor.Device.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainFrameTest {

    @TempDir
    Path dir;
    private MainFrame frame;

    @BeforeEach
    void open() throws Exception {
        // The frame writes its files relative to user.dir; the last test reads gce_mqtt_rules.json
        // and the history folder from dir.
        System.setProperty("user.dir", dir.toString());
        // Swing components are created and touched only on the EDT; invokeAndWait blocks until the
        // action has run.
        edt(() -> frame = new MainFrame());
        edt(() -> frame.setVisible(true));
    }

    @AfterEach
    void close() throws Exception {
        // shutdown runs before dispose; it stops the broker, as the traffic test checks.
        edt(() -> { frame.shutdown(); frame.dispose(); });
    }

    private static void edt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    private static <T> List<T> all(Container root, Class<T> type, List<T> found) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // The search recurses depth first but does not descend into combo boxes, so their
            // inner editor and arrow button are not counted; the positional picks in the rule
            // editor rely on this.
            if (c instanceof Container && !(c instanceof JComboBox)) all((Container) c, type, found);
        }
        return found;
    }

    private static AbstractButton button(Container root, String key) {
        // The label is compared with the translation for the current language, and a missing
        // button throws instead of returning null.
        return all(root, AbstractButton.class, new ArrayList<>()).stream()
                .filter(b -> I18n.t(key).equals(b.getText())).findFirst().orElseThrow();
    }

    private static JDialog awaitDialog() throws Exception {
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                // Every showing modal JDialog is examined and the last one found is kept; polling
                // goes through await, so none within 10 s fails the test.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) dialog.set((JDialog) w);
            }
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /** Clique hors du fil Swing, puis lit et ferme la boîte de dialogue qui s'ouvre. */
    private static String clickForDialog(AbstractButton button) throws Exception {
        // invokeLater is used because doClick would block until the modal dialog closes, so
        // invokeAndWait would never return.
        SwingUtilities.invokeLater(button::doClick);
        JDialog dialog = awaitDialog();
        String text = String.valueOf(all(dialog, JOptionPane.class, new ArrayList<>()).get(0).getMessage());
        edt(dialog::dispose);
        return text;
    }

    @Test
    void startIsRefusedWithoutUserOrKeystoreAndPublishNeedsTheBroker() throws Exception {
        // Ticking auth with no user name refuses the start. Unticking it and ticking SSL with no
        // keystore refuses it too, so the broker never starts and the status stays stopped.
        edt(() -> frame.authCb.doClick());
        assertEquals(I18n.t("err.authNoUser"), clickForDialog(frame.startBtn));
        edt(() -> { frame.authCb.doClick(); frame.sslCb.doClick(); });
        assertEquals(I18n.t("err.sslNoKeystore"), clickForDialog(frame.startBtn));
        assertFalse(frame.broker.isRunning());
        assertEquals(I18n.t("header.stopped"), frame.statusLbl.getText());

        edt(() -> frame.pubTopicField.setText("cmd/x"));
        // Even with a topic filled in, publishing is refused while the broker is stopped.
        assertEquals(I18n.t("publish.notRunning"), clickForDialog(frame.sendBtn));
    }

    @Test
    void trafficShowsFiltersPublishesRunsRulesAndIsKeptAtQuit() throws Exception {
        int port = freePort();
        edt(() -> {
            // Ports are set before the start, and historizing is ticked so that quitting leaves a
            // history file.
            frame.mqttPortField.setText(String.valueOf(port));
            frame.wsPortField.setText(String.valueOf(freePortUnchecked()));
            frame.historizeCb.doClick();
            frame.startBtn.doClick();
        });
        assertTrue(frame.broker.isRunning());
        assertEquals(I18n.t("header.running"), frame.statusLbl.getText());

        // Une regle saisie dans le gestionnaire de scenarios
        edt(() -> {
            frame.scenarioBtn.doClick();
            RulesPanel panel = frame.rulesPanel;
            // The first editable combo is taken as the trigger topic, the third as the action
            // topic, and the third text field as the action payload; these picks depend on the
            // panel's component order.
            button(panel, "rules.new").doClick();
            List<JComboBox> combos = all(panel, JComboBox.class, new ArrayList<>());
            combos.stream().filter(JComboBox::isEditable).findFirst().orElseThrow().setSelectedItem("sensors/#");
            combos.stream().filter(JComboBox::isEditable).skip(2).findFirst().orElseThrow().setSelectedItem("alerts/temp");
            all(panel, JTextField.class, new ArrayList<>()).get(2).setText("alarme {value}");
            button(panel, "rules.save").doClick();
        });
        assertEquals(1, frame.engine.size());

        MqttClient device = connect("tcp://127.0.0.1:" + port, null);
        BlockingQueue<String> received = subscribe(device, "alerts/#");
        publish(device, "sensors/temp", "21.5", 0, false);
        publish(device, "home/door", "open", 2, true);
        // The saved rule turns 21.5 on sensors/temp into "alarme 21.5" on alerts/temp.
        assertEquals("alerts/temp=alarme 21.5", received.poll(10, TimeUnit.SECONDS));
        await(() -> frame.table.getRowCount() == 2);
        // The trailing space after 2 stops a total such as 20 from matching.
        await(() -> frame.statsLbl.getText().startsWith(I18n.t("stats.total") + " 2 "));
        assertEquals(2, frame.topicsModel.getRowCount());

        // The topic filter "door" leaves only home/door; the table updates asynchronously, so the
        // test waits.
        edt(() -> frame.topicFilterField.setText("door"));
        await(() -> frame.table.getRowCount() == 1);
        edt(() -> frame.table.setRowSelectionInterval(0, 0));
        // The detail area shows the selected row's payload.
        assertEquals("open", frame.detailArea.getText());

        edt(() -> { frame.pubTopicField.setText("alerts/manual"); frame.pubPayloadField.setText("hi"); });
        edt(frame.sendBtn::doClick);
        assertEquals("alerts/manual=hi", received.poll(10, TimeUnit.SECONDS));

        File export = dir.resolve("export.tsv").toFile();
        SwingUtilities.invokeLater(frame.exportBtn::doClick);
        // Export first opens a modal file chooser. The file is approved inside it, and a second
        // modal confirmation dialog is then closed.
        JDialog chooserDialog = awaitDialog();
        edt(() -> {
            JFileChooser chooser = all(chooserDialog, JFileChooser.class, new ArrayList<>()).get(0);
            chooser.setSelectedFile(export);
            chooser.approveSelection();
        });
        JDialog done = awaitDialog();
        edt(done::dispose);
        // Exported lines hold topic, QoS, retain flag and payload, separated by tabs.
        assertTrue(Files.readString(export.toPath()).contains("home/door\t2\ttrue\topen"));
        device.disconnect();
        edt(frame.clearBtn::doClick);
        await(() -> frame.table.getRowCount() == 0);

        // Quitting must stop the broker, save the rules as gce_mqtt_rules.json under user.dir, and
        // leave today's history file with the received message.
        edt(frame::shutdown);
        assertFalse(frame.broker.isRunning());
        assertTrue(Files.readString(dir.resolve("gce_mqtt_rules.json")).contains("alerts/temp"));
        assertTrue(Files.readString(dir.resolve("history/gce_mqtt_" + LocalDate.now() + ".tsv"))
                .contains("sensors/temp\t0\tfalse\t21.5"));
    }

    @Test
    void languageButtonRelabelsTheWindowAndTheRulesPanel() throws Exception {
        // The language is global I18n state, so the finally block switches it back for later
        // tests, and the French label is checked afterwards.
        edt(frame.langBtn::doClick);
        try {
            assertEquals(I18n.Lang.EN, I18n.getLang());
            assertEquals("▶  Start Broker", frame.startBtn.getText());
            button(frame.rulesPanel, "rules.duplicate");
            // The rules panel is relabelled too, shown by its English trigger-topic label.
            assertTrue(all(frame.rulesPanel, JLabel.class, new ArrayList<>()).stream()
                    .anyMatch(l -> "Trigger topic:".equals(l.getText())));
        } finally {
            edt(frame.langBtn::doClick);
        }
        assertEquals("▶  Démarrer", frame.startBtn.getText());
    }

    private static int freePortUnchecked() {
        // The checked exception is wrapped so the port can be taken inside a Runnable passed to
        // the EDT.
        try {
            return freePort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
