package com.zalbenix.soap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs stubs/SalesforceStandIn.java on a free port, as the README starts it, until closed.
 */
public class StandIn implements Closeable {
    public static final String USERNAME = "user@example.com";
    public static final String PASSWORD = "secret";

    private final Process process;
    public final String url;
    public final String userId;
    public final String orgId;
    public final String portalId;

    public StandIn() throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SalesforceStandIn.java",
                "0", USERNAME, PASSWORD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // "URL userId=... organizationId=... portalId=..."
        String[] first = out.readLine().split("[ =]");
        url = first[0];
        userId = first[2];
        orgId = first[4];
        portalId = first[6];

        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
