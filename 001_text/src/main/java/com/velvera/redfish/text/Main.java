// The command line: <bmc address> <user> <password> redfish hostInterface status [0|1]
package com.velvera.redfish.text;

import com.velvera.ipmi.IPMIInterfaceConfig;
import java.util.Arrays;

public class Main {
    // the command's failure status, also for a wrong command line or an unreachable BMC
    static final int FAILED = 149;

    public static void main(String[] args) {
        System.exit(run(args));
    }

    static int run(String[] args) {
        // Only the three fixed words are checked, ignoring case; address, user and password are
        // passed on unchecked.
        if (args.length < 6 || !args[3].equalsIgnoreCase("redfish") || !args[4].equalsIgnoreCase("hostInterface")
                || !args[5].equalsIgnoreCase("status")) {
            System.out.println("Usage: <bmc address> <user> <password> redfish hostInterface status [0|1]");
            return FAILED;
        }
        IPMIInterfaceConfig config = new IPMIInterfaceConfig();
        config.setIp(args[0]);
        config.setUserName(args[1]);
        config.setPassword(args[2]);
        config.setPrivilege((byte) 0x04);
        HIStatusCommand command = new HIStatusCommand();
        command.setConfig(config);
        // Arguments after the sixth go to the command; with exactly six it gets null, which the
        // tests use to read the state instead of setting it.
        command.setParameters(args.length > 6 ? Arrays.copyOfRange(args, 6, args.length) : null);
        if (!command.preValidate())
            return FAILED;
        try {
            command.runCommand();
        } catch (Exception e) {
            System.out.println("Fail to reach the BMC: " + e);
            return FAILED;
        }
        // Reached only when runCommand returns normally; main hands this value to System.exit.
        return command.getStatusCode();
    }
}
