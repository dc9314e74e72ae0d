/*
 * The signed-in account and its chosen company. verify asks the sign-in service, whose address is
 * the manifest's ACCOUNT_SERVICE setting, and keeps its answer (the account id, email and
 * companies with role and branding) in the app's preferences, so the session, and with it the
 * record folder accounts/<accountId>/<orgId>, lasts across restarts until logout forgets it.
 */
package uk.co.dravora.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAccount {
  private final Context context; private final SharedPreferences preferences;
  public CloudAccount(Context context) { this.context = context; preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE); }
  /**
   * "state" only reads; "verify" signs in with email and password and chooses the first company;
   * "select" chooses the company whose id is companyId; "logout" forgets the account. Every action
   * answers with the state that follows it.
   */
  public Object action(String action, JSONObject body) throws Exception {
    if (action.equals("verify")) { JSONObject session = signIn(field(body, "email"), field(body, "password")); save(session.put("orgId", session.getJSONArray("companies").getJSONObject(0).getString("id"))); }
    else if (action.equals("select")) { JSONObject session = session(); if (session == null) throw new Exception("Sign in first"); String id = field(body, "companyId"); if (find(session, id) == null) throw new Exception("You are not a member of that company"); save(session.put("orgId", id)); }
    else if (action.equals("logout")) preferences.edit().remove("session").commit();
    else if (!action.equals("state")) throw new Exception("Unknown account action");
    JSONObject session = session(); JSONObject state = new JSONObject().put("unlocked", session != null);
    if (session != null) state.put("accountId", session.getString("accountId")).put("email", session.getString("email")).put("orgId", session.getString("orgId")).put("companies", session.getJSONArray("companies")).put("company", company());
    return state;
  }
  public boolean unlocked() { return session() != null; }
  public String accountId() { JSONObject session = session(); return session == null ? null : session.optString("accountId"); }
  public String orgId() { JSONObject session = session(); return session == null ? null : session.optString("orgId"); }
  /**
   * The chosen company: id, role and the branding details that reports print.
   */
  public JSONObject company() throws Exception { JSONObject session = session(); if (session == null) throw new Exception("Sign in first"); return find(session, session.getString("orgId")); }
  /**
   * Drafts are kept per account and company; before sign-in they share one guest key.
   */
  public String workspaceKey() { JSONObject session = session(); return session == null ? "toolbox-drafts:guest" : "toolbox-drafts:" + session.optString("accountId") + ":" + session.optString("orgId"); }

  private JSONObject session() { try { String saved = preferences.getString("session", null); return saved == null ? null : new JSONObject(saved); } catch (Exception error) { return null; } }
  private void save(JSONObject session) { preferences.edit().putString("session", session.toString()).commit(); }
  private static JSONObject find(JSONObject session, String id) throws Exception { JSONArray companies = session.getJSONArray("companies"); for (int i = 0; i < companies.length(); i++) if (companies.getJSONObject(i).getString("id").equals(id)) return companies.getJSONObject(i); return null; }
  private static String field(JSONObject body, String name) throws Exception { String value = body == null ? "" : body.optString(name).trim(); if (value.isEmpty()) throw new Exception("Enter your " + (name.equals("companyId") ? "company" : name)); return value; }
  /**
   * POSTs the credentials to <service>verify; a refusal carries the service's error message.
   */
  private JSONObject signIn(String email, String password) throws Exception {
    String service = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("uk.co.dravora.toolbox.ACCOUNT_SERVICE");
    HttpURLConnection connection = (HttpURLConnection) new URL(service + "verify").openConnection();
    try {
      connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setConnectTimeout(10000); connection.setReadTimeout(20000); connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream output = connection.getOutputStream()) { output.write(new JSONObject().put("email", email).put("password", password).toString().getBytes("UTF-8")); }
      int status = connection.getResponseCode();
      JSONObject reply;
      try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count; while (input != null && (count = input.read(buffer)) != -1) bytes.write(buffer, 0, count); reply = new JSONObject(bytes.size() == 0 ? "{}" : bytes.toString("UTF-8")); }
      if (status != 200) throw new Exception(reply.optString("error", "Sign-in failed"));
      return reply;
    } catch (java.io.IOException error) { throw new Exception("The sign-in service cannot be reached"); }
    finally { connection.disconnect(); }
  }
}
