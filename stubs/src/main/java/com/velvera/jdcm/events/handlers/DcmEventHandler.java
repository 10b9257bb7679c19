// Replacement of the maker's DCM library, which cannot be had: an HTTP listener receiving the DCM server's events and handing them to observers.
package com.velvera.jdcm.events.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvera.jdcm.data.DcmEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

// Wire format, defined only here: each event is one HTTP POST to the handler URL (path EVENT_PATH)
// whose body is the JSON object of DcmEvent's sent fields (toJson), eventTime an xsd:dateTime.
public class DcmEventHandler extends Observable {
    public static final String EVENT_PATH = "/dcmEventHandler";
    public static final String ALERT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private static final Gson GSON = new Gson();

    private int port;
    private HttpServer server;
    private ExecutorService executor;

    public DcmEventHandler(int port) {
        this.port = port;
    }

    public static String toJson(DcmEvent event) {
        return GSON.toJson(event);
    }

    public static DcmEvent fromJson(String json) {
        return GSON.fromJson(json, DcmEvent.class);
    }

    // What the server side calls for each subscribed handler URL; true when the handler took the event.
    public static boolean postEvent(String handlerUrl, DcmEvent event) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(handlerUrl).openConnection();
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(10 * 1000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(toJson(event).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        return status / 100 == 2;
    }

    // The event time (xsd:dateTime, or milliseconds since 1970) as shown in alerts, in local time.
    public static String changeDateFormat(String eventTime) throws ParseException {
        if (eventTime == null || eventTime.trim().isEmpty()) {
            throw new ParseException("No event time", 0);
        }
        String text = eventTime.trim();
        try {
            long millis = text.matches("\\d+") ? Long.parseLong(text)
                    : DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTimeInMillis();
            return new SimpleDateFormat(ALERT_DATE_FORMAT).format(millis);
        } catch (IllegalArgumentException | DatatypeConfigurationException ex) {
            throw new ParseException("Unparseable event time: " + eventTime, 0);
        }
    }

    public int getPort() {
        return port;
    }

    // Takes effect at the next startListen.
    public void setPort(int port) {
        this.port = port;
    }

    // The URL the DCM server posts to, or null without a host.
    public String getEventHandlerUrl(String host) throws UnknownHostException {
        if (host == null || host.isEmpty()) {
            return null;
        }
        InetAddress.getByName(host);
        return "http://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port + EVENT_PATH;
    }

    public synchronized void startListen() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.createContext(EVENT_PATH, this::handle);
        // One thread: observers see the events in the order they came.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DcmEventHandler-" + port);
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        server = httpServer;
    }

    public synchronized void stopListen() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdown();
        server = null;
        executor = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        DcmEvent event = null;
        int status;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                event = fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JsonParseException ex) {
                event = null;
            }
            status = event == null ? 400 : 204;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
        if (event == null) {
            return;
        }
        event.setRemoteAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
        setChanged();
        try {
            notifyObservers(event);
        } catch (RuntimeException ex) {
            // an observer's failure must not stop the listener
        }
    }
}
