/*
 * Reads or changes whether the Redfish host interface is enabled on the device at the configured
 * IP. preValidate turns the optional first argument into commandState, which defaults to a read.
 * runCommand uses commandState to choose between a GET of the host interface resource and a PATCH
 * of its InterfaceEnabled field. Devices whose system GUID counts as before X12 are refused with
 * status 153, and failed requests set 149.
 */
package com.velvera.redfish.text;

import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.text.MOut;
import com.velvera.redfish.BasicAuthClient;
import com.velvera.redfish.RedfishCommand;
import com.velvera.redfish.RedfishHttpUtils;

import java.util.HashMap;

public class HIStatusCommand extends RedfishCommand {
    public static final int STATE_GET = 0;
    public static final int STATE_SET_ENABLE = 1;
    public static final int STATE_SET_DISABLE = 2;
    public static final String URL_SUFFIX = "Managers/1/HostInterfaces/1";
    public static final String HOST_INTERFACE_NODE_ENABLED = "InterfaceEnabled";

    /**
     * Holds one of the three STATE_ constants and is set only by preValidate.
     */
    private int commandState = STATE_GET;

    @Override
    public boolean preValidate() {
        boolean result = false;
        if (parameters != null) {
            try {
                // 0 disables, 1 enables the host interface
                int status = Integer.parseInt(parameters[0]);
                // Only the arguments 0 and 1 pass this check: 0 maps to STATE_SET_DISABLE (2) and
                // 1 to STATE_SET_ENABLE (1). Non-numeric text or an empty array throws inside the
                // try, leaves result false and prints the usage.
                if (STATE_GET <= status && status <= STATE_SET_ENABLE) {
                    commandState = status == STATE_GET ? STATE_SET_DISABLE : STATE_SET_ENABLE;
                    result = true;
                }
            } catch (Exception ignored) {
            }
        } else {
            // With no arguments the command only queries the current state.
            result = true;
            commandState = STATE_GET;
        }
        if (!result) {
            printUsage();
        }
        return result;
    }

    @Override
    public void runCommand() throws Exception {
        byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());
        if (IPMIMessagingCommand.isBeforeX12(guid)) {
            MOut.G(this).println("This device is not supported");
            statusCode = 153;
            return;
        }
        RedfishHttpUtils utils = new RedfishHttpUtils();
        String url = "https://" + config.getIp() + "/redfish/v1/" + URL_SUFFIX;

        if (commandState == STATE_GET) {
            int result = utils.sendRedfishGet(super.getConfig(), url);
            // Any status from 200 to 210 inclusive counts as success.
            if (result >= 200 && result <= 210) {
                HashMap<String, String> entryMap = utils.getEntry();
                String state = entryMap.get(HOST_INTERFACE_NODE_ENABLED);
                MOut.G(this).print("Host Interface state is ");
                // A non-empty value other than true or false prints nothing after the prefix but
                // still sets status 0.
                if (state != null && !state.isEmpty()) {
                    if (state.equalsIgnoreCase("true")) {
                        MOut.G(this).println("enabled");
                    } else if (state.equalsIgnoreCase("false")) {
                        MOut.G(this).println("disabled");
                    }
                    statusCode = 0;
                } else {
                    MOut.G(this).println("unknown");
                    statusCode = 149;
                }
            } else {
                MOut.G(this).println("Fail to set Host Interface. ErrorCode:" + result);
                statusCode = 149;
            }
        } else {
            String template = "{\"InterfaceEnabled\": %s}";
            // Enabling, for example, builds the body {"InterfaceEnabled": true} with an unquoted
            // JSON boolean.
            String jsonBody = String.format(template, commandState == STATE_SET_ENABLE ? "true" : "false");
            BasicAuthClient client = new BasicAuthClient(super.getConfig());
            // The PATCH goes through BasicAuthClient with the same config and URL as the GET path.
            int result = client.send_https_patch(url, jsonBody);
            if (result >= 200 && result <= 210) {
                MOut.G(this).println("Host Interface " + ((commandState == STATE_SET_ENABLE) ? "enabled" : "disabled"));
                statusCode = 0;
            } else {
                MOut.G(this).println("Fail to set Host Interface. ErrorCode:" + result);
                statusCode = 149;
            }
        }
    }

    private void printUsage() {
        MOut.G(this).println("Usage: redfish hostInterface status [enabled]");
        MOut.G(this).println("       enable : 1");
        MOut.G(this).println("       disable :0");
    }
}
