// A stand-in for the SDK's log server, which can't be had here: it stores each POST's bytes in a
// folder under the name in its File-Name header. java stubs/logserver/LogServer.java PORT FOLDER
package logserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LogServer {

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = new File(exchange.getRequestHeaders().getFirst("File-Name")).getName();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Files.write(new File(folder, name).toPath(), body);
            System.out.println("log server: stored " + name + ", " + body.length + " bytes");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("log server: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
