// Stand-in for the upstream API that the gateway fronts, for local runs only: it answers every
// request with status 200, the request's own body and its Content-Type.
// Run: java stubs/EchoUpstream.java [port]   (default port 8081)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class EchoUpstream {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null)
                exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("EchoUpstream listening on port " + port);
    }

}
