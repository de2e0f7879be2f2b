/*
 * Builds a Swing panel for listing and editing the automation rules held by a RuleEngine. The
 * table reads each rule from the engine by position. Selecting a row copies that rule into the
 * form below it, and saving writes the form back into the same rule, or into a new one when no
 * rule is being edited. Condition strings are split into an operator and a value for the form,
 * then joined back together on save. Other actions act on the engine directly and then refresh the
 * table: delete, duplicate, drag-and-drop reorder, import and export. appendLog feeds a bounded
 * execution log, and applyI18n re-reads every translated text.
 */
package com.pelsanix.mqttmonitor.ui;

import com.pelsanix.mqttmonitor.core.RuleEngine;
import com.pelsanix.mqttmonitor.model.MqttRule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Panel "Regles" - gestion des regles d'automatisation.
 */
public class RulesPanel extends JPanel
{
    /**
     * Single source of the rule list: table rows, editingIndex and drag-and-drop positions are all
     * indexes into this engine's list, so they must stay in step with it.
     */
    private final RuleEngine engine;
    /**
     * The model holds no copy of the rules; it queries the engine on every call, so refreshTable
     * only has to fire a change event.
     */
    private final RulesTableModel tableModel;
    private final JTable table;

    // Formulaire edition
    private final JComboBox<String> triggerCombo = new JComboBox<>();
    /**
     * Offers the condition operators; choosing "*" disables the value field, because
     * buildCondition ignores the value for that operator.
     */
    private final JComboBox<String> condTypeCombo = new JComboBox<>();
    private final JTextField condValueField = new JTextField(15);
    private final JComboBox<String> actionCombo = new JComboBox<>();
    private final JTextField actionPayloadF = new JTextField(25);
    private final JCheckBox enabledCb = new JCheckBox();
    private final JLabel summaryLbl = new JLabel(" ");
    private final JTextField delayField = new JTextField(5);
    private final JTextField cooldownField = new JTextField(5);
    /**
     * Topic of the optional second condition; the condition counts as absent when cond2TypeCombo
     * is left on its empty first item.
     */
    private final JComboBox<String> cond2TopicCombo = new JComboBox<>();
    private final JComboBox<String> cond2TypeCombo = new JComboBox<>();
    private final JTextField cond2ValueField = new JTextField(10);
    /**
     * Stored as typed, apart from trimming; this panel does not parse or check its contents.
     */
    private final JTextField extraActionsF = new JTextField(30);
    /**
     * Message count read through parseIntSafe, so any text that is not a number is saved as 0.
     */
    private final JTextField triggerNField = new JTextField(4);
    /**
     * Both time combos hold an empty entry followed by the half-hour slots added in
     * buildFormPanel; the empty entry is saved as "".
     */
    private final JComboBox<String> timeFromCombo = new JComboBox<>();
    private final JComboBox<String> timeToCombo = new JComboBox<>();
    private final JButton helpBtn = new JButton("?");
    private final JButton dupBtn = new JButton();
    private final JButton testBtn = new JButton();
    private final JButton newBtn = new JButton();
    private final JButton saveBtn = new JButton();
    private final JButton deleteBtn = new JButton();
    private final JLabel statusLbl = new JLabel();

    // Boutons import/export
    private final JButton importBtn = new JButton();
    private final JButton exportBtn = new JButton();
	/**
	 * Execution log; appendLog trims it to the last MAX_LOG_LINES lines.
	 */
	private final JTextArea logArea   = new JTextArea(6, 40);
	private static final int MAX_LOG_LINES = 200;

    /**
     * Index in the engine of the rule loaded into the form, or -1 while the form describes a new
     * rule; saveRule updates in place only when the value is in range.
     */
    private int editingIndex = -1;

    /**
     * Sorted, duplicate-free set of topics seen so far; it feeds the topic reference dialogs and
     * stops addKnownTopic from adding a topic to the combos twice.
     */
    private final Set<String> knownTopics = new TreeSet<>();

    // Libelles retraduits par applyI18n
    private final Map<JLabel, String> i18nLabels = new LinkedHashMap<>();
    /**
     * Set as HTML in both buildUI and applyI18n so the description is shown in gray.
     */
    private final JLabel lblDesc = new JLabel();
    /**
     * The borders are kept as fields so that applyI18n can change their titles after a language
     * switch without rebuilding the layout.
     */
    private final TitledBorder editBorder = new TitledBorder(I18n.t("rules.editZone"));
    private final TitledBorder logBorder = new TitledBorder(I18n.t("rules.logTitle"));

    /**
     * The model must exist before the JTable that displays it, and the UI must be built before
     * wireListeners attaches handlers to the table selection and the buttons.
     */
    public RulesPanel(RuleEngine engine)
    {
        this.engine = engine;
        this.tableModel = new RulesTableModel(engine);
        this.table = new JTable(tableModel);
        buildUI();
        wireListeners();
    }

    /**
     * Stacks a title area above two nested vertical split panes: table over form, and that pair
     * over the execution log.
     */
    private void buildUI()
    {
        setLayout(new BorderLayout(0,6));
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        // Titre lisible (meme style que onglets connexion/publisher/subscriber)
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);

		JLabel lblTitle = label("rules.pageTitle");
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
		lblTitle.setForeground(new Color(80, 80, 80));

		// The description text is wrapped in HTML so it can be drawn in gray.
		lblDesc.setText("<html><font color='gray'>"
				+ I18n.t("rules.pageDesc") + "</font></html>");

		topPanel.add(lblTitle, BorderLayout.NORTH);
		topPanel.add(lblDesc, BorderLayout.SOUTH);

        table.setRowHeight(24);
        table.setFont(table.getFont().deriveFont(11f));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Activer le drag & drop de lignes
        table.setDragEnabled(true);
        // INSERT_ROWS reports drop positions between rows, from 0 to the row count, which is the
        // index RowDragHandler.importData expects.
        table.setDropMode(DropMode.INSERT_ROWS);
        table.setTransferHandler(new RowDragHandler());

        // Fixed widths for the narrow columns: enabled flag, execution count, time since last run
        // and state. applyI18n sets them again because a structure change rebuilds the columns.
        table.getColumnModel().getColumn(0).setMaxWidth(50);
        table.getColumnModel().getColumn(0).setMinWidth(50);
        table.getColumnModel().getColumn(5).setMaxWidth(50);   // exec
        table.getColumnModel().getColumn(5).setMinWidth(40);
        table.getColumnModel().getColumn(6).setMaxWidth(55);   // dernier
        table.getColumnModel().getColumn(6).setMinWidth(45);
        table.getColumnModel().getColumn(7).setMaxWidth(40);   // etat
        table.getColumnModel().getColumn(7).setMinWidth(30);

        // Rendu colore selon activation
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
        {
            // No sorter is installed, so the view row equals the engine index and can be passed
            // straight to engine.getRule.
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, 
                                                            boolean isSelected, boolean hasFocus, 
                                                            int row, int col)
            {
                super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, col);
                // Selected rows keep the selection color. The size check skips coloring for any
                // row index that is no longer in the engine when a cell is painted.
                if (!isSelected && row < engine.size())
                {
                    MqttRule r = engine.getRule(row);
                    // Pale green marks an enabled rule and pale red a disabled one. The same
                    // background applies to every column of the row that uses this Object
                    // renderer.
                    setBackground(r.isEnabled() ? new Color(240,255,240) : new Color(250,240,240));
                }
                return this;
            }
        });

        // Le formulaire sera place dans le SplitPane plus bas
        JPanel formPanel = buildFormPanel();

		// Zone de log des executions
		logArea.setEditable(false);
		// Monospaced font so that log lines keep their column alignment.
		logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
		logArea.setBackground(new Color(248, 248, 248));
		JScrollPane logScroll = new JScrollPane(logArea);
		logScroll.setBorder(logBorder);
		        
        // SplitPane vertical : table en haut, formulaire redimensionnable en bas
        JScrollPane tableScroll = new JScrollPane(table);
		// These minimum heights limit how far either split divider can be dragged, so the table,
		// form and log each stay visible.
		tableScroll.setMinimumSize(new Dimension(0, 120));
		formPanel.setMinimumSize(new Dimension(0, 250));
		logScroll.setMinimumSize(new Dimension(0, 80));

		// SplitPane imbrique : table+formulaire en haut, log en bas
		JSplitPane upperSplit = new JSplitPane(
		        JSplitPane.VERTICAL_SPLIT, tableScroll, formPanel);
		// Gives 40% of any extra height to the table and 60% to the form.
		upperSplit.setResizeWeight(0.40);
		upperSplit.setDividerSize(5);

		JSplitPane mainSplit = new JSplitPane(
		        JSplitPane.VERTICAL_SPLIT, upperSplit, logScroll);
		mainSplit.setResizeWeight(0.80); // 80% en haut, 20% en bas
		mainSplit.setDividerSize(5);
		
		add(topPanel, BorderLayout.NORTH);
		add(mainSplit, BorderLayout.CENTER);
    }

    /**
     * Lays out the form on a GridBagLayout of four columns: column 0 holds the enabled box and the
     * summary and button rows, column 1 the labels, and columns 2 and 3 the inputs. Every row that
     * spans two or four cells resets gridwidth to 1 afterwards, so the next row starts clean.
     */
    private JPanel buildFormPanel()
    {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(new Color(248,250,255));
        form.setBorder(BorderFactory.createCompoundBorder(
                editBorder,
                BorderFactory.createEmptyBorder(4,8,4,8)));

        GridBagConstraints g = new GridBagConstraints();
        // These insets and the WEST anchor apply to every cell, because the one constraints object
        // is reused for each add call.
        g.insets = new Insets(3,4,3,4);
        g.anchor = GridBagConstraints.WEST;

        // Declarer triggerCombo editable
        triggerCombo.setEditable(true);
        // Editable, so a trigger topic can be typed freely; the topic list only offers topics
        // already seen.
        triggerCombo.setPreferredSize(new Dimension(300,24));

        // Types de condition
        for (String op : new String[]{"*", "=", ">", "<", "contient", "regex:"})
            condTypeCombo.addItem(op);
        // Runs on every operator change, including those made by loadRuleToForm and clearForm, so
        // the value field and the summary follow the selection.
        condTypeCombo.addActionListener(e -> {
            boolean isAll = "*".equals(condTypeCombo.getSelectedItem());
            condValueField.setEnabled(!isAll);
            updateSummary();
        });
        
        // Ligne 0 : Activee + Topic declencheur
		g.gridx = 0;
		g.gridy = 0;
		// The text is set here and again in applyI18n, because the checkbox is not created through
		// label().
		enabledCb.setText(I18n.t("rules.enabled"));
		enabledCb.setOpaque(false);
		form.add(enabledCb, g);

		g.gridx = 1;
		form.add(label("rules.triggerTopic"), g);
		g.gridx = 2;
		// The trigger topic spans columns 2 and 3; gridwidth is put back to 1 straight after.
		g.gridwidth = 2;
		form.add(triggerCombo, g);
		g.gridwidth = 1;

        // Ligne 1 : Condition
        g.gridx=1; g.gridy=1; form.add(label("rules.condition"),g);
        g.gridx=2; form.add(condTypeCombo,g);
        JPanel condPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        condPanel.setOpaque(false);
        condPanel.add(condValueField);
        // Replaces the whole condition value with a reference such as "{topic:sensors/temp}",
        // unlike the payload token buttons, which insert at the caret.
        JButton refBtn = new JButton("{topic:...}");
        refBtn.setFont(refBtn.getFont().deriveFont(9f));
        refBtn.setMargin(new Insets(1,3,1,3));
        refBtn.addActionListener(e -> {
            // Passing the known topics as selection values makes the dialog show a choice list; it
            // returns null on cancel, and the check below then leaves the field untouched.
            String t = (String) JOptionPane.showInputDialog(this,
                    I18n.t("rules.topicRefPrompt"), I18n.t("rules.topicRefTitle"),
                    JOptionPane.PLAIN_MESSAGE, null, knownTopics.toArray(), null);
            if (t != null && !t.isEmpty())
            {
                condValueField.setText("{topic:" + t + "}");
                updateSummary();
            }
        });
        condPanel.add(refBtn);
        g.gridx=3; form.add(condPanel,g);

        // Ligne 2 : Double condition ET
        g.gridx=1; g.gridy=2; form.add(label("rules.cond2label"),g);
        // Editable, so the second condition can name a topic that has not been seen yet.
        cond2TopicCombo.setEditable(true);
        cond2TopicCombo.setPreferredSize(new Dimension(150,24));
        g.gridx=2;
        JPanel cond2Panel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        cond2Panel.setOpaque(false);
        cond2Panel.add(cond2TopicCombo);
        // The empty first item means "no second condition", and buildCondition2 returns "" for it;
        // "regex:" is not offered for this condition.
        for (String op : new String[]{"", "=", ">", "<", "contient"})
            cond2TypeCombo.addItem(op);
        cond2Panel.add(cond2TypeCombo);
        cond2ValueField.setColumns(8);
        cond2Panel.add(cond2ValueField);
        // The second-condition group spans columns 2 and 3, like the trigger and action fields.
        g.gridwidth=2; form.add(cond2Panel,g); g.gridwidth=1;

        // Ligne 3 : Topic d'action
        actionCombo.setEditable(true);
        actionCombo.setPreferredSize(new Dimension(300,24));
        g.gridx=1; g.gridy=3; form.add(label("rules.actionTopic"),g);
        g.gridx=2; g.gridwidth=2; form.add(actionCombo,g); g.gridwidth=1;

        // Ligne 4 : Payload avec tokens
        g.gridx=1; g.gridy=4; form.add(label("rules.actionPayload"),g);
        g.gridx=2; g.gridwidth=2; form.add(actionPayloadF,g); g.gridwidth=1;

        // Ligne 5 : tokens
        g.gridx=2; g.gridy=5; g.gridwidth=2;
        JPanel tokPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        tokPanel.setOpaque(false);
        // Each button inserts its token into the payload at the caret; "{topic:...}" first asks
        // for a topic and inserts the finished reference instead.
        for (String tok : new String[]{"{payload}","{topic}","{timestamp}","{value}","{topic:...}"})
        {
            JButton tb = new JButton(tok);
            tb.setFont(tb.getFont().deriveFont(10f));
            tb.setMargin(new Insets(1,4,1,4));
            // The lambda captures the loop's tok, so each button knows its own token.
            tb.addActionListener(e -> {
                if ("{topic:...}".equals(tok))
                {
                    String t = (String) JOptionPane.showInputDialog(this,
                            I18n.t("rules.topicRefPrompt"), I18n.t("rules.topicRefTitle"),
                            JOptionPane.PLAIN_MESSAGE, null, knownTopics.toArray(), null);
                    if (t == null || t.isEmpty()) return;
                    String ref = "{topic:" + t + "}";
                    // Splits the text at the caret. For example, text "ab" with the caret at 1 and
                    // topic "x" gives "a{topic:x}b", and the caret then moves to 1 + 9 = 10, right
                    // after the reference.
                    int pos = actionPayloadF.getCaretPosition();
                    String cur = actionPayloadF.getText();
                    actionPayloadF.setText(cur.substring(0,pos)+ref+cur.substring(pos));
                    // Moving the caret past the inserted text lets several tokens be added one
                    // after another in reading order.
                    actionPayloadF.setCaretPosition(pos+ref.length());
                }
                else
                {
                    // Same insertion as above with the literal token: "ab" with the caret at 2
                    // becomes "ab{payload}", and the caret moves to 11.
                    int pos = actionPayloadF.getCaretPosition();
                    String cur = actionPayloadF.getText();
                    actionPayloadF.setText(cur.substring(0,pos)+tok+cur.substring(pos));
                    actionPayloadF.setCaretPosition(pos+tok.length());
                }
                // Returns focus to the payload field, so typing continues where the token went in.
                actionPayloadF.requestFocus();
                updateSummary();
            });
            tokPanel.add(tb);
        }
        // The help button is only wired and styled here; it is placed in the button row further
        // down.
        helpBtn.addActionListener(e -> showHelp());
        styleBtn(helpBtn, new Color(80,80,140));
        // Places the token buttons on row 5 under the payload field, spanning columns 2 and 3.
        form.add(tokPanel,g); g.gridwidth=1;

        // Ligne 6 : Actions supplementaires
        g.gridx = 1;
        g.gridy = 6;
        form.add(label("rules.extraActions"), g);
        g.gridx = 2;
        g.gridwidth = 2;
        form.add(extraActionsF, g);
        g.gridwidth = 1;

        // Ligne 7 : Delai, cooldown, N/M et plage horaire
        g.gridx = 1;
        g.gridy = 7;
        form.add(label("rules.delay"), g);
        g.gridx = 2;
        JPanel timingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        timingPanel.setOpaque(false);
        // Reset fields to safe defaults on init
        cond2TopicCombo.setSelectedItem("");
        cond2TypeCombo.setSelectedItem("");
        cond2ValueField.setText("");
        extraActionsF.setText("");
        delayField.setText("0");
        cooldownField.setText("0");
        triggerNField.setText("0");
        timeFromCombo.setSelectedItem("");
        timeToCombo.setSelectedItem("");

        timingPanel.add(delayField);
        timingPanel.add(new JLabel("sec"));
        timingPanel.add(Box.createHorizontalStrut(15));
        timingPanel.add(label("rules.cooldown"));
        timingPanel.add(cooldownField);
        timingPanel.add(new JLabel("sec"));
        timingPanel.add(Box.createHorizontalStrut(15));
        timingPanel.add(label("rules.afterN"));
        timingPanel.add(triggerNField);
        timingPanel.add(label("rules.msgs"));
        timingPanel.add(Box.createHorizontalStrut(15));
        timingPanel.add(label("rules.timeRange"));
        // Combos avec heures par demi-heure
        timeFromCombo.addItem("");
        timeToCombo.addItem("");
        for (int h = 0; h < 24; h++)
            for (int m = 0; m < 60; m += 30)
            {
                // Zero-padded to two digits each, for example h=7 and m=30 give "07:30", the form
                // these combos hold.
                String t = String.format("%02d:%02d", h, m);
                timeFromCombo.addItem(t); timeToCombo.addItem(t);
            }
        timeFromCombo.setPreferredSize(new Dimension(70,22));
        timeToCombo.setPreferredSize(new Dimension(70,22));
        timingPanel.add(timeFromCombo);
        timingPanel.add(new JLabel("\u2192"));
        timingPanel.add(timeToCombo);
        // The timing group sits next to the delay label and spans columns 2 and 3.
        g.gridwidth = 2; form.add(timingPanel, g); g.gridwidth = 1;

        // Ligne 8 : Resume texte
        g.gridx=0; g.gridy=8; g.gridwidth=4;
        // The summary spans all four columns and is filled by updateSummary.
        summaryLbl.setFont(summaryLbl.getFont().deriveFont(Font.ITALIC,12f));
        summaryLbl.setForeground(new Color(60,60,130));
        form.add(summaryLbl,g); g.gridwidth=1;

        // Ligne 9 : Boutons
        g.gridx=0; g.gridy=9; g.gridwidth=4;
        // Button row spanning all four columns: help, new, save and delete, then duplicate and
        // test, then import and export, then the status text.
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,6,2));
        btnPanel.setOpaque(false);
        styleBtn(newBtn, new Color(60,160,60));
        styleBtn(saveBtn, new Color(0,110,170));
        styleBtn(deleteBtn, new Color(190,45,45));

        statusLbl.setFont(statusLbl.getFont().deriveFont(10f));
        statusLbl.setForeground(Color.GRAY);
        // The new, save and delete buttons get their listeners in wireListeners; duplicate, test,
        // import and export are wired here.
        btnPanel.add(helpBtn);
        btnPanel.add(newBtn);
        btnPanel.add(saveBtn);
        btnPanel.add(deleteBtn);
        btnPanel.add(Box.createHorizontalStrut(6));
        styleBtn(dupBtn, new Color(100,100,0));
        dupBtn.addActionListener(e -> duplicateRule());
        btnPanel.add(dupBtn);
        styleBtn(testBtn, new Color(0,120,120));
        testBtn.addActionListener(e -> testRule());
        btnPanel.add(testBtn);
        btnPanel.add(Box.createHorizontalStrut(10));
        // Boutons import/export
        styleBtn(importBtn, new Color(80,80,140));
        styleBtn(exportBtn, new Color(80,80,140));
        importBtn.addActionListener(e -> importRules());
        exportBtn.addActionListener(e -> exportRules());
        btnPanel.add(importBtn); btnPanel.add(exportBtn);
        btnPanel.add(Box.createHorizontalStrut(10));
        btnPanel.add(statusLbl);
        form.add(btnPanel,g);

        // Editable combos fire an action when an entry is chosen or an edit is committed, while
        // the document listeners fire on every keystroke, so the summary follows the payload and
        // condition value as they are typed.
        triggerCombo.addActionListener(e -> updateSummary());
        actionCombo.addActionListener(e -> updateSummary());
        actionPayloadF.getDocument().addDocumentListener(new SimpleDocListener(this::updateSummary));
        condValueField.getDocument().addDocumentListener(new SimpleDocListener(this::updateSummary));

        return form;
    }

    /**
     * Connects the table selection and the new, save and delete buttons to the form logic.
     */
    private void wireListeners()
    {
        table.getSelectionModel().addListSelectionListener(e -> {
            // Ignores the intermediate events sent while a selection is still changing, so the
            // form is loaded once per selection.
            if (e.getValueIsAdjusting()) return;
            int row = table.getSelectedRow();
            // An empty selection, such as after clearForm or deleteRule, leaves the form as it is
            // instead of loading a rule.
            if (row < 0) return;
            loadRuleToForm(row);
        });

        newBtn.addActionListener(e -> clearForm());
        saveBtn.addActionListener(e -> saveRule());
        deleteBtn.addActionListener(e -> deleteRule());
    }

    /**
     * Splits the stored condition back into operator and value, the reverse of buildCondition. For
     * example "> 25" gives ">" and "25", "contains abc" gives "contient" and "abc", and "regex:^a"
     * gives "regex:" and "^a". If none of these prefixes match, the operator combo and value field
     * keep what they showed before.
     */
    private void loadRuleToForm(int row)
    {
        MqttRule r = engine.getRule(row);
        // Recorded first, so a later saveRule updates this rule instead of adding one.
        editingIndex = row;

        enabledCb.setSelected(r.isEnabled());
        triggerCombo.setSelectedItem(r.getTriggerTopic());
        actionCombo.setSelectedItem(r.getActionTopic());
        actionPayloadF.setText(r.getActionPayload());

        String cond = r.getCondition();
        // Null, empty and "*" all load as the match-anything operator with no value.
        if (cond == null || cond.equals("*") || cond.isEmpty())
        {
            condTypeCombo.setSelectedItem("*");
            condValueField.setText("");
        }
        else if (cond.startsWith("="))
        {
            condTypeCombo.setSelectedItem("=");
            condValueField.setText(cond.substring(1).trim());
        }
        else if (cond.startsWith(">"))
        {
            condTypeCombo.setSelectedItem(">");
            condValueField.setText(cond.substring(1).trim());
        }
        else if (cond.startsWith("<"))
        {
            condTypeCombo.setSelectedItem("<");
            condValueField.setText(cond.substring(1).trim());
        }
        else if (cond.startsWith("contient ") || cond.startsWith("contains "))
        {
            condTypeCombo.setSelectedItem("contient");
            // The text after the first space is the value, so both the "contient " and the
            // "contains " prefixes strip correctly.
            condValueField.setText(cond.substring(cond.indexOf(' ')+1));
        }
        else if (cond.startsWith("regex:"))
        {
            condTypeCombo.setSelectedItem("regex:");
            // Six characters is the length of "regex:"; the pattern is kept untrimmed.
            condValueField.setText(cond.substring(6));
        }
        // Set directly from the final operator, so the field's enabled state matches whichever
        // branch ran above.
        condValueField.setEnabled(!"*".equals(condTypeCombo.getSelectedItem()));
        cond2TopicCombo.setSelectedItem(r.getCondition2Topic());
        // getCondition2 must not return null here; an empty value means the rule has no second
        // condition.
        if (r.getCondition2().isEmpty())
        {
            cond2TypeCombo.setSelectedItem("");
            cond2ValueField.setText("");
        }
        else
        {
            String c2 = r.getCondition2();
            if (c2.startsWith("=") || c2.startsWith(">") || c2.startsWith("<"))
            {
                // The first character is the operator and the trimmed rest is the value, so "<10"
                // gives "<" and "10".
                cond2TypeCombo.setSelectedItem(c2.substring(0,1));
                cond2ValueField.setText(c2.substring(1).trim());
            }
            else if (c2.startsWith("contient "))
            {
                cond2TypeCombo.setSelectedItem("contient");
                // Nine characters is the length of "contient " with its space.
                cond2ValueField.setText(c2.substring(9));
            }
        }
        extraActionsF.setText(r.getExtraActions());
        // Numeric settings go back into the text fields as decimal text, and saveRule reads them
        // again with parseIntSafe.
        delayField.setText(String.valueOf(r.getDelaySec()));
        cooldownField.setText(String.valueOf(r.getCooldownSec()));
        triggerNField.setText(String.valueOf(r.getTriggerAfterN()));
        timeFromCombo.setSelectedItem(r.getTimeFrom());
        timeToCombo.setSelectedItem(r.getTimeTo());
        // Called once more after every field is set, because the listeners fired while the fields
        // were still only partly loaded.
        updateSummary();
    }

    /**
     * Resets every field to the defaults used for a new rule and sets editingIndex to -1, so the
     * next save adds a rule.
     */
    private void clearForm()
    {
        editingIndex = -1;
        // New rules start enabled.
        enabledCb.setSelected(true);
        triggerCombo.setSelectedItem("");
        condTypeCombo.setSelectedItem("*");
        condValueField.setText("");
        condValueField.setEnabled(false);
        actionCombo.setSelectedItem("");
        actionPayloadF.setText("");
        cond2TopicCombo.setSelectedItem("");
        cond2TypeCombo.setSelectedItem("");
        cond2ValueField.setText("");
        extraActionsF.setText("");
        delayField.setText("0");
        cooldownField.setText("0");
        triggerNField.setText("0");
        timeFromCombo.setSelectedItem("");
        timeToCombo.setSelectedItem("");
        // Clearing the selection fires the selection listener with row -1, which returns early, so
        // the cleared form is not reloaded.
        table.clearSelection();
        updateSummary();
        statusLbl.setText(I18n.t("rules.newRule"));
    }

    /**
     * Reads the form into a rule: in place when editingIndex points to an existing rule, otherwise
     * as a new rule appended to the engine.
     */
    private void saveRule()
    {
        String triggerTopic = getTriggerText();
        String actionTopic = actionCombo.getSelectedItem() != null
                ? actionCombo.getSelectedItem().toString().trim() : "";
        // Returns without a message when either topic is blank, so nothing is saved.
        if (triggerTopic.isEmpty() || actionTopic.isEmpty()) return;
        String condition = buildCondition();

        // An editingIndex of -1 or past the end of the list falls through to the add branch.
        if (editingIndex >= 0 && editingIndex < engine.size())
        {
            MqttRule r = engine.getRule(editingIndex);
            r.setEnabled(enabledCb.isSelected());
            r.setTriggerTopic(triggerTopic);
            r.setCondition(condition);
            r.setActionTopic(actionTopic);
            r.setActionPayload(actionPayloadF.getText());
            // Non-numeric text in these fields is saved as 0 by parseIntSafe.
            r.setDelaySec(parseIntSafe(delayField.getText()));
            r.setCooldownSec(parseIntSafe(cooldownField.getText()));
            r.setTriggerAfterN(parseIntSafe(triggerNField.getText()));
            // The empty time entry is saved as "", meaning no bound.
            r.setTimeFrom(timeFromCombo.getSelectedItem() != null ? timeFromCombo.getSelectedItem().toString() : "");
            r.setTimeTo(timeToCombo.getSelectedItem() != null ? timeToCombo.getSelectedItem().toString() : "");
            r.setCondition2Topic(cond2TopicCombo.getSelectedItem() != null ? cond2TopicCombo.getSelectedItem().toString().trim() : "");
            r.setCondition2(buildCondition2());
            r.setExtraActions(extraActionsF.getText().trim());
            statusLbl.setText(I18n.t("rules.saved"));
        }
        else
        {
            // The constructor takes only the four main values; every other setting is applied
            // through setters, in the same order as the update branch.
            MqttRule r = new MqttRule(triggerTopic, condition, actionTopic,
                                      actionPayloadF.getText());
            r.setEnabled(enabledCb.isSelected());
            r.setDelaySec(parseIntSafe(delayField.getText()));
            r.setCooldownSec(parseIntSafe(cooldownField.getText()));
            r.setTriggerAfterN(parseIntSafe(triggerNField.getText()));
            r.setTimeFrom(timeFromCombo.getSelectedItem() != null ? timeFromCombo.getSelectedItem().toString() : "");
            r.setTimeTo(timeToCombo.getSelectedItem() != null ? timeToCombo.getSelectedItem().toString() : "");
            r.setCondition2Topic(cond2TopicCombo.getSelectedItem() != null ? cond2TopicCombo.getSelectedItem().toString().trim() : "");
            r.setCondition2(buildCondition2());
            r.setExtraActions(extraActionsF.getText().trim());
            engine.addRule(r);
            statusLbl.setText(I18n.t("rules.added"));
        }
        // Both branches refresh, so new counts and values show straight away.
        refreshTable();
    }

    /**
     * Deletes the row selected in the table, which is not necessarily editingIndex, then resets
     * the form so that no stale index remains.
     */
    private void deleteRule()
    {
        int row = table.getSelectedRow();
        if (row < 0) return;
        engine.removeRule(row);
        clearForm();
        refreshTable();
        statusLbl.setText(I18n.t("rules.deleted"));
    }

    /**
     * For an editable combo the selected item holds the committed typed text; a null item gives
     * "", and the text is trimmed so blank input counts as empty.
     */
    private String getTriggerText()
    {
        Object sel = triggerCombo.getSelectedItem();
        return sel != null ? sel.toString().trim() : "";
    }

    /**
     * Joins operator and value without a space, except for "contient", which needs one: ">" with
     * "25" gives ">25", "contient" with "on" gives "contient on", and "regex:" with "^a" gives
     * "regex:^a". "*" ignores the value entirely.
     */
    private String buildCondition()
    {
        String type = (String) condTypeCombo.getSelectedItem();
        if ("*".equals(type)) return "*";
        String val = condValueField.getText().trim();
        if ("contient".equals(type)) return "contient " + val;
        return type + val;
    }

    /**
     * Builds a one-line, human-readable description of the rule from the current field values,
     * without saving anything.
     */
    private void updateSummary()
    {
        String trigger = getTriggerText();
        String cond = buildCondition();
        String action = actionCombo.getSelectedItem() != null
                ? actionCombo.getSelectedItem().toString().trim() : "";
        String payload = actionPayloadF.getText();

        // A single space instead of an empty string keeps the label's height when there is nothing
        // to summarize.
        if (trigger.isEmpty() && action.isEmpty())
        {
            summaryLbl.setText(" ");
            return;
        }

        // The "*" operator is shown as translated "any message" text, while every other condition
        // is shown in its stored form.
        String condTxt = "*".equals(cond)
                ? I18n.t("rules.anyMsg") : cond;

        summaryLbl.setText("\u2192 " + I18n.t("rules.when") + " \"" + trigger + "\" "
                + condTxt + " \u2192 " + I18n.t("rules.publish") + " \"" + payload
                + "\" " + I18n.t("rules.on") + " \"" + action + "\"");
    }

    /**
     * TreeSet.add returns false for a topic already present, so each combo gets a topic only once;
     * the combos keep arrival order, and only the dialog list is sorted.
     */
    public void addKnownTopic(String topic)
    {
        if (knownTopics.add(topic))
        {
            triggerCombo.addItem(topic);
            actionCombo.addItem(topic);
            cond2TopicCombo.addItem(topic);
        }
    }

    /**
     * A full data-change event makes the table re-query every row, its count, counters and state
     * icons from the engine.
     */
    public void refreshTable() { tableModel.fireTableDataChanged(); }

    /**
     * Re-applies every translated text: buttons, the checkbox, column headers, labels registered
     * through label(), the description, both border titles and the summary.
     */
    public void applyI18n()
    {
        newBtn.setText(I18n.t("rules.new"));
        saveBtn.setText(I18n.t("rules.save"));
        deleteBtn.setText(I18n.t("rules.delete"));
        dupBtn.setText(I18n.t("rules.duplicate"));
        testBtn.setText(I18n.t("rules.test"));
        helpBtn.setText("? " + I18n.t("rules.helpBtn"));
        enabledCb.setText(I18n.t("rules.enabled"));
        // A structure change reloads the column names but rebuilds the columns, so the widths set
        // in buildUI are applied again right after.
        tableModel.fireTableStructureChanged();
        table.getColumnModel().getColumn(0).setMaxWidth(50); table.getColumnModel().getColumn(0).setMinWidth(50);
        table.getColumnModel().getColumn(5).setMaxWidth(50); table.getColumnModel().getColumn(5).setMinWidth(40);
        table.getColumnModel().getColumn(6).setMaxWidth(55); table.getColumnModel().getColumn(6).setMinWidth(45);
        table.getColumnModel().getColumn(7).setMaxWidth(40); table.getColumnModel().getColumn(7).setMinWidth(30);
        importBtn.setText(I18n.t("rules.import"));
        exportBtn.setText(I18n.t("rules.export"));
        // Every label made with label() is registered in i18nLabels, so it is re-translated here
        // without a separate field.
        i18nLabels.forEach((l, key) -> l.setText(I18n.t(key)));
        lblDesc.setText("<html><font color='gray'>" + I18n.t("rules.pageDesc") + "</font></html>");
        editBorder.setTitle(I18n.t("rules.editZone"));
        logBorder.setTitle(I18n.t("rules.logTitle"));
        updateSummary();
        // Repainting the panel redraws the border titles, which are not components and would
        // otherwise keep their old text.
        repaint();
    }

    /**
     * Creates a translated label and records its key so that applyI18n can translate it again
     * later.
     */
    private JLabel label(String key)
    {
        JLabel l = new JLabel(I18n.t(key));
        i18nLabels.put(l, key);
        return l;
    }

    /**
     * Flat colored button style: white bold text on the given color, with no focus ring or border,
     * and a hand cursor.
     */
    private void styleBtn(JButton b, Color bg)
    {
        b.setBackground(bg);
        b.setForeground(Color.WHITE);
        b.setOpaque(true);
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setFont(b.getFont().deriveFont(Font.BOLD,11f));
        b.setMargin(new Insets(3,10,3,10));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    // ---- Modele table ----

    private static class RulesTableModel extends AbstractTableModel
    {
        /**
         * Reads the engine live on every call; row indexes are engine indexes, since the table has
         * no sorter.
         */
        private final RuleEngine engine;
        RulesTableModel(RuleEngine e) { this.engine = e; }
        @Override public int getRowCount() { return engine.size(); }
        /**
         * Eight columns, matching cases 0 to 7 in getColumnName and getValueAt.
         */
        @Override public int getColumnCount() { return 8; }

        @Override
        public String getColumnName(int col)
        {
            switch(col)
            {
                case 0: return I18n.t("rules.col.enabled");
                case 1: return I18n.t("rules.col.trigger");
                case 2: return I18n.t("rules.col.condition");
                case 3: return I18n.t("rules.col.actionTopic");
                case 4: return I18n.t("rules.col.actionPayload");
                case 5: return I18n.t("rules.col.exec");
                case 6: return I18n.t("rules.col.last");
                case 7: return I18n.t("rules.col.state");
                default: return "";
            }
        }

        /**
         * Reporting Boolean for column 0 makes JTable draw and edit that column as a checkbox.
         */
        @Override public Class<?> getColumnClass(int col) { return col==0 ? Boolean.class : String.class; }
        /**
         * Only the enabled flag can be edited in the table; every other change goes through the
         * form.
         */
        @Override public boolean isCellEditable(int row, int col) { return col==0; }

        @Override
        public Object getValueAt(int row, int col)
        {
            MqttRule r = engine.getRule(row);
            switch(col)
            {
                case 0: return r.isEnabled();
                case 1: return r.getTriggerTopic();
                case 2: return r.getCondition();
                case 3: return r.getActionTopic();
                case 4: return r.getActionPayload();
                case 5: return String.valueOf(r.getExecCount());
                // Shown as time since the last run, not as a timestamp, so the text only changes
                // when the table is refreshed.
                case 6: return formatElapsed(r.getLastExecTime());
                case 7: return getStateIcon(r);
                default: return "";
            }
        }

        /**
         * A zero time means the rule has never run and shows "-". Otherwise the elapsed seconds
         * are truncated into one unit: 45 s shows "45s", 125 s shows "2min" and 7300 s shows "2h".
         */
        private String formatElapsed(long lastExec)
        {
            if (lastExec == 0) return "-";
            long diff = (System.currentTimeMillis() - lastExec) / 1000;
            if (diff < 60) return diff + "s";
            if (diff < 3600) return (diff / 60) + "min";
            return (diff / 3600) + "h";
        }

        /**
         * Checked in priority order: disabled first, then cooling down, then outside the time
         * range; only a rule that passes all three shows the last symbol.
         */
        private String getStateIcon(MqttRule r)
        {
            if (!r.isEnabled()) return "\u23F8";   // pause
            if (r.isCoolingDown()) return "\u23F3"; // sablier
            if (!r.isInTimeRange()) return "\u23F0"; // reveil
            return "\u2713"; // check
        }

        @Override
        public void setValueAt(Object val, int row, int col)
        {
            if (col == 0)
            {
                // The checkbox editor supplies a Boolean, which is written straight to the rule in
                // the engine.
                engine.getRule(row).setEnabled((Boolean)val);
                // Only this row is redrawn, so its background color follows the new enabled state.
                fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * Builds a new rule from the selected one's configuration, setter by setter, and appends it to
     * the end of the list; execution counters are not copied.
     */
    private void duplicateRule()
    {
        int row = table.getSelectedRow();
        if (row < 0) return;
        MqttRule src = engine.getRule(row);
        MqttRule copy = new MqttRule(src.getTriggerTopic(), src.getCondition(),
                src.getActionTopic(), src.getActionPayload());
        copy.setEnabled(src.isEnabled());
        copy.setDelaySec(src.getDelaySec());
        copy.setCooldownSec(src.getCooldownSec());
        copy.setTriggerAfterN(src.getTriggerAfterN());
        copy.setTimeFrom(src.getTimeFrom());
        copy.setTimeTo(src.getTimeTo());
        copy.setCondition2Topic(src.getCondition2Topic());
        copy.setCondition2(src.getCondition2());
        copy.setExtraActions(src.getExtraActions());
        engine.addRule(copy);
        refreshTable();
        statusLbl.setText(I18n.t("rules.duplicated"));
    }

    /**
     * Checks the form's trigger and condition against a message typed by the user, without saving
     * anything or publishing.
     */
    private void testRule()
    {
        String trigger = getTriggerText();
        if (trigger.isEmpty()) return;
        String testMsg = JOptionPane.showInputDialog(this,
                I18n.t("rules.test.prompt"),
                I18n.t("rules.test.title"),
                JOptionPane.QUESTION_MESSAGE);
        // Cancel returns null and ends the test; an empty message is still tested.
        if (testMsg == null) return;

        String cond = buildCondition();
        // This rule has blank action fields and is used only for matches on the condition.
        MqttRule testRule = new MqttRule(trigger, cond, "", "");
        boolean matches = testRule.matches(testMsg);

        String action = actionCombo.getSelectedItem() != null ? actionCombo.getSelectedItem().toString() : "";
        String payload = actionPayloadF.getText(); // use current payload
        // A second rule carries the real action topic and payload so that the payload template can
        // be expanded.
        MqttRule full = new MqttRule(trigger, cond, action, payload);
        // The trigger text is passed as the message topic, so a "{topic}" token expands to the
        // trigger as typed.
        String finalPayload = full.buildActionPayload(testMsg, trigger);

        String msg;
        if (matches)
        {
            msg = "\u2713 " + I18n.t("rules.test.match") + "\n\n"
                + I18n.t("rules.test.wouldPublish") + "\n"
                + "  Topic   : " + action + "\n"
                + "  Payload : " + finalPayload;
        }
        else
        {
            msg = "\u2717 " + I18n.t("rules.test.noMatch");
        }
        JOptionPane.showMessageDialog(this, msg, I18n.t("rules.test.title"),
                matches ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }
    /**
     * Loads rules from a chosen JSON file through the engine. On an IOException the message is
     * shown and the method returns before the table is refreshed.
     */
    private void importRules()
    {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("JSON", "json"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try
        {
            engine.loadFromFile(fc.getSelectedFile());
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                    I18n.t("err.brokerTitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        refreshTable();
        // Reports the engine's rule count after loading, not a count of rules read from the file.
        statusLbl.setText(I18n.t("rules.imported") + " " + engine.size());
    }

    /**
     * Writes all rules to a chosen JSON file, with "gce_mqtt_rules.json" proposed as the default
     * name.
     */
    private void exportRules()
    {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File("gce_mqtt_rules.json"));
        fc.setFileFilter(new FileNameExtensionFilter("JSON", "json"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try
        {
            engine.saveToFile(fc.getSelectedFile());
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, I18n.t("err.export") + ex.getMessage(),
                    I18n.t("err.brokerTitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        statusLbl.setText(I18n.t("rules.exported") + " " + engine.size());
    }
	
    public void appendLog(String entry)
    {
		SwingUtilities.invokeLater(() ->
		{
			logArea.append(entry + "\n");
			// String.split drops trailing empty strings, so the final newline does not count as a
			// line.
			String[] lines = logArea.getText().split("\n");
			if (lines.length > MAX_LOG_LINES)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = lines.length - MAX_LOG_LINES; i < lines.length; i++)
					sb.append(lines[i]).append("\n");
				logArea.setText(sb.toString());
			}
			// Moving the caret to the end scrolls the log to the newest entry.
			logArea.setCaretPosition(logArea.getDocument().getLength());
		});
	}

    // ---- Drag & drop de lignes ----
    private int dragFromRow = -1;

    /**
     * Moves one table row to a new position by rebuilding the engine's list in the new order; the
     * source row travels through dragFromRow, not through the transferred data.
     */
    private class RowDragHandler extends TransferHandler
    {
        @Override
        public int getSourceActions(JComponent c) { return MOVE; }

        @Override
        protected Transferable createTransferable(JComponent c)
        {
            // Records the row where the drag starts; the string transferred is not read back by
            // importData.
            dragFromRow = table.getSelectedRow();
            return new StringSelection(String.valueOf(dragFromRow));
        }

        @Override
        public boolean canImport(TransferSupport support)
        {
            // Accepts drops only, not clipboard pastes, so a paste onto the table is refused.
            return support.isDrop();
        }

        @Override
        public boolean importData(TransferSupport support)
        {
            // A drop with no recorded drag row is refused.
            if (!canImport(support) || dragFromRow < 0) return false;
            JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
            int dropRow = dl.getRow();
            // Dropping at a row's own position or directly below it would leave the order
            // unchanged; for example, row 2 dropped at insert position 2 or 3 stays where it was.
            if (dropRow == dragFromRow || dropRow == dragFromRow + 1) return false;

            // Reconstruire la liste dans le nouvel ordre
            List<MqttRule> rules = new ArrayList<>(engine.getRules());
            MqttRule moved = rules.remove(dragFromRow);
            // Removing the rule first shifts every later index down by one. With five rules,
            // dragging row 1 to insert position 4 inserts at 3, so the rule ends up just before
            // the rule that was at row 4.
            int insertAt = dropRow > dragFromRow ? dropRow - 1 : dropRow;
            rules.add(insertAt, moved);

            // Vider et recharger le moteur
            while (engine.size() > 0) engine.removeRule(0);
            for (MqttRule r : rules) engine.addRule(r);

            refreshTable();
            // Selecting the moved row keeps it highlighted and, through the selection listener,
            // loads it into the form with its new index.
            table.setRowSelectionInterval(insertAt, insertAt);
            dragFromRow = -1;
            return true;
        }
    }
	
    // ---- Aide rapide ----
    private void showHelp()
    {
        // The help text is HTML assembled from translated strings; the 420 px body width makes the
        // dialog wrap the text instead of growing sideways.
        JOptionPane.showMessageDialog(this,
            "<html><body style='width:420px;'>" +
            "<h3>" + I18n.t("rules.help.title") + "</h3>" +
            "<b>" + I18n.t("rules.help.condTitle") + "</b>" +
            "<table border='0' cellpadding='3'>" +
            "<tr><td><b>*</b></td><td>" + I18n.t("rules.help.condAll") + "</td></tr>" +
            "<tr><td><b>= val</b></td><td>" + I18n.t("rules.help.condEq") + "</td></tr>" +
            "<tr><td><b>&gt; n</b></td><td>" + I18n.t("rules.help.condGt") + "</td></tr>" +
            "<tr><td><b>&lt; n</b></td><td>" + I18n.t("rules.help.condLt") + "</td></tr>" +
            "<tr><td><b>contient txt</b></td><td>" + I18n.t("rules.help.condContains") + "</td></tr>" +
            "<tr><td><b>regex:pat</b></td><td>" + I18n.t("rules.help.condRegex") + "</td></tr>" +
            "</table>" +
            "<br><b>" + I18n.t("rules.help.varTitle") + "</b>" +
            "<table border='0' cellpadding='3'>" +
            "<tr><td><b>{payload}</b></td><td>" + I18n.t("rules.help.varPayload") + "</td></tr>" +
            "<tr><td><b>{topic}</b></td><td>" + I18n.t("rules.help.varTopic") + "</td></tr>" +
            "<tr><td><b>{timestamp}</b></td><td>" + I18n.t("rules.help.varTimestamp") + "</td></tr>" +
            "<tr><td><b>{value}</b></td><td>" + I18n.t("rules.help.varValue") + "</td></tr>" +
            "</table>" +
            "<br><b>" + I18n.t("rules.help.advTitle") + "</b><br>" +
            I18n.t("rules.help.advDelay") + "<br>" +
            I18n.t("rules.help.advCooldown") + "<br>" +
            I18n.t("rules.help.advTriggerN") + "<br>" +
            I18n.t("rules.help.advTimeRange") + "<br>" +
            "<br><b>" + I18n.t("rules.help.refTitle") + "</b><br>" +
            I18n.t("rules.help.refDesc") +
            "</body></html>",
            I18n.t("rules.help.title"),
            JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Empty or null operator gives "", meaning no second condition; otherwise the operator and
     * value are joined as in buildCondition, for example "=" with "on" gives "=on".
     */
    private String buildCondition2()
    {
        String type = (String) cond2TypeCombo.getSelectedItem();
        if (type == null || type.isEmpty()) return "";
        String val = cond2ValueField.getText().trim();
        if ("contient".equals(type)) return "contient " + val;
        return type + val;
    }

    /**
     * Trims before parsing, so " 5 " gives 5; empty or non-numeric text gives 0, and negative
     * numbers are kept.
     */
    private int parseIntSafe(String s)
    {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Forwards insert, remove and attribute-change events alike to one Runnable, so any edit to
     * the text re-runs the action.
     */
    private static class SimpleDocListener implements DocumentListener
    {
        private final Runnable action;
        SimpleDocListener(Runnable action) { this.action = action; }
        public void insertUpdate(DocumentEvent e) { action.run(); }
        public void removeUpdate(DocumentEvent e) { action.run(); }
        public void changedUpdate(DocumentEvent e) { action.run(); }
    }
}
