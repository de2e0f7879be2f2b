/*
 * Main Swing window of the monitor: broker settings and start/stop, a filtered live message table,
 * detail of the selected message, per-topic statistics, manual publishing and access to the rules
 * dialog. Traffic arrives through the TrafficInterceptHandler callback. Each message is stored,
 * passed to the rule engine, and its topic is posted to the rules panel on the EDT. A 500 ms Swing
 * timer rebuilds the table from a store snapshot only when the received total or the filters
 * changed. Rules are loaded from a JSON file in the working directory at startup and saved there
 * by shutdown, which also stops the broker and history.
 */
package com.pelsanix.mqttmonitor.ui;

import com.pelsanix.mqttmonitor.core.BrokerService;
import com.pelsanix.mqttmonitor.core.MessageStore;
import com.pelsanix.mqttmonitor.core.RuleEngine;
import com.pelsanix.mqttmonitor.model.MqttMessageEntry;
import com.pelsanix.mqttmonitor.mqtt.TrafficInterceptHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Fenetre principale : broker embarque, trafic en direct, statistiques,
 * publication et scenarios.
 */
public class MainFrame extends JFrame
{
    /**
     * Row colours for retained, QoS 2 and QoS 2 retained messages; the legend labels reuse them so
     * the legend matches the table.
     */
    private static final Color RETAINED_BG = new Color(255, 248, 210);
    private static final Color QOS2_BG = new Color(220, 232, 255);
    private static final Color QOS2RET_BG = new Color(238, 220, 255);
    private static final Color EVEN_BG = new Color(245, 245, 245);
    /**
     * Resolved under the working directory by workFile, both for loading and for saving.
     */
    private static final String RULES_FILE = "gce_mqtt_rules.json";

    /**
     * Initialised in this order because the engine needs the broker and the rules panel needs the
     * engine.
     */
    final BrokerService broker = new BrokerService();
    final MessageStore store = new MessageStore();
    final RuleEngine engine = new RuleEngine(broker);
    final RulesPanel rulesPanel = new RulesPanel(engine);
    /**
     * Assigned in the constructor because its callback uses the store, engine and rulesPanel
     * fields.
     */
    private final TrafficInterceptHandler handler;

    // En-tete
    private final JLabel ipLbl = new JLabel();
    private final JLabel mqttPortLbl = new JLabel();
    private final JLabel wsPortLbl = new JLabel();
    final JTextField mqttPortField = new JTextField("1883", 5);
    final JTextField wsPortField = new JTextField("9001", 5);
    final JCheckBox sslCb = new JCheckBox();
    final JCheckBox authCb = new JCheckBox();
    final JCheckBox historizeCb = new JCheckBox();
    final JButton startBtn = new JButton();
    final JLabel statusLbl = new JLabel();
    final JButton scenarioBtn = new JButton();
    final JButton exportBtn = new JButton();
    final JButton langBtn = new JButton();
    final JButton quitBtn = new JButton();

    // SSL
    private final JPanel sslPanel = row();
    private final JLabel sslPortLbl = new JLabel();
    private final JLabel keystoreLbl = new JLabel();
    private final JLabel keystorePassLbl = new JLabel();
    private final JLabel truststoreLbl = new JLabel();
    private final JLabel truststorePassLbl = new JLabel();
    final JTextField sslPortField = new JTextField("8883", 5);
    final JTextField keystoreField = new JTextField(22);
    final JPasswordField keystorePassField = new JPasswordField(8);
    final JTextField truststoreField = new JTextField(22);
    final JPasswordField truststorePassField = new JPasswordField(8);

    // Auth
    private final JPanel authPanel = row();
    private final JLabel userLbl = new JLabel();
    private final JLabel passLbl = new JLabel();
    final JTextField userField = new JTextField(10);
    final JPasswordField passField = new JPasswordField(10);

    // Filtres et commandes du tableau
    private final JLabel topicFilterLbl = new JLabel();
    private final JLabel payloadFilterLbl = new JLabel();
    private final JLabel searchLbl = new JLabel();
    final JTextField topicFilterField = new JTextField(12);
    final JTextField payloadFilterField = new JTextField(12);
    final JTextField searchField = new JTextField(12);
    final JCheckBox retainedCb = new JCheckBox();
    final JCheckBox qos2Cb = new JCheckBox();
    final JCheckBox qos2RetCb = new JCheckBox();
    final JButton pauseBtn = new JButton();
    final JButton autoScrollBtn = new JButton();
    final JButton clearBtn = new JButton();
    private final JLabel legendRetained = legend(RETAINED_BG);
    private final JLabel legendQos2 = legend(QOS2_BG);
    private final JLabel legendQos2Ret = legend(QOS2RET_BG);
    private final JLabel legendEven = legend(EVEN_BG);

    // Tableau des messages et statistiques
    final MessagesTableModel tableModel = new MessagesTableModel();
    final JTable table = new JTable(tableModel);
    final JLabel statsLbl = new JLabel();

    // Detail
    private final TitledBorder detailBorder = new TitledBorder("");
    private final JLabel detailSelectedLbl = new JLabel();
    final JLabel detailTopicLbl = new JLabel(" ");
    final JTextArea detailArea = new JTextArea();
    final JButton copyTopicBtn = new JButton();
    final JButton copyPayloadBtn = new JButton();

    // Topics racine
    private final TitledBorder topicsBorder = new TitledBorder("");
    /**
     * The second column is filled with TopicStats.count and the last column with lastPayloadSize,
     * not the payload itself.
     */
    final DefaultTableModel topicsModel =
            new DefaultTableModel(new Object[]{"Topic", "#", "HH:mm:ss", "Payload"}, 0);

    // Publication
    private final TitledBorder publishBorder = new TitledBorder("");
    private final JLabel pubTopicLbl = new JLabel();
    private final JLabel pubPayloadLbl = new JLabel();
    final JTextField pubTopicField = new JTextField(20);
    final JTextField pubPayloadField = new JTextField(20);
    final JButton sendBtn = new JButton();

    /**
     * Created on first use by showRules, then reused.
     */
    private JDialog rulesDialog;
    /**
     * Only stops table rebuilding; messages are still stored and rules still run.
     */
    private boolean paused;
    private boolean autoScroll = true;
    /**
     * -1 forces the first refresh to rebuild the table.
     */
    private long lastTotal = -1;
    /**
     * Filter key of the last rebuild, compared with the current one by refresh.
     */
    private String lastFilter = "";
    /**
     * A Swing timer fires on the EDT, so refresh can update components directly.
     */
    private final Timer timer = new Timer(500, e -> refresh());

    public MainFrame()
    {
        super("MQTT Traffic Monitor");
        // The callback may run off the EDT, so only the rules panel change is posted with
        // invokeLater.
        handler = new TrafficInterceptHandler(entry ->
        {
            store.add(entry);
            engine.onMessage(entry.getTopic(), entry.getPayload());
            SwingUtilities.invokeLater(() -> rulesPanel.addKnownTopic(entry.getTopic()));
        });
        // Rule publishes are logged in the rules panel; appendLog is called from the thread that
        // ran the action.
        engine.setLogListener(rulesPanel::appendLog);
        File rulesFile = workFile(RULES_FILE);
        try
        {
            // A missing file is not an error; a load failure is only printed, and the window still
            // opens.
            if (rulesFile.exists()) engine.loadFromFile(rulesFile);
        }
        catch (IOException ex)
        {
            System.err.println("Erreur chargement règles : " + ex.getMessage());
        }

        // buildUI must come before applyI18n, which resizes table columns that must already exist.
        buildUI();
        wireListeners();
        applyI18n();

        // Closing the window goes through quit, so rules and history are saved before exit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e) { quit(); }
        });
        setSize(1400, 850);
        setLocationRelativeTo(null);
        // Started last, once the UI is built and wired.
        timer.start();
    }

    private void buildUI()
    {
        // En-tete : IP, ports, options, demarrage
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        JPanel top = row();
        // Address looked up once, when the header is built.
        JLabel ipValue = new JLabel(localIp());
        ipValue.setFont(ipValue.getFont().deriveFont(Font.BOLD));
        statusLbl.setFont(statusLbl.getFont().deriveFont(Font.BOLD));
        addAll(top, ipLbl, ipValue, mqttPortLbl, mqttPortField, wsPortLbl, wsPortField,
                sslCb, authCb, historizeCb, startBtn, statusLbl, scenarioBtn, exportBtn, langBtn, quitBtn);
        addAll(sslPanel, sslPortLbl, sslPortField, keystoreLbl, keystoreField, keystorePassLbl,
                keystorePassField, truststoreLbl, truststoreField, truststorePassLbl, truststorePassField);
        addAll(authPanel, userLbl, userField, passLbl, passField);
        // SSL and auth rows stay hidden until their checkbox is ticked.
        sslPanel.setVisible(false);
        authPanel.setVisible(false);
        header.add(top);
        header.add(sslPanel);
        header.add(authPanel);

        // Filtres, commandes et legende
        JPanel filters = new JPanel();
        filters.setLayout(new BoxLayout(filters, BoxLayout.Y_AXIS));
        JPanel filterRow = row();
        addAll(filterRow, topicFilterLbl, topicFilterField, payloadFilterLbl, payloadFilterField,
                searchLbl, searchField);
        JPanel cmdRow = row();
        addAll(cmdRow, retainedCb, qos2Cb, qos2RetCb, pauseBtn, autoScrollBtn, clearBtn, legendRetained, legendQos2, legendQos2Ret, legendEven);
        filters.add(filterRow);
        filters.add(cmdRow);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // AbstractTableModel reports Object for every column, so this renderer colours all
        // columns, including QoS.
        table.setDefaultRenderer(Object.class, new MessageRenderer());

        JPanel left = new JPanel(new BorderLayout());
        left.add(filters, BorderLayout.NORTH);
        left.add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel statsRow = row();
        statsRow.add(statsLbl);
        left.add(statsRow, BorderLayout.SOUTH);

        // Detail du message selectionne
        JPanel detail = new JPanel(new BorderLayout(0, 4));
        detail.setBorder(detailBorder);
        JPanel selected = row();
        addAll(selected, detailSelectedLbl, detailTopicLbl);
        detailArea.setEditable(false);
        detailArea.setLineWrap(true);
        detailArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JPanel copyRow = row();
        addAll(copyRow, copyTopicBtn, copyPayloadBtn);
        detail.add(selected, BorderLayout.NORTH);
        detail.add(new JScrollPane(detailArea), BorderLayout.CENTER);
        detail.add(copyRow, BorderLayout.SOUTH);

        // Statistiques par topic racine
        JTable topicsTable = new JTable(topicsModel);
        // Read-only statistics display.
        topicsTable.setEnabled(false);
        JScrollPane topicsScroll = new JScrollPane(topicsTable);
        topicsScroll.setBorder(topicsBorder);

        // Publication
        JPanel publish = new JPanel(new GridBagLayout());
        publish.setBorder(publishBorder);
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2, 4, 2, 4);
        g.anchor = GridBagConstraints.WEST;
        // Two-column grid: labels in column 0, fields in column 1, and the send button under the
        // fields.
        g.gridx = 0; g.gridy = 0; publish.add(pubTopicLbl, g);
        g.gridx = 1; publish.add(pubTopicField, g);
        g.gridx = 0; g.gridy = 1; publish.add(pubPayloadLbl, g);
        g.gridx = 1; publish.add(pubPayloadField, g);
        g.gridx = 1; g.gridy = 2; publish.add(sendBtn, g);

        JSplitPane rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, detail, topicsScroll);
        // 60% of extra height goes to the detail pane.
        rightSplit.setResizeWeight(0.6);
        JPanel right = new JPanel(new BorderLayout());
        right.add(rightSplit, BorderLayout.CENTER);
        right.add(publish, BorderLayout.SOUTH);

        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        // 70% of extra width goes to the message table.
        mainSplit.setResizeWeight(0.7);

        setLayout(new BorderLayout());
        add(header, BorderLayout.NORTH);
        add(mainSplit, BorderLayout.CENTER);
    }

    private void wireListeners()
    {
        startBtn.addActionListener(e -> toggleBroker());
        // revalidate so the header lays out again after a row is shown or hidden.
        sslCb.addActionListener(e -> { sslPanel.setVisible(sslCb.isSelected()); revalidate(); });
        authCb.addActionListener(e -> { authPanel.setVisible(authCb.isSelected()); revalidate(); });
        // History is written to a file named "history" in the working directory.
        historizeCb.addActionListener(e -> store.setHistorize(historizeCb.isSelected(), workFile("history")));
        langBtn.addActionListener(e -> { I18n.toggleLang(); applyI18n(); });
        quitBtn.addActionListener(e -> quit());
        scenarioBtn.addActionListener(e -> showRules());
        exportBtn.addActionListener(e -> exportMessages());
        sendBtn.addActionListener(e -> publishMessage());
        pauseBtn.addActionListener(e -> { paused = !paused; updateToggles(); });
        autoScrollBtn.addActionListener(e -> { autoScroll = !autoScroll; updateToggles(); });
        // lastTotal is reset so the next tick rebuilds even if the received total did not change.
        clearBtn.addActionListener(e -> { store.clear(); lastTotal = -1; });
        copyTopicBtn.addActionListener(e -> copy(copyTopicBtn, "btn.copyTopic", detailTopicLbl.getText()));
        copyPayloadBtn.addActionListener(e -> copy(copyPayloadBtn, "btn.copyPayload", detailArea.getText()));
        table.getSelectionModel().addListSelectionListener(e ->
        {
            int row = table.getSelectedRow();
            // Adjusting events are skipped so the detail updates once per selection; -1 means
            // nothing is selected.
            if (e.getValueIsAdjusting() || row < 0) return;
            // The view row is used as a model index directly, which holds because the table has no
            // row sorter.
            MqttMessageEntry m = tableModel.rows.get(row);
            detailTopicLbl.setText(m.getTopic());
            detailArea.setText(m.getPayload());
            detailArea.setCaretPosition(0);
        });
    }

    // ---- Broker ----

    private void toggleBroker()
    {
        // The same button starts and stops the broker.
        if (broker.isRunning())
        {
            broker.stop();
        }
        else if (sslCb.isSelected() && keystoreField.getText().trim().isEmpty())
        {
            JOptionPane.showMessageDialog(this, I18n.t("err.sslNoKeystore"),
                    I18n.t("err.sslTitle"), JOptionPane.ERROR_MESSAGE);
        }
        else if (authCb.isSelected() && userField.getText().trim().isEmpty())
        {
            JOptionPane.showMessageDialog(this, I18n.t("err.authNoUser"),
                    I18n.t("err.authTitle"), JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            try
            {
                // A non-numeric port throws NumberFormatException, caught below with any other
                // start failure.
                broker.setMqttPort(Integer.parseInt(mqttPortField.getText().trim()));
                broker.setWebsocketPort(Integer.parseInt(wsPortField.getText().trim()));
                broker.setSslEnabled(sslCb.isSelected());
                broker.setAuthEnabled(authCb.isSelected());
                // SSL and auth details are only passed when their checkbox is ticked.
                if (sslCb.isSelected())
                {
                    broker.setSslPort(Integer.parseInt(sslPortField.getText().trim()));
                    broker.setKeystorePath(keystoreField.getText().trim());
                    broker.setKeystorePassword(new String(keystorePassField.getPassword()));
                    broker.setTruststorePath(truststoreField.getText().trim());
                    broker.setTruststorePassword(new String(truststorePassField.getPassword()));
                }
                if (authCb.isSelected())
                {
                    broker.setAuthUsername(userField.getText().trim());
                    broker.setAuthPassword(new String(passField.getPassword()));
                }
                broker.start(handler);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, I18n.t("err.brokerStart") + ex.getMessage(),
                        I18n.t("err.brokerTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
        // Runs on every path, so the button and status show the real state after a stop, a failed
        // start or a validation error.
        updateBrokerState();
    }

    private void updateBrokerState()
    {
        boolean running = broker.isRunning();
        // Button and status texts follow the broker's actual running state.
        startBtn.setText(I18n.t(running ? "btn.stopBroker" : "btn.startBroker"));
        statusLbl.setText(I18n.t(running ? "header.running" : "header.stopped"));
        statusLbl.setForeground(running ? new Color(0, 150, 0) : new Color(190, 40, 40));
        // La configuration est verrouillee pendant l'execution
        for (JComponent c : new JComponent[]{mqttPortField, wsPortField, sslCb, authCb, sslPortField,
                keystoreField, keystorePassField, truststoreField, truststorePassField, userField, passField})
            c.setEnabled(!running);
    }

    private void publishMessage()
    {
        String topic = pubTopicField.getText().trim();
        // An empty topic is ignored silently; the payload is sent untrimmed, with QoS 0 and not
        // retained.
        if (topic.isEmpty()) return;
        if (!broker.isRunning())
        {
            JOptionPane.showMessageDialog(this, I18n.t("publish.notRunning"),
                    I18n.t("publish.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        broker.publish(topic, pubPayloadField.getText(), 0, false);
    }

    // ---- Rafraichissement periodique ----

    private void refresh()
    {
        long total = store.getTotalReceived();
        String topicF = topicFilterField.getText().trim().toLowerCase();
        String payloadF = payloadFilterField.getText().trim().toLowerCase();
        String search = searchField.getText().trim().toLowerCase();
        // Filters and checkbox states are joined into one key; the newlines keep "ab"+"c" distinct
        // from "a"+"bc".
        String filter = topicF + "\n" + payloadF + "\n" + search + "\n"
                + retainedCb.isSelected() + qos2Cb.isSelected() + qos2RetCb.isSelected();
        // While paused lastTotal is not updated, so resuming rebuilds if messages arrived in
        // between.
        if (!paused && (total != lastTotal || !filter.equals(lastFilter)))
        {
            lastTotal = total;
            lastFilter = filter;
            List<MqttMessageEntry> shown = new ArrayList<>();
            // Each rebuild filters the whole snapshot again.
            for (MqttMessageEntry m : store.snapshot())
                if (accept(m, topicF, payloadF, search)) shown.add(m);
            tableModel.rows = shown;
            tableModel.fireTableDataChanged();
            // Scrolls to the last shown row only when auto-scroll is on and rows exist.
            if (autoScroll && !shown.isEmpty())
                table.scrollRectToVisible(table.getCellRect(shown.size() - 1, 0, true));

            // The topic statistics are rebuilt only along with the message table.
            topicsModel.setRowCount(0);
            for (Map.Entry<String, MessageStore.TopicStats> e : store.getTopicStats().entrySet())
            {
                MessageStore.TopicStats s = e.getValue();
                topicsModel.addRow(new Object[]{e.getKey(), s.count, s.lastTimestamp, s.lastPayloadSize});
            }
        }
        // Updated on every tick, even when paused; "displayed" is the row count of the last
        // rebuild.
        statsLbl.setText(I18n.t("stats.total") + " " + total + "    "
                + I18n.t("stats.displayed") + " " + tableModel.rows.size() + "    "
                + I18n.t("stats.buffer") + " " + store.size() + " / " + store.getMaxMessages() + "    "
                + String.format("%.1f msg/s", store.getMsgPerSecond()));
        // Exec. / Dernier / Etat suivent sans perdre la ligne selectionnee
        rulesPanel.repaint();
    }

    private boolean accept(MqttMessageEntry m, String topicF, String payloadF, String search)
    {
        // Lower-cased for case-insensitive matching, since the filters are already lower-cased; an
        // empty filter matches every message.
        String topic = m.getTopic().toLowerCase();
        String payload = m.getPayload().toLowerCase();
        if (!topic.contains(topicF) || !payload.contains(payloadF)
                || !(topic.contains(search) || payload.contains(search)))
            return false;
        // Aucune case cochee : tout passe ; sinon seules les sortes cochees
        if (!retainedCb.isSelected() && !qos2Cb.isSelected() && !qos2RetCb.isSelected()) return true;
        // Each message falls into one kind: a QoS 2 retained message shows only when the QoS 2
        // retained box is ticked, not through the QoS 2 or retained boxes alone; a message that is
        // neither retained nor QoS 2 is hidden as soon as any box is ticked.
        boolean qos2 = m.getQos() == 2;
        if (qos2 && m.isRetained()) return qos2RetCb.isSelected();
        if (qos2) return qos2Cb.isSelected();
        return m.isRetained() && retainedCb.isSelected();
    }

    // ---- Actions ----

    private void copy(JButton btn, String key, String text)
    {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        // The button shows the copied text for 1.5 s, then its own label is restored from the key
        // in the current language.
        btn.setText(I18n.t("btn.copied"));
        Timer reset = new Timer(1500, e -> btn.setText(I18n.t(key)));
        reset.setRepeats(false);
        reset.start();
    }

    private void exportMessages()
    {
        JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        // Cancelling the dialog does nothing.
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = fc.getSelectedFile();
        try
        {
            store.saveToFile(file);
            // The count is the store's current size.
            JOptionPane.showMessageDialog(this, store.size() + I18n.t("export.success") + file.getAbsolutePath(),
                    I18n.t("export.title"), JOptionPane.INFORMATION_MESSAGE);
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, I18n.t("err.export") + ex.getMessage(),
                    I18n.t("err.brokerTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showRules()
    {
        // Non-modal dialog built once; rulesPanel is added to it and kept across openings.
        if (rulesDialog == null)
        {
            rulesDialog = new JDialog(this, I18n.t("rules.title"), false);
            rulesDialog.add(rulesPanel);
            rulesDialog.setSize(1000, 720);
            rulesDialog.setLocationRelativeTo(this);
        }
        rulesDialog.setVisible(true);
    }

    /** Arret du broker, ecriture de l'historique et des regles. */
    void shutdown()
    {
        // The timer is stopped first, so no refresh runs while the broker and store shut down.
        timer.stop();
        broker.stop();
        store.setHistorize(false, workFile("history"));
        try
        {
            engine.saveToFile(workFile(RULES_FILE));
        }
        catch (IOException ex)
        {
            // A save failure is shown, but quit still goes on to exit.
            JOptionPane.showMessageDialog(this, I18n.t("err.export") + ex.getMessage(),
                    I18n.t("err.brokerTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void quit()
    {
        shutdown();
        dispose();
        // Exits the whole JVM after the window is disposed.
        System.exit(0);
    }

    // ---- Langue ----

    private void applyI18n()
    {
        ipLbl.setText(I18n.t("header.ip"));
        mqttPortLbl.setText(I18n.t("header.portMqtt"));
        wsPortLbl.setText(I18n.t("header.portWs"));
        sslCb.setText(I18n.t("header.ssl"));
        authCb.setText(I18n.t("header.auth"));
        historizeCb.setText(I18n.t("header.historize"));
        scenarioBtn.setText(I18n.t("btn.scenario"));
        exportBtn.setText(I18n.t("btn.export"));
        langBtn.setText(I18n.t("lang.btn"));
        quitBtn.setText(I18n.t("btn.quit"));
        sslPortLbl.setText(I18n.t("ssl.port"));
        keystoreLbl.setText(I18n.t("ssl.keystore"));
        keystorePassLbl.setText(I18n.t("ssl.pass"));
        truststoreLbl.setText(I18n.t("ssl.truststore"));
        truststorePassLbl.setText(I18n.t("ssl.pass"));
        userLbl.setText(I18n.t("auth.user"));
        passLbl.setText(I18n.t("auth.pass"));
        topicFilterLbl.setText(I18n.t("filter.topic"));
        payloadFilterLbl.setText(I18n.t("filter.payload"));
        searchLbl.setText(I18n.t("filter.search"));
        retainedCb.setText(I18n.t("filter.retained"));
        qos2Cb.setText(I18n.t("filter.qos2"));
        qos2RetCb.setText(I18n.t("filter.qos2ret"));
        // Pause and auto-scroll labels depend on their current state, so they come from
        // updateToggles.
        updateToggles();
        clearBtn.setText(I18n.t("btn.clear"));
        legendRetained.setText(I18n.t("legend.retained"));
        legendQos2.setText(I18n.t("legend.qos2"));
        legendQos2Ret.setText(I18n.t("legend.qos2ret"));
        legendEven.setText(I18n.t("legend.even"));
        detailBorder.setTitle(I18n.t("detail.title"));
        detailSelectedLbl.setText(I18n.t("detail.selected"));
        copyTopicBtn.setText(I18n.t("btn.copyTopic"));
        copyPayloadBtn.setText(I18n.t("btn.copyPayload"));
        topicsBorder.setTitle(I18n.t("topics.title"));
        publishBorder.setTitle(I18n.t("publish.title"));
        pubTopicLbl.setText(I18n.t("publish.topic"));
        pubPayloadLbl.setText(I18n.t("publish.payload"));
        sendBtn.setText(I18n.t("publish.send"));
        // The structure change recreates the columns so the translated retained header shows; this
        // resets column widths, so they are set again right after.
        tableModel.fireTableStructureChanged();
        table.getColumnModel().getColumn(0).setMinWidth(95);
        table.getColumnModel().getColumn(0).setMaxWidth(120);
        table.getColumnModel().getColumn(2).setMaxWidth(50);
        table.getColumnModel().getColumn(3).setMaxWidth(80);
        // The dialog exists only after the rules were first shown.
        if (rulesDialog != null) rulesDialog.setTitle(I18n.t("rules.title"));
        rulesPanel.applyI18n();
        // Translates the broker button and status texts for the current state.
        updateBrokerState();
        repaint();
    }

    private void updateToggles()
    {
        pauseBtn.setText(I18n.t(paused ? "btn.resume" : "btn.pause"));
        autoScrollBtn.setText(I18n.t(autoScroll ? "btn.autoScrollOn" : "btn.autoScrollOff"));
    }

    // ---- Utilitaires ----

    private static File workFile(String name)
    {
        // Relative to the process working directory, not to the program's location.
        return new File(System.getProperty("user.dir"), name);
    }

    private static JPanel row()
    {
        // Rows of left-aligned components with 6 px horizontal and 2 px vertical gaps.
        return new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
    }

    private static void addAll(JPanel panel, JComponent... components)
    {
        for (JComponent c : components) panel.add(c);
    }

    private static JLabel legend(Color bg)
    {
        JLabel l = new JLabel();
        // Opaque is needed for the background colour to be painted.
        l.setOpaque(true);
        l.setBackground(bg);
        l.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        return l;
    }

    private static String localIp()
    {
        try
        {
            // Returns the first non-loopback IPv4 address in enumeration order; if none is found
            // or the lookup throws, falls back to the loopback address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
        }
        catch (Exception ignored)
        {
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    // ---- Tableau des messages ----

    static class MessagesTableModel extends AbstractTableModel
    {
        /**
         * Replaced as a whole by refresh; the selection listener and renderer index into it.
         */
        List<MqttMessageEntry> rows = new ArrayList<>();

        @Override public int getRowCount() { return rows.size(); }
        @Override public int getColumnCount() { return 5; }

        @Override
        public String getColumnName(int col)
        {
            switch (col)
            {
                case 0: return "HH:mm:ss";
                case 1: return "Topic";
                case 2: return "QoS";
                // The only translated header, which is why applyI18n fires a structure change.
                case 3: return I18n.t("legend.retained");
                default: return "Payload";
            }
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            MqttMessageEntry m = rows.get(row);
            switch (col)
            {
                case 0: return m.getTimestamp();
                case 1: return m.getTopic();
                case 2: return m.getQos();
                // A check mark for retained messages, an empty cell otherwise.
                case 3: return m.isRetained() ? "\u2713" : "";
                default: return m.getPayload();
            }
        }
    }

    private class MessageRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int col)
        {
            super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, col);
            // Selected rows keep the default selection colours.
            if (!isSelected)
            {
                MqttMessageEntry m = tableModel.rows.get(row);
                boolean qos2 = m.getQos() == 2;
                // Priority: QoS 2 retained, then QoS 2, then retained; other rows alternate
                // between light grey on even rows and white on odd rows.
                setBackground(qos2 && m.isRetained() ? QOS2RET_BG : qos2 ? QOS2_BG
                        : m.isRetained() ? RETAINED_BG : row % 2 == 0 ? EVEN_BG : Color.WHITE);
            }
            return this;
        }
    }
}
