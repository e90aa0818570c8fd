/*
 * Stands in for the shipping-cost server behind Http.RAJA_ONGKIR (a cloud function in front of a
 * courier-rate service): answers {"action":"cost",...} posts from the rate table in RATES, on a
 * loopback port. A cost per service is base + started kilograms x (perKg, plus the courier's zone
 * rate when destination differs from origin).
 */
package stubs.rajaongkir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Costs in this stub come only from the fixed rate table, which is read once from RATES when the
 * server starts, so they never change while it runs, unlike the real service, which answers with
 * the couriers' own rates.
 */
public class RajaOngkirServer {
  public static String RATES = "stubs/rajaongkir-rates.json";

  private final HttpServer server;
  private final JSONObject rates;

  private RajaOngkirServer(HttpServer server, JSONObject rates) {
    this.server = server;
    this.rates = rates;
  }

  /** Port 0 picks a free port. */
  public static RajaOngkirServer start(int port) throws IOException, JSONException {
    JSONObject rates = new JSONObject(new String(Files.readAllBytes(Paths.get(RATES)), StandardCharsets.UTF_8));
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    RajaOngkirServer server = new RajaOngkirServer(http, rates);
    http.createContext("/", server::handle);
    http.start();
    return server;
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    String answer;
    try {
      answer = cost(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
    } catch (JSONException e) {
      code = 400;
      answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  private JSONArray cost(JSONObject request) throws JSONException {
    if (!"cost".equals(request.optString("action"))) {
      throw new JSONException("unknown action: " + request.opt("action"));
    }
    String origin = request.get("origin").toString();
    String destination = request.get("destination").toString();
    double weight = request.getDouble("weight");
    if (!(weight > 0)) {
      throw new JSONException("weight must be above 0");
    }
    long kg = (long) Math.ceil(weight / 1000);
    JSONArray result = new JSONArray();
    for (String code : request.getString("courier").split(":")) {
      JSONObject courier = rates.optJSONObject(code);
      if (courier == null) {
        throw new JSONException("unknown courier: " + code);
      }
      long perKgExtra = origin.equals(destination) ? 0 : courier.getLong("zone");
      JSONArray services = courier.getJSONArray("services");
      JSONArray costs = new JSONArray();
      for (int i = 0; i < services.length(); i++) {
        JSONObject service = services.getJSONObject(i);
        JSONObject detail = new JSONObject()
            .put("value", service.getLong("base") + kg * (service.getLong("perKg") + perKgExtra))
            .put("etd", service.getString("etd"))
            .put("note", "");
        costs.put(new JSONObject()
            .put("service", service.getString("service"))
            .put("description", service.getString("description"))
            .put("cost", new JSONArray().put(detail)));
      }
      result.put(new JSONObject().put("code", code).put("name", courier.getString("name")).put("costs", costs));
    }
    return result;
  }
}
