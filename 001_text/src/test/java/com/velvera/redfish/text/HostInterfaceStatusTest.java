// The host-interface job as a user runs it, against the stand-in BMC on 127.0.0.1 (HTTPS 443, GUID on UDP 623).
package com.velvera.redfish.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvera.bmc.BmcStandIn;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HostInterfaceStatusTest {
    /**
     * Started once before all tests and closed after the last, so every test talks to the same
     * device and sees the state earlier tests left.
     */
    private static BmcStandIn bmc;
    /**
     * An instance field: JUnit builds a new instance for each test, so the host change in
     * refusesBoardsBeforeX12 does not reach the other tests.
     */
    private String host = "127.0.0.1";
    private String out;

    @BeforeClass
    public static void startBmc() throws Exception {
        bmc = new BmcStandIn("admin", "secret", 12).start("127.0.0.1", 443, 623);
    }

    @AfterClass
    public static void stopBmc() {
        bmc.close();
    }

    /**
     * Builds the six fixed arguments followed by any status values, runs Main.run in this process
     * and keeps everything it printed in out.
     */
    private int run(String password, String... status) {
        String[] args = new String[6 + status.length];
        System.arraycopy(new String[] {host, "admin", password, "redfish", "hostInterface", "status"}, 0, args, 0, 6);
        System.arraycopy(status, 0, args, 6, status.length);
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            return Main.run(args);
        } finally {
            // Restored in finally so a throwing run cannot leave System.out pointing at the buffer
            // for later tests.
            System.setOut(stdout);
            out = buffer.toString();
        }
    }

    @Test
    public void readsEnablesAndDisables() {
        // Each call sees the state the call before it left, so this order is required: read
        // enabled, disable, read disabled, enable, read enabled.
        assertEquals(0, run("secret"));
        assertEquals("Host Interface state is enabled\n", out);
        assertEquals(0, run("secret", "0"));
        assertEquals("Host Interface disabled\n", out);
        assertEquals(0, run("secret"));
        assertEquals("Host Interface state is disabled\n", out);
        assertEquals(0, run("secret", "1"));
        assertEquals(0, run("secret"));
        assertEquals("Host Interface state is enabled\n", out);
    }

    @Test
    public void reportsWrongPasswordAndBadArguments() {
        // 149 is Main.FAILED; the 401 in the message shows that a rejected login fails both the
        // read and the set.
        assertEquals(149, run("wrong"));
        assertEquals("Fail to set Host Interface. ErrorCode:401\n", out);
        assertEquals(149, run("wrong", "1"));
        assertTrue(out.contains("ErrorCode:401"));
        // A status value other than 0 or 1 is rejected with the command's own usage text.
        for (String bad : new String[] {"5", "x"}) {
            assertEquals(149, run("secret", bad));
            assertTrue(out.startsWith("Usage: redfish hostInterface status"));
        }
    }

    @Test
    public void refusesBoardsBeforeX12() throws Exception {
        host = "127.0.0.2";
        try (BmcStandIn older = new BmcStandIn("admin", "secret", 11).start(host, 443, 623)) {
            // 153 is not Main.FAILED, so this is the command's own status code, passed through by
            // Main.run.
            assertEquals(153, run("secret", "1"));
            assertEquals("This device is not supported\n", out);
        }
    }
}
