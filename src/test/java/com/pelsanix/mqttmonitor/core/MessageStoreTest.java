/*
 * Unit tests for MessageStore. They cover capacity trimming with per-root-topic statistics, a
 * save/load round trip in which payloads keep tabs and newlines, and the daily history file
 * written while historizing is on.
 */
package com.pelsanix.mqttmonitor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelsanix.mqttmonitor.model.MqttMessageEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageStoreTest {

    @TempDir
    Path dir;

    private static MqttMessageEntry entry(String topic, String payload) {
        // A fixed timestamp, QoS 1 and retain false keep saved and historized lines predictable.
        return new MqttMessageEntry("12:00:00.000", topic, 1, payload, false);
    }

    @Test
    void trimsToMaxMessagesAndKeepsRootTopicStats() {
        // With capacity 2, the third add evicts the oldest entry (sensors/temp), but the total
        // still counts 3. Stats are keyed by the first topic segment, so sensors counts 2, and
        // lastPayloadSize 2 comes from "22". Stats outlive eviction.
        MessageStore store = new MessageStore(2);
        store.add(entry("sensors/temp", "1"));
        store.add(entry("sensors/hum", "22"));
        store.add(entry("door", "open"));

        assertEquals(2, store.size());
        assertEquals(3, store.getTotalReceived());
        assertEquals("sensors/hum", store.snapshot().get(0).getTopic());
        MessageStore.TopicStats sensors = store.getTopicStats().get("sensors");
        assertEquals(2, sensors.count);
        assertEquals(2, sensors.lastPayloadSize);
        assertEquals(1, store.getTopicStats().get("door").count);
    }

    @Test
    void savedFileReadsBackWithTabsAndNewlinesInPayloads() throws Exception {
        MessageStore store = new MessageStore();
        // A tab and a newline inside the payload would split a plain tab-separated line; the test
        // requires them back unchanged after reloading.
        store.add(new MqttMessageEntry("12:00:01.000", "a/b", 2, "x\ty\nz", true));
        store.add(entry("c", "plain"));
        File file = dir.resolve("export.tsv").toFile();
        store.saveToFile(file);

        MessageStore loaded = new MessageStore();
        loaded.loadFromFile(file);
        List<MqttMessageEntry> back = loaded.snapshot();
        assertEquals(2, back.size());
        MqttMessageEntry first = back.get(0);
        assertEquals("12:00:01.000|a/b|2|true|x\ty\nz", first.getTimestamp() + "|" + first.getTopic()
                + "|" + first.getQos() + "|" + first.isRetained() + "|" + first.getPayload());
        assertEquals("plain", back.get(1).getPayload());
    }

    @Test
    void historizeWritesTodaysFile() throws Exception {
        MessageStore store = new MessageStore();
        File history = dir.resolve("history").toFile();
        store.setHistorize(true, history);
        store.add(entry("sensors/temp", "21.5"));
        // Historizing is switched off again before the file is read.
        store.setHistorize(false, history);

        // The history file name embeds the current ISO local date; each line holds timestamp,
        // topic, QoS, retain flag and payload, separated by tabs.
        Path file = history.toPath().resolve("gce_mqtt_" + LocalDate.now() + ".tsv");
        assertEquals(List.of("12:00:00.000\tsensors/temp\t1\tfalse\t21.5"), Files.readAllLines(file));
    }
}
