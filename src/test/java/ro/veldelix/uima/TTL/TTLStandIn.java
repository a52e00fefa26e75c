package ro.veldelix.uima.TTL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * Starts the TTL stand-in from stubs/ once per test JVM, on a free port of 127.0.0.1, and points
 * ttl.endpoint at it. Call it before RunTTLWS is first loaded: TTLEndPoint is read only then.
 */
final class TTLStandIn {
    private static boolean started;

    static synchronized void start() throws IOException {
        if (started) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process stub = new ProcessBuilder(java, "stubs/TTLService.java", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // its first line is "... listening on <endpoint>"
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("ttl.endpoint", line.substring(line.indexOf("http")));
        started = true;
    }
}
