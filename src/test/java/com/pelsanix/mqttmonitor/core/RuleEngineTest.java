/*
 * Tests for RuleEngine and MqttRule. One test runs a live broker, where a matching device message
 * makes the engine publish its action back through the broker. The others use an unstarted broker
 * and cover condition syntax, action variables, MQTT trigger filters, a second AND condition,
 * every-Nth firing, cooldown, time ranges, delayed and extra actions, and JSON save/load. Outside
 * the live test, publications are observed through the log listener, whose lines carry a bracketed
 * time prefix followed by "trigger → topic : payload".
 */
package com.pelsanix.mqttmonitor.core;

import static com.pelsanix.mqttmonitor.Device.await;
import static com.pelsanix.mqttmonitor.Device.connect;
import static com.pelsanix.mqttmonitor.Device.freePort;
import static com.pelsanix.mqttmonitor.Device.publish;
import static com.pelsanix.mqttmonitor.Device.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.pelsanix.mqttmonitor.model.MqttRule;
import com.pelsanix.mqttmonitor.mqtt.TrafficInterceptHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleEngineTest {

    private final RuleEngine engine = new RuleEngine(new BrokerService());
    /**
     * The log is thread-safe because delayed actions append to it from another thread while the
     * test reads it.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    RuleEngineTest() {
        engine.setLogListener(log::add);
    }

    private MqttRule rule(String trigger, String condition) {
        // The action topic "out" with payload "{payload}" echoes the incoming payload, so every
        // firing logs "trigger → out : payload".
        MqttRule rule = new MqttRule(trigger, condition, "out", "{payload}");
        engine.addRule(rule);
        return rule;
    }

    /** Les publications journalisées, sans l'heure : "trigger → topic : payload". */
    private List<String> published() {
        // Each line is cut after the first ']' and the character that follows it, leaving only the
        // trigger, target and payload part.
        return log.stream().map(l -> l.substring(l.indexOf(']') + 2)).collect(Collectors.toList());
    }

    @Test
    void matchingMessagePublishesItsActionThroughTheBroker() throws Exception {
        BrokerService broker = new BrokerService();
        int port = freePort();
        broker.setMqttPort(port);
        broker.setWebsocketPort(freePort());
        RuleEngine live = new RuleEngine(broker);
        live.setLogListener(log::add);
        // The condition "contient t" is a substring test. For the JSON payload {"t":21.5}, {value}
        // resolves to 21.5, as asserted below.
        live.addRule(new MqttRule("sensors/+/temp", "contient t", "alerts/temp", "{topic} {value}"));
        // The handler forwards every intercepted message to the engine, so the engine's own
        // alerts/temp publication also comes back; it does not match sensors/+/temp, which keeps
        // the log at one line.
        broker.start(new TrafficInterceptHandler(e -> live.onMessage(e.getTopic(), e.getPayload())));
        try {
            MqttClient device = connect("tcp://127.0.0.1:" + port, null);
            BlockingQueue<String> received = subscribe(device, "alerts/#");
            publish(device, "sensors/kitchen/temp", "{\"t\":21.5}", 0, false);
            assertEquals("alerts/temp=sensors/kitchen/temp 21.5", received.poll(10, TimeUnit.SECONDS));
            await(() -> log.size() == 1);
            assertEquals(List.of("sensors/kitchen/temp → alerts/temp : sensors/kitchen/temp 21.5"), published());
            assertEquals(1, live.getRule(0).getExecCount());
            device.disconnect();
        } finally {
            broker.stop();
        }
    }

    @Test
    void conditionsTestThePayload() {
        // recordValue stores the last value of a topic, which {topic:ref/threshold} substitutes
        // into conditions; it is static, so the value is shared across tests.
        MqttRule.recordValue("ref/threshold", "20");
        // Each row is condition, payload, expected result. "*" and empty match anything. "="
        // ignores surrounding spaces. Numeric comparisons fail on non-numbers. "contient" and
        // "contains" both test for a substring. A regex must match the whole payload, and an
        // invalid one yields false. "{topic:ref/threshold}" becomes 20, so 25 passes and 15 fails.
        String[][] cases = {
                {"*", "x", "true"}, {"", "x", "true"},
                {"=on", " on ", "true"}, {"=on", "off", "false"},
                {">10", "10.5", "true"}, {">10", "9", "false"}, {">10", "abc", "false"},
                {"<5", "4", "true"}, {"<5", "6", "false"},
                {"contient err", "an error", "true"}, {"contains err", "ok", "false"},
                {"regex:\\d+", "123", "true"}, {"regex:\\d+", "12a", "false"}, {"regex:(", "(", "false"},
                {"> {topic:ref/threshold}", "25", "true"}, {"> {topic:ref/threshold}", "15", "false"},
        };
        for (String[] c : cases) {
            assertEquals(Boolean.parseBoolean(c[2]), new MqttRule("t", c[0], "", "").matches(c[1]),
                    c[0] + " sur " + c[1]);
        }
    }

    @Test
    void actionPayloadFillsItsVariables() {
        MqttRule.recordValue("ref/room", "salon");
        MqttRule rule = new MqttRule("t", "*", "out", "{payload}|{topic}|{value}|{topic:ref/room}|{timestamp}");
        // From "temp -3.5 C", {value} extracts -3.5 with its sign. {timestamp} is the current
        // time, so only its HH:mm:ss shape is checked.
        String[] parts = rule.buildActionPayload("temp -3.5 C", "a/b").split("\\|");
        assertEquals(List.of("temp -3.5 C", "a/b", "-3.5", "salon"), List.of(parts).subList(0, 4));
        assertTrue(parts[4].matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    void triggerTopicIsAnMqttFilterAndDisabledRulesStayQuiet() {
        rule("a/+/c", "*");
        rule("home/#", "*");
        rule("x", "*").setEnabled(false);
        // "+" matches exactly one level, so a/b/c fires but a/b/d and a/b/c/d do not. home/# also
        // matches "home" itself. The disabled rule on x logs nothing.
        for (String topic : new String[]{"a/b/c", "a/b/d", "a/b/c/d", "home", "home/l/1", "x"}) {
            engine.onMessage(topic, "p");
        }
        assertEquals(List.of("a/b/c → out : p", "home → out : p", "home/l/1 → out : p"), published());
    }

    @Test
    void andConditionTestsTheLastValueOfItsTopic() {
        MqttRule rule = rule("motion", "*");
        rule.setCondition2Topic("and/door");
        rule.setCondition2("=open");
        // The AND part reads the last value seen on and/door. It has no value at "1", "closed" at
        // "2", and "open" at "3", so only the third motion fires. The and/door messages do not
        // fire anything, because the trigger is motion.
        engine.onMessage("motion", "1");
        engine.onMessage("and/door", "closed");
        engine.onMessage("motion", "2");
        engine.onMessage("and/door", "open");
        engine.onMessage("motion", "3");
        assertEquals(List.of("motion → out : 3"), published());
    }

    @Test
    void afterNCountsConsecutiveMatches() {
        rule("n", ">0").setTriggerAfterN(3);
        // The counter counts consecutive matches and restarts on a miss and after firing. 1 and 2
        // count to 2, then 0 resets; 3, 4, 5 fire at 5; 6, 7, 8 fire at 8.
        for (String p : new String[]{"1", "2", "0", "3", "4", "5", "6", "7", "8"}) {
            engine.onMessage("n", p);
        }
        assertEquals(List.of("n → out : 5", "n → out : 8"), published());
    }

    @Test
    void cooldownBlocksRefiring() {
        MqttRule rule = rule("c", "*");
        rule.setCooldownSec(60);
        // With a 60 s cooldown, the second message arrives inside the window and is dropped.
        engine.onMessage("c", "1");
        engine.onMessage("c", "2");
        assertEquals(List.of("c → out : 1"), published());
        assertTrue(rule.isCoolingDown());
    }

    @Test
    void timeRangeLimitsWhenTheRuleRuns() {
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        String before = now.minusHours(1).format(hhmm);
        String after = now.plusHours(1).format(hhmm);
        MqttRule rule = rule("h", "*");
        // The bounds lie one hour either side of now. An empty bound means no limit. A "to"
        // earlier than "from" wraps past midnight: before→now-2h covers now, while after→before
        // excludes it. The loop leaves the rule on after→before, so the final message logs
        // nothing.
        String[][] cases = {
                {"", "", "true"}, {before, "", "true"}, {before, after, "true"},
                {after, now.plusHours(2).format(hhmm), "false"},
                // plages qui passent minuit dans un sens ou dans l'autre
                {before, now.minusHours(2).format(hhmm), "true"}, {after, before, "false"},
        };
        for (String[] c : cases) {
            rule.setTimeFrom(c[0]);
            rule.setTimeTo(c[1]);
            assertEquals(Boolean.parseBoolean(c[2]), rule.isInTimeRange(), c[0] + " → " + c[1]);
        }
        engine.onMessage("h", "1");
        assertEquals(List.of(), published());
    }

    @Test
    void delayAndExtraActionsPublishLater() throws Exception {
        MqttRule rule = rule("d", "*");
        rule.setDelaySec(1);
        rule.setExtraActions("b/1=x{value}; b/2=y");
        engine.onMessage("d", "v7");
        // The execution count rises at once, even though the publication waits one second.
        assertEquals(1, rule.getExecCount());
        assertEquals(List.of(), published());
        await(() -> log.size() == 3);
        // Extra actions are topic=payload pairs separated by ';' and use the same variables;
        // {value} of "v7" is 7, giving "x7". All three are published after the delay.
        assertEquals(List.of("d → out : v7", "d → b/1 : x7", "d → b/2 : y"), published());
    }

    @Test
    void rulesRoundTripThroughJsonAndABadFileChangesNothing(@TempDir Path dir) throws Exception {
        MqttRule rule = rule("s/#", "> {topic:ref}");
        rule.setEnabled(false);
        rule.setDelaySec(2);
        rule.setCooldownSec(3);
        rule.setTriggerAfterN(4);
        rule.setTimeFrom("22:00");
        rule.setTimeTo("06:00");
        rule.setCondition2Topic("door");
        rule.setCondition2("contient open");
        rule.setExtraActions("a=1;b=2");
        rule("t", "*");
        File file = dir.resolve("rules.json").toFile();
        engine.saveToFile(file);

        RuleEngine loaded = new RuleEngine(new BrokerService());
        loaded.loadFromFile(file);
        Gson gson = new Gson();
        // Serializing both rule lists with Gson compares every field, including the disabled flag,
        // delay, cooldown, N, time range, AND condition and extra actions.
        assertEquals(gson.toJson(engine.getRules()), gson.toJson(loaded.getRules()));

        Files.writeString(file.toPath(), "[{ pas du json");
        // Malformed JSON must throw, leaving the two rules already loaded, with the first still
        // disabled.
        assertThrows(IOException.class, () -> loaded.loadFromFile(file));
        assertEquals(2, loaded.size());
        assertFalse(loaded.getRule(0).isEnabled());
    }

    @Test
    void aFailedSaveIsReported(@TempDir Path dir) {
        rule("t", "*");
        // The parent folder does not exist, so the save must fail with IOException.
        assertThrows(IOException.class, () -> engine.saveToFile(dir.resolve("absent/rules.json").toFile()));
        // disque plein pendant l'écriture, au-delà du tampon
        rule("u", "*").setActionPayload("x".repeat(20000));
        // The write error must reach the caller as an IOException from saveToFile.
        assertThrows(IOException.class, () -> engine.saveToFile(new File("/dev/full")));
    }
}
