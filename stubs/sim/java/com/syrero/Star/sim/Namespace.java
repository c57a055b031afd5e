// Runs a main class in a child JVM inside a network namespace of its own, so that StarIO's discovery broadcast stays on its loopback.
package com.syrero.Star.sim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Namespace {
    private Namespace() {
    }

    /**
     * Runs {@code mainClass} with this JVM's class path under {@code unshare -n} (needs root). The
     * namespace has only lo, brought up and given a private address, since StarIO searches only
     * from a site-local address. Returns what the child printed.
     */
    public static String run(Class<?> mainClass) throws IOException, InterruptedException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process child = new ProcessBuilder("unshare", "-n", "sh", "-c",
                "ip link set lo up && ip addr add 10.0.0.1/32 dev lo && exec \"$0\" -cp \"$1\" \"$2\"",
                System.getProperty("java.home") + "/bin/java", classPath, mainClass.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = child.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        if (child.waitFor() != 0) {
            throw new IOException(mainClass.getName() + " exited with " + child.exitValue());
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
