/*
 * Holds one scenario rule's settings and evaluates it against incoming MQTT messages. matches
 * tests the trigger payload against condition. matchesCondition2 and any {topic:X} placeholder
 * read a static map of last values per topic, shared by every rule. A topic's value is seen there
 * only after recordValue has stored it. buildActionPayload fills the action template,
 * isCoolingDown and isInTimeRange act as gates, and markExecuted updates the transient run state
 * that the cooldown check reads.
 */
package com.pelsanix.mqttmonitor.model;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Règle de scénario : quand un message arrive sur le topic déclencheur
 * et que la condition est vraie, le payload action est publié.
 */
public class MqttRule {

    // Dernière valeur reçue par topic, pour {topic:X} (partagée avec le bouton Tester)
    private static final Map<String, String> LAST_VALUES =
            new ConcurrentHashMap<>();

    /**
     * Group 1 holds the variable name. Group 2 is set only for {topic:X} and captures X up to the
     * next '}', so "{topic:home/temp}" gives "home/temp".
     */
    private static final Pattern VARIABLE =
            Pattern.compile("\\{(payload|topic|timestamp|value|topic:([^}]+))\\}");
    /**
     * Matches a signed integer or decimal, so "temp=-3.5C" yields "-3.5". A leading '+' or an
     * exponent is not captured.
     */
    private static final Pattern NUMBER =
            Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final DateTimeFormatter HH_MM_SS =
            DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * HH:mm strings are zero-padded, so plain string comparison in isInTimeRange orders them like
     * times.
     */
    private static final DateTimeFormatter HH_MM =
            DateTimeFormatter.ofPattern("HH:mm");

    private boolean enabled = true;
    private String triggerTopic;
    private String condition;
    private String actionTopic;
    private String actionPayload;
    private int delaySec;
    private int cooldownSec;
    private int triggerAfterN;
    private String timeFrom = "";
    private String timeTo = "";
    private String condition2Topic = "";
    private String condition2 = "";
    private String extraActions = "";

    // État d'exécution (non sauvegardé)
    private transient int execCount;
    /**
     * volatile so isCoolingDown sees the latest value without locking.
     */
    private transient volatile long lastExecTime;

    // Utilisé par Gson : les champs absents du JSON gardent leur valeur par défaut
    private MqttRule() { this("", "*", "", ""); }

    /**
     * Null arguments become "", so later trim and startsWith calls never meet null.
     */
    public MqttRule(String triggerTopic, String condition,
                    String actionTopic, String actionPayload) {
        this.triggerTopic  = nz(triggerTopic);
        this.condition     = nz(condition);
        this.actionTopic   = nz(actionTopic);
        this.actionPayload = nz(actionPayload);
    }

    // ── Valeurs des topics ────────────────────────────────────

    public static void recordValue(String topic, String payload) {
        LAST_VALUES.put(topic, nz(payload));
    }

    // ── Conditions ────────────────────────────────────────────

    public boolean matches(String payload) {
        return test(condition, nz(payload));
    }

    /** Condition ET, testée sur la dernière valeur de condition2Topic. */
    public boolean matchesCondition2() {
        // A blank second condition imposes nothing. A set one is false while its topic has no
        // recorded value yet.
        if (condition2.trim().isEmpty()) return true;
        String value = LAST_VALUES.get(condition2Topic);
        return value != null && test(condition2, value);
    }

    /**
     * Forms are tried in order: empty or "*", "regex:", "contient "/"contains ", then an operator
     * as first character. For "> 20" with payload " 21.5", both sides parse and 21.5 > 20 gives
     * true. A non-numeric side or an unknown operator gives false.
     */
    private static boolean test(String cond, String payload) {
        String c = cond.trim();
        if (c.isEmpty() || c.equals("*")) return true;

        if (c.startsWith("regex:")) {
            try {
                // String.matches needs the whole payload to match, so "regex:abc" fails on "xabc".
                // An invalid pattern counts as no match.
                return payload.matches(c.substring(6));
            } catch (Exception e) {
                return false;
            }
        }
        if (c.startsWith("contient ") || c.startsWith("contains ")) {
            // The text after the keyword's space is resolved first, so "contains {topic:a/b}"
            // looks for the last value of a/b. The keyword check is case-sensitive.
            return payload.contains(resolve(c.substring(c.indexOf(' ') + 1)));
        }

        // The operand is everything after the operator character, trimmed and resolved, so "=ON"
        // compares against "ON".
        String value = resolve(c.substring(1).trim());
        switch (c.charAt(0)) {
            case '=':
                // Only the payload is trimmed; the comparison is exact and case-sensitive.
                return payload.trim().equals(value);
            case '>':
            case '<':
                try {
                    double p = Double.parseDouble(payload.trim());
                    double v = Double.parseDouble(value.trim());
                    return c.charAt(0) == '>' ? p > v : p < v;
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                return false;
        }
    }

    // {topic:X} dans une condition : dernière valeur de X
    private static String resolve(String value) {
        // With payload and topic empty, a condition's {payload}, {topic} and {value} become "",
        // while {timestamp} becomes the current time.
        return fill(value, "", "");
    }

    // ── Payload action ────────────────────────────────────────

    public String buildActionPayload(String payload, String topic) {
        return fill(actionPayload, payload, topic);
    }

    /** Remplace {payload} {topic} {timestamp} {value} et {topic:X}. */
    public static String fill(String template, String payload, String topic) {
        // appendReplacement and appendTail copy the text between matches unchanged, so unknown
        // braces such as {foo} stay as they are.
        Matcher m = VARIABLE.matcher(nz(template));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String replacement;
            if (m.group(2) != null) {
                // A topic with no recorded value becomes "".
                replacement = LAST_VALUES.getOrDefault(m.group(2), "");
            } else if (m.group(1).equals("payload")) {
                replacement = nz(payload);
            } else if (m.group(1).equals("topic")) {
                replacement = nz(topic);
            } else if (m.group(1).equals("timestamp")) {
                replacement = LocalTime.now().format(HH_MM_SS);
            } else {
                // {value} takes the first number in the payload: "t=21.5;h=40" gives "21.5", and
                // no number gives "".
                Matcher n = NUMBER.matcher(nz(payload));
                replacement = n.find() ? n.group() : "";
            }
            // quoteReplacement keeps '$' or '\' in a payload from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── Cooldown & plage horaire ──────────────────────────────

    public boolean isCoolingDown() {
        // 0 means never executed. With cooldownSec 30 and the last run 10 s ago, 10000 < 30000
        // gives true. A cooldown of 0 never blocks, and 1000L keeps the multiplication in long.
        return lastExecTime > 0
                && System.currentTimeMillis() - lastExecTime < cooldownSec * 1000L;
    }

    public boolean isInTimeRange() {
        if (timeFrom.isEmpty() || timeTo.isEmpty()) return true;
        String now = LocalTime.now().format(HH_MM);
        // Same-day range 08:00–18:00 includes 08:00 and excludes 18:00. Equal bounds match no
        // time.
        if (timeFrom.compareTo(timeTo) <= 0) {
            return now.compareTo(timeFrom) >= 0 && now.compareTo(timeTo) < 0;
        }
        // Plage nocturne (ex. 22:00 → 06:00)
        return now.compareTo(timeFrom) >= 0 || now.compareTo(timeTo) < 0;
    }

    /**
     * synchronized so that concurrent executions do not lose count increments.
     */
    public synchronized void markExecuted() {
        execCount++;
        lastExecTime = System.currentTimeMillis();
    }

    private static String nz(String s) { return s != null ? s : ""; }

    // ── Accesseurs ────────────────────────────────────────────

    public boolean isEnabled() { return enabled; }
    public String getTriggerTopic() { return triggerTopic; }
    public String getCondition() { return condition; }
    public String getActionTopic() { return actionTopic; }
    public String getActionPayload() { return actionPayload; }
    public int getDelaySec() { return delaySec; }
    public int getCooldownSec() { return cooldownSec; }
    public int getTriggerAfterN() { return triggerAfterN; }
    public String getTimeFrom() { return timeFrom; }
    public String getTimeTo() { return timeTo; }
    public String getCondition2Topic() { return condition2Topic; }
    public String getCondition2() { return condition2; }
    public String getExtraActions() { return extraActions; }
    /**
     * Both run-state fields are transient, so they read 0 for a freshly deserialized rule.
     */
    public int getExecCount() { return execCount; }
    public long getLastExecTime() { return lastExecTime; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /**
     * String setters turn null into "", keeping the same no-null rule as the constructor.
     */
    public void setTriggerTopic(String s) { triggerTopic = nz(s); }
    public void setCondition(String s) { condition = nz(s); }
    public void setActionTopic(String s) { actionTopic = nz(s); }
    public void setActionPayload(String s) { actionPayload = nz(s); }
    public void setDelaySec(int sec) { delaySec = sec; }
    public void setCooldownSec(int sec) { cooldownSec = sec; }
    public void setTriggerAfterN(int n) { triggerAfterN = n; }
    public void setTimeFrom(String s) { timeFrom = nz(s); }
    public void setTimeTo(String s) { timeTo = nz(s); }
    public void setCondition2Topic(String s) { condition2Topic = nz(s); }
    public void setCondition2(String s) { condition2 = nz(s); }
    public void setExtraActions(String s) { extraActions = nz(s); }
}
