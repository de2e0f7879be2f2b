/*
 * Runs an embedded Moquette MQTT broker whose settings sit in fields that can only be changed
 * while it is stopped. start turns those fields into Moquette properties and plugs in the given
 * traffic handler, an optional single-user authenticator and an allow-all authorizer. Once the
 * broker is running, publish injects messages as the broker itself, and stop shuts the server
 * down. A JVM shutdown hook registered by start calls stop on exit, and stop removes that hook
 * again; start and stop are synchronized, and running is volatile for the unsynchronized readers.
 */
package com.pelsanix.mqttmonitor.core;

import com.pelsanix.mqttmonitor.mqtt.TrafficInterceptHandler;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

/**
 * Service MQTT embarqué basé sur Moquette.
 */
public class BrokerService {

    private Server server;
    private volatile boolean running;
    private Thread shutdownHook;

    private int mqttPort      = 1883;
    private int websocketPort = 9001;
    private boolean sslEnabled = false;
    private int sslPort       = 8883;
    private String keystorePath   = "";
    private String keystorePassword = "";
    private String truststorePath   = "";

    private String truststorePassword = "";
    private boolean authEnabled   = false;
    private String authUsername   = "";
    private String authPassword   = "";

    /**
     * A second call while running does nothing. running becomes true only after startServer
     * returns, so a failed start leaves the service stopped with no shutdown hook.
     */
    public synchronized void start(TrafficInterceptHandler handler)
            throws Exception {

        if (running) return;

        Properties props = new Properties();
        props.setProperty("host", "0.0.0.0");
        props.setProperty("port", String.valueOf(mqttPort));
        props.setProperty("websocket_port", String.valueOf(websocketPort));
        props.setProperty(
                "allow_anonymous",
                authEnabled ? "false" : "true"
        );

        if (sslEnabled) {

            props.setProperty("ssl_port", String.valueOf(sslPort));
            props.setProperty("jks_path", keystorePath);
            props.setProperty("key_store_password", keystorePassword);
            // The key manager password reuses the keystore password.
            props.setProperty("key_manager_password", keystorePassword);

            // An empty truststore path leaves client certificates unchecked. A non-empty path
            // makes the broker require a certificate from each TLS client.
            if (!truststorePath.isEmpty()) {
                props.setProperty("truststore_path", truststorePath);
                props.setProperty("trust_store_password", truststorePassword);
                props.setProperty("need_client_auth", "true");
            }
        }

        MemoryConfig config = new MemoryConfig(props);
        server = new Server();

        // With authentication off, no authenticator is passed, and allow_anonymous above lets
        // clients connect without credentials.
        IAuthenticator authenticator =
                authEnabled
                        ? buildAuthenticator(authUsername, authPassword)
                        : null;

        // Every connected client may publish and subscribe to any topic.
        PermitAllAuthorizatorPolicy authorizatorPolicy =
                new PermitAllAuthorizatorPolicy();

        server.startServer(
                config,
                Collections.singletonList(handler),
                null,
                authenticator,
                authorizatorPolicy
        );

        running = true;
        installShutdownHook();

        System.out.println(
                "Broker MQTT démarré — TCP:" + mqttPort +
                        " WS:" + websocketPort +
                        (sslEnabled ? " SSL:" + sslPort : "") +
                        (authEnabled ? " AUTH:on" : "")
        );
    }

    /**
     * The finally block clears running and unregisters the hook even when stopServer throws, so a
     * later start can proceed.
     */
    public synchronized void stop() {

        if (!running) return;

        try {

            if (server != null) {
                server.stopServer();
                server = null;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            running = false;
            removeShutdownHook();
        }
    }

    /**
     * Receives the credentials as arguments when start runs, so setter changes, which are only
     * possible after stop, apply at the next start. A connection missing either username or
     * password is refused. Otherwise the password bytes are decoded as UTF-8 and both values must
     * equal the expected ones exactly.
     */
    private IAuthenticator buildAuthenticator(
            String expectedUser,
            String expectedPassword) {

        return (clientId, username, password) -> {

            if (username == null || password == null) {
                return false;
            }

            boolean usernameMatches =
                    expectedUser.equals(username);

            boolean passwordMatches =
                    expectedPassword.equals(
                            new String(
                                    password,
                                    StandardCharsets.UTF_8
                            )
                    );

            return usernameMatches && passwordMatches;
        };
    }

    /**
     * Does nothing while the broker is stopped. qos is mapped through MqttQoS.valueOf, so it must
     * be a level that enum accepts, such as 0, 1 or 2. The text is encoded as UTF-8, sent with
     * packet id 0, and injected with GCE-Monitor as the sending client id.
     */
    public void publish(
            String topic,
            String message,
            int qos,
            boolean retained) {

        if (!running || server == null) return;

        MqttFixedHeader fixedHeader =
                new MqttFixedHeader(
                        MqttMessageType.PUBLISH,
                        false,
                        MqttQoS.valueOf(qos),
                        retained,
                        0
                );

        MqttPublishVariableHeader variableHeader =
                new MqttPublishVariableHeader(
                        topic,
                        0
                );

        byte[] payloadBytes =
                message.getBytes(StandardCharsets.UTF_8);

        MqttPublishMessage mqttMessage =
                new MqttPublishMessage(
                        fixedHeader,
                        variableHeader,
                        Unpooled.wrappedBuffer(payloadBytes)
                );

        server.internalPublish(
                mqttMessage,
                "GCE-Monitor"
        );
    }

    public boolean isRunning () { return running; }
    public int getMqttPort () { return mqttPort; }
    public int getWebsocketPort () { return websocketPort; }
    public int getSslPort () { return sslPort; }
    public boolean isSslEnabled () { return sslEnabled; }
    public boolean isAuthEnabled () { return authEnabled; }

    /**
     * Guards every setter. Configuration is read only by start, so a change while running is
     * refused with IllegalStateException, and accepted changes apply at the next start.
     */
    private void checkNotRunning() {
        if (running) {
            throw new IllegalStateException(
                    "Impossible de modifier la configuration pendant l'exécution"
            );
        }
    }

    public void setMqttPort(int port) {
        checkNotRunning();
        mqttPort = port;
    }

    public void setWebsocketPort(int port) {
        checkNotRunning();
        websocketPort = port;
    }

    public void setSslPort(int port) {
        checkNotRunning();
        sslPort = port;
    }

    public void setSslEnabled(boolean enabled) {
        checkNotRunning();
        sslEnabled = enabled;
    }

    public void setKeystorePath(String path) {
        checkNotRunning();
        keystorePath = path;
    }

    public void setKeystorePassword(String password) {
        checkNotRunning();
        keystorePassword = password;
    }

    public void setTruststorePath(String path) {
        checkNotRunning();
        truststorePath = path;
    }

    public void setTruststorePassword(String password) {
        checkNotRunning();
        truststorePassword = password;
    }

    public void setAuthEnabled(boolean enabled) {
        checkNotRunning();
        authEnabled = enabled;
    }

    public void setAuthUsername(String username) {
        checkNotRunning();
        authUsername = username;
    }

    public void setAuthPassword(String password) {
        checkNotRunning();
        authPassword = password;
    }

    private void installShutdownHook() {

        // On JVM exit the hook stops the broker so its ports are released. Any exception is
        // swallowed so shutdown continues.
        shutdownHook = new Thread(() -> {

            try {
                stop();
            } catch (Exception ignored) {
            }

        }, "mqtt-shutdown");

        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    private void removeShutdownHook() {

        if (shutdownHook == null) return;

        try {

            // Throws IllegalStateException once the JVM is already shutting down, which is the
            // case when stop runs from the hook itself. The exception is ignored and the reference
            // is still cleared.
            Runtime.getRuntime()
                    .removeShutdownHook(shutdownHook);

        } catch (IllegalStateException ignored) {
        }

        shutdownHook = null;
    }
}
