// Replacement of a library that cannot be had: a Redfish GET whose top-level JSON fields are kept as strings.
package com.velvera.redfish;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velvera.ipmi.IPMIInterfaceConfig;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

public class RedfishHttpUtils {
    private final HashMap<String, String> entry = new HashMap<>();

    public int sendRedfishGet(IPMIInterfaceConfig config, String url) throws IOException, InterruptedException {
        entry.clear();
        HttpResponse<String> response = new BasicAuthClient(config).send(HttpRequest.newBuilder(URI.create(url)).GET());
        try {
            JsonElement json = JsonParser.parseString(response.body());
            if (response.statusCode() / 100 == 2 && json.isJsonObject())
                for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet())
                    if (!field.getValue().isJsonNull())
                        entry.put(field.getKey(), field.getValue().isJsonPrimitive()
                                ? field.getValue().getAsString() : field.getValue().toString());
        } catch (RuntimeException e) {
            // not JSON: no fields
        }
        return response.statusCode();
    }

    public HashMap<String, String> getEntry() { return entry; }
}
