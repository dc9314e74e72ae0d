/*
 * Stand-in for the sign-in service that CloudAccount calls; the real service is a server that is
 * not rebuilt here. POST /verify with {"email","password"} answers the matching account of
 * stubs/accounts.json (its id, email and companies, each with role and branding details, without
 * the password) or 401 with {"error":...} for an unknown email or a wrong password.
 */
package signin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SignInService {
  private SignInService() {}
  public static HttpServer start(int port, File accountsFile) throws Exception {
    JSONArray accounts = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), "UTF-8"));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/verify", exchange -> {
      int status = 401; JSONObject reply = new JSONObject();
      try {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        reply.put("error", "Wrong email or password");
        for (int i = 0; i < accounts.length(); i++) {
          JSONObject account = accounts.getJSONObject(i);
          if (account.getString("email").equalsIgnoreCase(body.optString("email")) && account.getString("password").equals(body.optString("password"))) { status = 200; reply = new JSONObject(account.toString()); reply.remove("password"); }
        }
      } catch (Exception error) { status = 400; reply = new JSONObject(); }
      byte[] bytes = reply.toString().getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    });
    server.start();
    return server;
  }
}
