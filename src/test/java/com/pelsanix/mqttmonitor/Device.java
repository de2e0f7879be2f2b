/*
 * Test helpers that play an MQTT device through a Paho client. They pick a free local port,
 * connect with a distinct client id and in-memory persistence, publish UTF-8 text, and collect
 * subscribed messages into a queue. They can also poll a condition until it holds or ten seconds
 * pass. Tests usually take ports before starting a broker, then connect, subscribe before
 * publishing, and await state that fills in asynchronously.
 */
package com.pelsanix.mqttmonitor;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** Appareil MQTT des tests (client Paho) et petites attentes. */
public final class Device {

    private Device() {}

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket closes on return, so the number is
        // released for the broker to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static MqttClient connect(String uri, MqttConnectOptions options) throws MqttException {
        // The nanoTime suffix gives each device its own client id, and MemoryPersistence keeps
        // in-flight state off the disk.
        MqttClient client = new MqttClient(uri, "dev" + System.nanoTime(), new MemoryPersistence());
        client.connect(options != null ? options : new MqttConnectOptions());
        return client;
    }

    public static void publish(MqttClient client, String topic, String payload, int qos, boolean retained)
            throws MqttException {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos, retained);
    }

    /** Abonne le client ; chaque message reçu arrive comme "topic=payload". */
    public static BlockingQueue<String> subscribe(MqttClient client, String filter) throws MqttException {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The listener runs on Paho's callback thread; the unbounded thread-safe queue lets the
        // test thread poll it with a timeout.
        client.subscribe(filter, (t, m) -> received.add(t + "=" + new String(m.getPayload(), StandardCharsets.UTF_8)));
        return received;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before the deadline, so one that already holds returns at once;
        // otherwise it is polled every 50 ms until 10 s have passed, and then the test fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition jamais remplie");
            Thread.sleep(50);
        }
    }
}
