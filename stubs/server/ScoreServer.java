import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score service, on this machine only. It takes a POST of the
 * lines gid, uid, user name and score (and a password, which it ignores), keeps every score it is
 * sent, and answers with three lines: "Score received", the sender's rank among the kept scores,
 * and the user name.
 *
 * Run it with: java stubs/server/ScoreServer.java [port], 8090 by default.
 */
public final class ScoreServer {

    final List<String[]> scores = new ArrayList<>();
    final HttpServer server;

    ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", exchange -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            String[] sent = {in.readLine(), in.readLine(), in.readLine(), in.readLine()};
            String reply;
            int status = 200;
            try {
                int score = Integer.parseInt(sent[3]);
                int rank = 1;
                synchronized (scores) {
                    scores.add(sent);
                    for (String[] kept : scores) {
                        if (Integer.parseInt(kept[3]) > score) {
                            rank++;
                        }
                    }
                    reply = "Score received\nRank " + rank + " of " + scores.size() + "\n" + sent[2] + "\n";
                }
            } catch (NumberFormatException e) {
                status = 400;
                reply = "Bad score\n";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new ScoreServer(port);
        System.out.println("Score service on http://localhost:" + port + "/score");
    }

}
