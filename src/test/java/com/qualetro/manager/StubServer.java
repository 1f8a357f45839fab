/*
 * Starts the stand-in backend (stubs/) as its own process for the tests and the start example,
 * with fresh seeded state each time, on the address that the hosts file gives the app's hosts. The
 * pid is kept in a system property, so every Robolectric sandbox sees the same server.
 */
package com.qualetro.manager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class StubServer {
    private StubServer() {}

    static synchronized void restart() throws Exception {
        stop();
        String dir = System.getProperty("stub.dir", "target");
        String base = new File(dir).getAbsoluteFile().getParent();
        String java = ProcessHandle.current().info().command().orElse("java");
        Process process = new ProcessBuilder(java, "-cp",
                dir + "/stub-classes" + File.pathSeparator + dir + "/stub-lib/*", "Stub",
                dir + "/stub.p12", base + "/stubs/data", String.valueOf(ProcessHandle.current().pid()),
                InetAddress.getByName("app.example").getHostAddress())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "stub.log")))
                .start();
        System.setProperty("stub.pid", String.valueOf(process.pid()));
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (!process.isAlive()) throw new IllegalStateException("stub server ended, see " + dir + "/stub.log");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByName("app.example"), 443), 500);
                return;
            } catch (java.io.IOException notYet) {
                // still starting
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    static synchronized void stop() throws Exception {
        String pid = System.getProperty("stub.pid");
        if (pid == null) return;
        System.clearProperty("stub.pid");
        ProcessHandle handle = ProcessHandle.of(Long.parseLong(pid)).orElse(null);
        if (handle != null) {
            handle.destroy();
            handle.onExit().get();
        }
    }
}
