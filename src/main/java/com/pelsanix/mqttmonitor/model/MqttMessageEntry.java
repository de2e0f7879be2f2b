/*
 * Immutable record of one received MQTT message. It holds the topic, QoS, payload text, retained
 * flag and a timestamp string kept exactly as the caller passed it. Every field is set once in the
 * constructor and only read back through the getters.
 */
package com.pelsanix.mqttmonitor.model;

/**
 * Message MQTT reçu par le broker (horodatage d'origine).
 */
public class MqttMessageEntry {
    private final String timestamp;
    private final String topic;
    private final int qos;
    private final String payload;
    private final boolean retained;

    public MqttMessageEntry(String timestamp, String topic, int qos,
                            String payload, boolean retained) {
        this.timestamp = timestamp;
        this.topic     = topic;
        this.qos       = qos;
        this.payload   = payload;
        this.retained  = retained;
    }

    public String getTimestamp() { return timestamp; }
    public String getTopic()     { return topic;     }
    public int    getQos()       { return qos;       }
    public String getPayload()   { return payload;   }
    public boolean isRetained()  { return retained;  }
}
