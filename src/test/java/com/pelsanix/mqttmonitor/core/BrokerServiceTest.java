/*
 * Integration tests for BrokerService. They start the real broker with a TrafficInterceptHandler
 * that feeds a MessageStore, then drive it with Paho devices over plain TCP and over TLS. Each
 * test configures ports and options first, then starts, and the broker is stopped after every
 * test. The tests check that client messages reach the store with topic, payload, QoS and retain
 * flag, and that broker-side publications reach subscribers. They also check that the port is
 * locked while running, that user/password authentication works, and that the TLS listener works.
 */
package com.pelsanix.mqttmonitor.core;

import static com.pelsanix.mqttmonitor.Device.await;
import static com.pelsanix.mqttmonitor.Device.connect;
import static com.pelsanix.mqttmonitor.Device.freePort;
import static com.pelsanix.mqttmonitor.Device.publish;
import static com.pelsanix.mqttmonitor.Device.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsanix.mqttmonitor.mqtt.TrafficInterceptHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrokerServiceTest {

    /**
     * JUnit builds a new test instance per test by default, so every test gets a fresh broker and
     * store.
     */
    private final BrokerService broker = new BrokerService();
    private final MessageStore store = new MessageStore();
    private String uri;

    @BeforeEach
    void ports() throws Exception {
        // Both listeners get OS-chosen ports, so repeated or concurrent runs do not collide on
        // fixed defaults.
        int port = freePort();
        uri = "tcp://127.0.0.1:" + port;
        broker.setMqttPort(port);
        broker.setWebsocketPort(freePort());
    }

    @AfterEach
    void stop() {
        broker.stop();
    }

    private void start() throws Exception {
        // Every intercepted message becomes an entry handed to store::add; the store is what the
        // tests inspect.
        broker.start(new TrafficInterceptHandler(store::add));
    }

    @Test
    void clientMessagesReachTheStoreAndPublishReachesSubscribers() throws Exception {
        start();
        MqttClient device = connect(uri, null);
        // The device subscribes before anything is published, so the later broker.publish on
        // cmd/light is delivered; its own sensors and home publications do not match cmd/#.
        BlockingQueue<String> received = subscribe(device, "cmd/#");
        publish(device, "sensors/temp", "21.5", 1, false);
        publish(device, "home/door", "open", 2, true);
        // The store fills asynchronously, so the test waits for both entries instead of asserting
        // at once.
        await(() -> store.size() == 2);
        // Each entry is flattened to topic|payload|qos|retained and compared as a set, so the
        // order of arrival does not matter.
        Set<String> entries = store.snapshot().stream()
                .map(e -> e.getTopic() + "|" + e.getPayload() + "|" + e.getQos() + "|" + e.isRetained())
                .collect(Collectors.toSet());
        assertEquals(Set.of("sensors/temp|21.5|1|false", "home/door|open|2|true"), entries);

        broker.publish("cmd/light", "on", 0, false);
        assertEquals("cmd/light=on", received.poll(10, TimeUnit.SECONDS));
        // While the broker runs, changing the MQTT port must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> broker.setMqttPort(1883));
        device.disconnect();
    }

    @Test
    void authRefusesAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        broker.setAuthEnabled(true);
        broker.setAuthUsername("admin");
        broker.setAuthPassword("secret");
        start();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("admin");
        options.setPassword("wrong".toCharArray());
        // A bad password surfaces as an MqttException whose reason code is Paho's
        // failed-authentication code.
        MqttException refused = assertThrows(MqttException.class, () -> connect(uri, options));
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());

        // The same options are reused and only the password changes, so the right credentials
        // alone are what let the second connect through.
        options.setPassword("secret".toCharArray());
        MqttClient device = connect(uri, options);
        assertTrue(device.isConnected());
        device.disconnect();
    }

    @Test
    void sslAcceptsATlsClientOnTheSslPort(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("broker.jks");
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        // Exit code 0 is required before the broker is pointed at the keystore.
        assertEquals(0, keytool.waitFor());

        int sslPort = freePort();
        broker.setSslEnabled(true);
        broker.setSslPort(sslPort);
        broker.setKeystorePath(keystore.toString());
        broker.setKeystorePassword("changeit");
        start();

        // The broker's own keystore is loaded as the client's trust store, so the client trusts
        // exactly that self-signed certificate.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate of its own.
        tls.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(tls.getSocketFactory());

        MqttClient device = connect("ssl://127.0.0.1:" + sslPort, options);
        publish(device, "secure/topic", "ok", 1, false);
        // The message reaching the store shows that the TLS listener feeds the same interception
        // path as plain TCP.
        await(() -> store.size() == 1);
        device.disconnect();
    }
}
