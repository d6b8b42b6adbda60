/*
 * Replacement for the time zone web service (GET getCustomerTimezone), which can't be had here: a
 * small HTTP server on 127.0.0.1 for one customer time zone id. It answers the JSON object that
 * AutomaticTimeZoneService reads, "countryCode" (the zone's country in the platform's time zone
 * data) and "localTimeOffsetInMillis" (the zone's standard offset, signed); other paths get 404.
 */
package timezoneservice;

import android.icu.util.TimeZone;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class CustomerTimeZoneServer implements Closeable {

    private static final String PATH = "/getCustomerTimezone";

    private final ServerSocket serverSocket;
    private final String body;

    /** Starts serving the given time zone id on a free port of 127.0.0.1. */
    public CustomerTimeZoneServer(String timeZoneId) throws IOException {
        body = String.format("{\"countryCode\":\"%s\",\"localTimeOffsetInMillis\":\"%+d\"}",
                TimeZone.getRegion(timeZoneId), TimeZone.getTimeZone(timeZoneId).getRawOffset());
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "CustomerTimeZoneServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** @return the server's address, for AuthenticatedURLConnection's setting */
    public String getAddress() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                answer(socket);
            } catch (IOException e) {
                // A broken connection ends that request alone; a closed server ends the loop.
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String[] requestLine = String.valueOf(reader.readLine()).split(" ");
        for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
            // Headers are read and left alone.
        }
        boolean found = requestLine.length == 3 && "GET".equals(requestLine[0])
                && PATH.equals(requestLine[1].split("\\?", 2)[0]);
        String content = found ? body : "";
        String response = (found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n"
                + "Content-Length: " + content.getBytes(StandardCharsets.UTF_8).length + "\r\n"
                + "Connection: close\r\n\r\n" + content;
        socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
