package com.pelsanix.mqttmonitor.mqtt;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

public class TrafficInterceptHandler extends AbstractInterceptHandler {

    private final Consumer<MqttEvent> consumer;
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    public TrafficInterceptHandler(Consumer<MqttEvent> consumer) {
        this.consumer = consumer;
    }

    @Override
    public String getID() {
        return "MQTT_TRAFFIC_MONITOR";
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        try {
            String payload = decodePayload(message.getPayload());
            String timestamp = LocalTime.now().format(FORMATTER);
            String topic = message.getTopicName();
            int qos = message.getQos().value();
            boolean retained = message.isRetainFlag();

            MqttEvent event = new MqttEvent(timestamp, topic, qos, payload, retained);
            consumer.accept(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    private String decodePayload(ByteBuf buf) {
        if (buf == null) return "";
        try {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "<payload non décodable>";
        }
    }

    // ─── MqttEvent ────────────────────────────────────────────────
    public static class MqttEvent {
        private final String timestamp;
        private final String topic;
        private final int qos;
        private final String payload;
        private final boolean retained;

        public MqttEvent(String timestamp, String topic, int qos,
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
}
