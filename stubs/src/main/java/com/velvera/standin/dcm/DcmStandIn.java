// Stand-in for the DCM server (not rebuilt): starts it, publishing its SOAP port on this machine.
package com.velvera.standin.dcm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.Endpoint;

public class DcmStandIn {
    public static final String PATH = "/DCMService/services/Dcm.DcmPort";

    // Port: first argument or -Ddcm.port (8688); host: second argument or -Ddcm.host (127.0.0.1).
    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("dcm.port", "8688"));
        String host = args.length > 1 ? args[1] : System.getProperty("dcm.host", "127.0.0.1");
        String url = "http://" + host + ":" + port + PATH;
        start(url);
        System.out.println("DCM stand-in serving " + url + "?wsdl");
    }

    // Every call and the periodic event check run on one thread, so the state needs no locks.
    public static Endpoint start(String url) {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // no Nagle delay on small replies
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread t = new Thread(task, "dcm-standin");
            t.setDaemon(true);
            return t;
        });
        StandInDcm dcm = new StandInDcm();
        thread.scheduleWithFixedDelay(() -> {
            try {
                dcm.model.check();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }, 5, 5, TimeUnit.SECONDS);
        Endpoint endpoint = Endpoint.create(dcm);
        endpoint.setExecutor(thread);
        endpoint.publish(url);
        return endpoint;
    }
}
