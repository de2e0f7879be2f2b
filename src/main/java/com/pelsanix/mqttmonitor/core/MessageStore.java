/*
 * Keeps the most recent MQTT messages in a bounded in-memory deque and tracks a received total, a
 * messages-per-second rate and per-topic-prefix counters, all updated on each add. When history is
 * on, added messages also collect in a pending list. That list is appended to a daily TSV file
 * when 500 messages are waiting, or every 10 seconds from a daemon thread. The same tab-separated
 * line format is used to save the whole deque and to load it back.
 */
package com.pelsanix.mqttmonitor.core;

import com.pelsanix.mqttmonitor.model.MqttMessageEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Store thread-safe pour les messages MQTT.
 * Chaque message utilise son timestamp original.
 */
public class MessageStore {

    /**
     * Capacity of the deque, 10 000 with the no-argument constructor. Once it is exceeded, the
     * oldest entries are dropped from the front.
     */
    private final int maxMessages;
    private final ConcurrentLinkedDeque<MqttMessageEntry> queue =
            new ConcurrentLinkedDeque<>();

    private final AtomicLong totalReceived = new AtomicLong();
    /**
     * Messages counted since lastSecondTimestamp. Reset each time the rate is recomputed.
     */
    private final AtomicLong lastSecondCount = new AtomicLong();
    private volatile long lastSecondTimestamp =
            System.currentTimeMillis();
    private volatile double msgPerSecond = 0;

    // Historisation quotidienne
    private volatile boolean historize = false;
    private File historyDir;
    private final List<MqttMessageEntry> pendingFlush =
            Collections.synchronizedList(new ArrayList<>());
    private static final int FLUSH_THRESHOLD = 500;
    private ScheduledExecutorService flushScheduler;

    // Statistiques par topic
    private final Map<String, TopicStats> topicStats =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Statistiques par topic.
     */
    public static class TopicStats {
        public long count;
        public String lastTimestamp = "";
        public int lastPayloadSize;
    }

    public MessageStore() { this(10_000); }

    public MessageStore(int maxMessages) {
        this.maxMessages = maxMessages;
    }

    /**
     * Ajoute un message en conservant son timestamp d'origine.
     * @param entry le message à ajouter
     */
    public void add(MqttMessageEntry entry) {
        // A null entry is ignored and not counted.
        if (entry == null) return;

        queue.addLast(entry);
        totalReceived.incrementAndGet();
        lastSecondCount.incrementAndGet();
        trimIfNecessary();
        updateMsgPerSecond();
        updateTopicStats(entry);

        // Historisation différée (écriture par lots)
        if (historize && historyDir != null) {
            // Reaching 500 pending entries flushes on the caller's thread instead of waiting for
            // the 10-second timer.
            pendingFlush.add(entry);
            if (pendingFlush.size() >= FLUSH_THRESHOLD) {
                flushHistory();
            }
        }
    }

    /**
     * The rate is recomputed only from add, and only when at least one second has passed since the
     * last recomputation. For example, 250 messages over 1250 ms give 250 × 1000 / 1250 = 200 per
     * second. With no new messages, the last rate stays unchanged.
     */
    private void updateMsgPerSecond() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastSecondTimestamp;
        if (elapsed >= 1000) {
            msgPerSecond =
                    (lastSecondCount.getAndSet(0) * 1000.0) / elapsed;
            lastSecondTimestamp = now;
        }
    }

    /**
     * Stats are keyed by the part of the topic before the first slash. sensors/room1/temp counts
     * under sensors, a topic without a slash counts under itself, and /a counts under the empty
     * string. lastPayloadSize is the payload's character count, or 0 for a null payload.
     */
    private void updateTopicStats(MqttMessageEntry entry) {
        String topic = entry.getTopic();
        String prefix =
                topic.contains("/")
                        ? topic.substring(0, topic.indexOf('/'))
                        : topic;

        TopicStats stats =
                topicStats.computeIfAbsent(
                        prefix,
                        k -> new TopicStats()
                );

        stats.count++;
        stats.lastTimestamp = entry.getTimestamp();
        stats.lastPayloadSize =
                entry.getPayload() != null
                        ? entry.getPayload().length()
                        : 0;
    }

    private void trimIfNecessary() {
        while (queue.size() > maxMessages) {
            queue.pollFirst();
        }
    }

    // ── Historisation quotidienne ─────────────────────────────

    public void setHistorize(boolean enabled, File dir) {
        this.historize = enabled;
        this.historyDir = dir;
        if (enabled) {
            if (dir != null && !dir.exists()) dir.mkdirs();
            startFlushScheduler();
        } else {
            stopFlushScheduler();
            flushHistory();
        }
    }

    public boolean isHistorize() { return historize; }

    private void startFlushScheduler() {
        if (flushScheduler != null) return;
        flushScheduler =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "history-flush");
                    t.setDaemon(true);
                    return t;
                });
        // The first flush comes after 10 seconds, then one every 10 seconds. The thread is a
        // daemon, so it does not keep the JVM alive.
        flushScheduler.scheduleAtFixedRate(
                this::flushHistory, 10, 10, TimeUnit.SECONDS);
    }

    private void stopFlushScheduler() {
        if (flushScheduler != null) {
            flushScheduler.shutdown();
            flushScheduler = null;
        }
    }

    /**
     * Synchronized so the timer thread and a threshold flush from add never append to the file at
     * the same time.
     */
    public synchronized void flushHistory() {
        if (pendingFlush.isEmpty() || historyDir == null) return;

        List<MqttMessageEntry> batch;
        // Copy and clear happen under the list's own lock, the one its add uses, so no entry
        // arriving between the two steps is lost.
        synchronized (pendingFlush) {
            batch = new ArrayList<>(pendingFlush);
            pendingFlush.clear();
        }

        // The file name uses the date when the batch is written, not the messages' timestamps, so
        // a batch flushed just after midnight lands in the new day's file.
        String date =
                new SimpleDateFormat("yyyy-MM-dd")
                        .format(new Date());
        File file =
                new File(historyDir,
                        "gce_mqtt_" + date + ".tsv");

        // Opened in append mode, so one day's batches accumulate in one file. A write error is
        // only logged, and the batch is not put back.
        try (PrintWriter pw =
                     new PrintWriter(
                             new OutputStreamWriter(
                                     new FileOutputStream(file, true),
                                     "UTF-8"))) {
            for (MqttMessageEntry e : batch) {
                // Newlines and tabs in the payload are written as backslash-n and backslash-t,
                // which keeps each message on one line with exactly five tab-separated fields.
                // loadFromFile reverses this.
                String payload =
                        e.getPayload() != null
                                ? e.getPayload()
                                .replace("\n", "\\n")
                                .replace("\t", "\\t")
                                : "";
                pw.println(
                        e.getTimestamp() + "\t" +
                                e.getTopic() + "\t" +
                                e.getQos() + "\t" +
                                e.isRetained() + "\t" +
                                payload
                );
            }
            pw.flush();
        } catch (Exception ex) {
            System.err.println(
                    "Erreur flush historique : " +
                            ex.getMessage());
        }
    }

    /**
     * Returns a separate list copied from the deque, so callers can iterate it while add keeps
     * changing the deque.
     */
    public List<MqttMessageEntry> snapshot() {
        return new ArrayList<>(queue);
    }

    public int size() { return queue.size(); }
    public long getTotalReceived() { return totalReceived.get(); }
    public double getMsgPerSecond() { return msgPerSecond; }
    public int getMaxMessages() { return maxMessages; }

    public Map<String, TopicStats> getTopicStats() {
        return Collections.unmodifiableMap(topicStats);
    }

    /**
     * totalReceived and the rate counters are kept, so the total still includes cleared messages.
     */
    public void clear() {
        queue.clear();
        topicStats.clear();
    }

    /**
     * Overwrites the file with the current deque, in the same line format as the history files.
     */
    public void saveToFile(File file) throws IOException {
        try (PrintWriter pw =
                     new PrintWriter(
                             new OutputStreamWriter(
                                     new FileOutputStream(file),
                                     "UTF-8"))) {
            for (MqttMessageEntry e : queue) {
                String payload =
                        e.getPayload() != null
                                ? e.getPayload()
                                .replace("\n", "\\n")
                                .replace("\t", "\\t")
                                : "";
                pw.println(
                        e.getTimestamp() + "\t" +
                                e.getTopic() + "\t" +
                                e.getQos() + "\t" +
                                e.isRetained() + "\t" +
                                payload
                );
            }
        }
    }

    /**
     * A missing file loads nothing. Loaded entries are appended after those already held and
     * trimmed once at the end, so only the newest maxMessages remain. They raise totalReceived and
     * the topic stats but not the rate.
     */
    public void loadFromFile(File file) throws IOException {
        if (!file.exists()) return;
        try (BufferedReader br =
                     new BufferedReader(
                             new InputStreamReader(
                                     new FileInputStream(file),
                                     "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // A limit of 5 keeps everything after the fourth tab as the payload. Lines with
                // fewer fields are skipped, while a non-numeric QoS field throws
                // NumberFormatException and ends the load.
                String[] parts = line.split("\t", 5);
                if (parts.length < 5) continue;

                String timestamp = parts[0];
                String topic     = parts[1];
                int    qos       = Integer.parseInt(parts[2]);
                boolean retained = Boolean.parseBoolean(parts[3]);
                String payload   =
                        parts[4]
                                .replace("\\n", "\n")
                                .replace("\\t", "\t");

                MqttMessageEntry entry =
                        new MqttMessageEntry(
                                timestamp,
                                topic,
                                qos,
                                payload,
                                retained
                        );
                queue.addLast(entry);
                totalReceived.incrementAndGet();
                updateTopicStats(entry);
            }
        }
        trimIfNecessary();
    }
}
