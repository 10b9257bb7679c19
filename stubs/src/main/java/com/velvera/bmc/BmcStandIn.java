// Stand-in for a device: a BMC serving the Redfish host interface over HTTPS and the IPMI Get System GUID over UDP.
package com.velvera.bmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BmcStandIn implements AutoCloseable {
    public static final String PATH = "/redfish/v1/Managers/1/HostInterfaces/1";
    private final String authorization;
    private final int generation;
    private volatile boolean enabled = true;
    private HttpsServer https;
    private DatagramSocket udp;

    public BmcStandIn(String user, String password, int generation) {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.generation = generation;
    }

    // Settings, each name=value: host (127.0.0.1), port (443), ipmiPort (623), user (admin), password (admin), generation (X12).
    public static void main(String[] args) throws Exception {
        Map<String, String> s = new HashMap<>(Map.of("host", "127.0.0.1", "port", "443", "ipmiPort", "623",
                "user", "admin", "password", "admin", "generation", "X12"));
        for (String arg : args)
            s.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        int generation = Integer.parseInt(s.get("generation").replaceFirst("^[Xx]", ""));
        new BmcStandIn(s.get("user"), s.get("password"), generation)
                .start(s.get("host"), Integer.parseInt(s.get("port")), Integer.parseInt(s.get("ipmiPort")));
        System.out.println("BMC stand-in: https://" + s.get("host") + ":" + s.get("port") + PATH + ", GUID on udp "
                + s.get("host") + ":" + s.get("ipmiPort") + ", generation X" + generation + ", user " + s.get("user"));
    }

    public BmcStandIn start(String host, int httpsPort, int ipmiPort) throws Exception {
        udp = new DatagramSocket(new InetSocketAddress(host, ipmiPort));
        https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        https.createContext(PATH, this::hostInterface);
        https.start();
        Thread guid = new Thread(this::answerGuid, "bmc-guid");
        guid.setDaemon(true);
        guid.start();
        return this;
    }

    @Override
    public void close() {
        https.stop(0);
        udp.close();
    }

    private void hostInterface(HttpExchange ex) throws IOException {
        int status = 200;
        String method = ex.getRequestMethod();
        // Only Basic authentication is accepted here, unlike Redfish services, which also take
        // session tokens.
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BMC\"");
            status = 401;
        } else if (!PATH.equals(ex.getRequestURI().getPath())) {
            status = 404;
        } else if (method.equals("PATCH")) {
            try (InputStream in = ex.getRequestBody()) {
                JsonElement value = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("InterfaceEnabled");
                if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())
                    enabled = value.getAsBoolean();
                else
                    status = 400;
            } catch (RuntimeException e) {
                status = 400;
            }
        } else if (!method.equals("GET")) {
            status = 405;
        }
        // Only these four properties are sent, and an error carries a plain string, unlike
        // Redfish, which requires @odata.type in each resource and an error object with a code and
        // a message.
        JsonObject body = new JsonObject();
        if (status == 200) {
            body.addProperty("@odata.id", PATH);
            body.addProperty("Id", "1");
            body.addProperty("Name", "Host Interface");
            body.addProperty("InterfaceEnabled", enabled);
        } else {
            body.addProperty("error", "HTTP " + status);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private void answerGuid() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                // A nonzero authentication type is assumed to bring a 16-byte code that is never
                // checked, whereas a real BMC verifies that code and the session first.
                int m = buffer[4] == 0 ? 14 : 30;
                // answer only an RMCP IPMI request for netfn App (0x06), cmd Get System GUID (0x37)
                if (packet.getLength() < m + 7 || buffer[0] != 0x06 || buffer[3] != 0x07
                        || (buffer[m + 1] & 0xff) >> 2 != 0x06 || buffer[m + 5] != 0x37)
                    continue;
                int g = generation;
                // Apart from the two generation digits this GUID is fixed, whereas a real BMC
                // reports its own unique one.
                byte[] guid = {0x11, 0x22, '0', '1', 'M', 'S', (byte) ('0' + g % 10), (byte) ('0' + g / 10 % 10),
                        0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa};
                byte[] r = new byte[14 + 24];
                // The reply always has authentication type none, zero session fields and
                // completion code 0, even for a request sent in a session, which a real BMC
                // answers inside that session.
                System.arraycopy(new byte[] {0x06, 0x00, (byte) 0xff, 0x07}, 0, r, 0, 4);
                r[13] = 24;
                r[14] = buffer[m + 3];
                r[15] = (byte) (0x07 << 2 | buffer[m + 4] & 0x03);
                r[16] = (byte) -(r[14] + r[15]);
                r[17] = 0x20;
                r[18] = buffer[m + 4];
                r[19] = 0x37;
                r[20] = 0x00;
                System.arraycopy(guid, 0, r, 21, 16);
                int sum = 0;
                for (int i = 17; i < 37; i++)
                    sum += r[i];
                r[37] = (byte) -sum;
                udp.send(new DatagramPacket(r, r.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a bad packet: go on until closed
            }
        }
    }

    // A fresh self-signed certificate, made by the JDK's keytool into a temporary keystore.
    private static SSLContext selfSigned() throws Exception {
        Path dir = Files.createTempDirectory("bmc");
        Path store = dir.resolve("bmc.p12");
        char[] pass = "changeit".toCharArray();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "bmc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=bmc", "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0)
                throw new IOException("keytool: " + output);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store.toFile())) {
                keyStore.load(in, pass);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }
}
