/*
 * Stand-in for the shop's server at DeviceRegistrar.SERVICE_URL, which can't be had here: a small JSON-RPC 2.0
 * server on a port of this machine, reached by the app through the JVM's http proxy setting.
 * Start: mvn -q compile exec:java -Dexec.mainClass=shopserver.ShopServer -Dexec.classpathScope=compile -Dexec.args=PORT
 */
package shopserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShopServer {

    private final Map<String, JSONObject> devices = new ConcurrentHashMap<String, JSONObject>();
    private final List<JSONObject> positions = new CopyOnWriteArrayList<JSONObject>();
    private final HttpServer server;

    public ShopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pm_api/gcm_registration", exchange -> answer(exchange, "register"));
        server.createContext("/pm_api/positions_gcm", exchange -> answer(exchange, "new_position"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String method) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), "UTF-8");
        System.out.println("ShopServer " + exchange.getRequestURI().getPath() + " " + body);
        JSONObject response = new JSONObject();
        try {
            response.put("jsonrpc", "2.0");
            JSONObject request = new JSONObject(body);
            response.put("id", request.opt("id"));
            JSONObject params = request.getJSONObject("params");
            String registrationId = params.getString("registration_id");
            if (!method.equals(request.optString("method"))) {
                response.put("error", error(-32601, "Method not found"));
            } else if ("register".equals(method)) {
                devices.put(registrationId, params);
                response.put("result", params);
            } else if (!devices.containsKey(registrationId)) {
                response.put("error", error(-32000, "Unknown registration_id " + registrationId));
            } else {
                positions.add(params);
                response.put("result", params);
            }
            byte[] answer = response.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(Integer.parseInt(args[0]));
        System.out.println("ShopServer listening on 127.0.0.1:" + shop.getPort());
    }
}
