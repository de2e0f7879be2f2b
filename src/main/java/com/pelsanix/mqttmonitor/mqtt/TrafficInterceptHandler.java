/*
 * Turns each PUBLISH that reaches a Moquette broker into a MqttMessageEntry and passes it to the
 * Consumer given at construction. onPublish decodes the payload as UTF-8, stamps the local time,
 * reads topic, QoS and retain flag, then calls the consumer synchronously on the thread that
 * invoked onPublish.
 */
package com.pelsanix.mqttmonitor.mqtt;

import com.pelsanix.mqttmonitor.model.MqttMessageEntry;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

public class TrafficInterceptHandler extends AbstractInterceptHandler {

    private final Consumer<MqttMessageEntry> consumer;
    /**
     * DateTimeFormatter is immutable, so one static instance serves every call; it gives times
     * like 14:03:07.042.
     */
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    public TrafficInterceptHandler(Consumer<MqttMessageEntry> consumer) {
        this.consumer = consumer;
    }

    @Override
    public String getID() {
        return "MQTT_TRAFFIC_MONITOR";
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        // Any Exception, including one thrown by the consumer, is printed and swallowed here
        // rather than propagated to the broker.
        try {
            String payload = decodePayload(message.getPayload());
            String timestamp = LocalTime.now().format(FORMATTER);
            String topic = message.getTopicName();
            int qos = message.getQos().value();
            boolean retained = message.isRetainFlag();

            MqttMessageEntry event = new MqttMessageEntry(timestamp, topic, qos, payload, retained);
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
            // Reading at an explicit index leaves readerIndex where it was.
            buf.getBytes(buf.readerIndex(), bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "<payload non décodable>";
        }
    }
}
