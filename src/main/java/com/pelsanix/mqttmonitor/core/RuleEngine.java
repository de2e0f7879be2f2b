/*
 * Runs user rules against each incoming MQTT message and publishes their actions through the
 * broker. onMessage first records the message value. It then walks the rule list, and a rule fires
 * when it is enabled, its trigger filter matches the topic, its payload and second condition hold,
 * it is within its time range, it is not cooling down, and it has matched N times in a row. Firing
 * publishes the main action and any extra "topic=payload" actions. This happens either right away
 * on the calling thread or after a delay on one daemon scheduler thread, and an optional listener
 * is told of each publish. Rules are saved to and loaded from a UTF-8 JSON file with Gson.
 */
package com.pelsanix.mqttmonitor.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pelsanix.mqttmonitor.model.MqttRule;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Moteur de scénarios : applique les règles aux messages reçus
 * et publie leurs actions via le broker.
 */
public class RuleEngine {

    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("HH:mm:ss");

    private final BrokerService broker;
    // Lue sur le thread du broker pendant que le panneau l'édite
    private final List<MqttRule> rules = new CopyOnWriteArrayList<>();
    // Messages consécutifs qui correspondent, par règle (option "Après N msg")
    private final Map<MqttRule, Integer> matchCounts =
            new ConcurrentHashMap<>();
    /**
     * One daemon thread, so delayed actions run one after another and never keep the JVM alive at
     * exit.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "rules-delay");
                t.setDaemon(true);
                return t;
            });
    /**
     * Volatile because the UI sets it while the broker or scheduler thread reads it.
     */
    private volatile Consumer<String> logListener;

    public RuleEngine(BrokerService broker) {
        this.broker = broker;
    }

    public void setLogListener(Consumer<String> listener) {
        this.logListener = listener;
    }

    // ── Liste des règles ──────────────────────────────────────

    public void addRule(MqttRule rule) { rules.add(rule); }
    /**
     * Drops the removed rule's counter too, so a stale streak is not kept; a bad index throws
     * IndexOutOfBoundsException.
     */
    public void removeRule(int index) { matchCounts.remove(rules.remove(index)); }
    public MqttRule getRule(int index) { return rules.get(index); }
    /**
     * Returns the live list, not a copy; loops over it iterate a snapshot, so edits during
     * onMessage take effect on the next message.
     */
    public List<MqttRule> getRules() { return rules; }
    public int size() { return rules.size(); }

    // ── Exécution ─────────────────────────────────────────────

    public void onMessage(String topic, String payload) {
        // Recorded for every message, before any rule is checked and even when no rule matches.
        MqttRule.recordValue(topic, payload);

        for (MqttRule rule : rules) {
            if (!rule.isEnabled()
                    || !topicMatches(rule.getTriggerTopic(), topic)) continue;

            // A payload or second-condition miss breaks the consecutive streak, so counting
            // restarts from zero.
            if (!rule.matches(payload) || !rule.matchesCondition2()) {
                matchCounts.remove(rule);
                continue;
            }
            // Out of time range or cooling down skips the rule without touching its streak.
            if (!rule.isInTimeRange() || rule.isCoolingDown()) continue;

            // For example, with triggerAfterN 3 the counts 1 and 2 skip, 3 fires and resets the
            // counter; N of 0 or 1 fires on the first match.
            int count = matchCounts.merge(rule, 1, Integer::sum);
            if (count < rule.getTriggerAfterN()) continue;
            matchCounts.remove(rule);

            // Marked when the decision is taken, not when a delayed action actually runs.
            rule.markExecuted();
            Runnable action = () -> execute(rule, topic, payload);
            if (rule.getDelaySec() > 0) {
                scheduler.schedule(action, rule.getDelaySec(), TimeUnit.SECONDS);
            } else {
                // No delay: runs on the thread that called onMessage.
                action.run();
            }
        }
    }

    private void execute(MqttRule rule, String topic, String payload) {
        publish(topic, rule.getActionTopic(),
                rule.buildActionPayload(payload, topic));

        // Actions supplémentaires : topic=payload;topic=payload
        for (String action : rule.getExtraActions().split(";")) {
            // For example, "a/b=on;c=1" publishes "on" to a/b and "1" to c; an empty entry or one
            // starting with '=' has no topic and is skipped, and only the topic is trimmed.
            int eq = action.indexOf('=');
            if (eq <= 0) continue;
            publish(topic, action.substring(0, eq).trim(),
                    MqttRule.fill(action.substring(eq + 1), payload, topic));
        }
    }

    private void publish(String trigger, String actionTopic, String payload) {
        // Actions always go out with QoS 0 and not retained.
        broker.publish(actionTopic, payload, 0, false);

        // Local copy so a listener cleared between the check and the call cannot cause a
        // NullPointerException.
        Consumer<String> listener = logListener;
        if (listener != null) {
            listener.accept(
                    "[" + LocalTime.now().format(FORMATTER) + "] " +
                            trigger + " → " + actionTopic + " : " + payload
            );
        }
    }

    /** Filtre MQTT : + remplace un niveau, # tous les niveaux suivants. */
    static boolean topicMatches(String filter, String topic) {
        // The -1 limit keeps trailing empty levels, so "a/" has two levels and does not match "a".
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            // A "#" ends the match, so "home/#" matches "home/a/b" and also "home", since it is
            // checked before the topic length.
            if (f[i].equals("#")) return true;
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) {
                return false;
            }
        }
        // Without "#" both must have the same number of levels: "a/+" matches "a/b" but not
        // "a/b/c".
        return f.length == t.length;
    }

    // ── Fichier JSON ──────────────────────────────────────────

    public void saveToFile(File file) throws IOException {
        // Pretty printing and no HTML escaping keep characters such as < > = readable in the saved
        // file.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(rules, w);
        } catch (JsonIOException e) {
            // Gson enveloppe l'erreur d'écriture (disque plein...)
            throw new IOException(e.getMessage(), e);
        }
    }

    public void loadFromFile(File file) throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            List<MqttRule> loaded = new Gson().fromJson(
                    r, new TypeToken<List<MqttRule>>() {}.getType());
            // An empty file makes Gson return null; the current rules are then kept.
            if (loaded == null) return;
            rules.clear();
            // Counters are keyed by the old rule objects, so they are cleared with the list.
            matchCounts.clear();
            rules.addAll(loaded);
            System.out.println(loaded.size() + " règle(s) chargée(s) depuis " + file);
        } catch (JsonParseException e) {
            // Malformed JSON is rethrown as IOException so callers handle a single exception type.
            throw new IOException(e.getMessage(), e);
        }
    }
}
