/*
 * Hosts a web app from bundled assets in a WebView and exposes a Java bridge to its script for
 * account actions, local JSON record storage and evidence exports. Records live as one file per id
 * under a per-account, per-organisation folder and are written atomically, with a summary file
 * kept beside each check. Bridge methods call signedIn or selectStore before touching storage, so
 * the store field points at the unlocked account's folder. Exports run on worker threads guarded
 * by the exportInProgress flag; save-to-document exports finish in onActivityResult, which reads
 * the file left in pendingExport.
 */
package uk.co.dravora.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the WebView, its request filtering, the file chooser and camera flow, and the record
 * helpers that the inner Bridge class calls from script.
 */
public class MainActivity extends Activity {
  /**
   * chooser holds the page's pending file-chooser callback and cameraUri the content URI the
   * camera writes into; pendingExport is the file waiting for a save destination; exportInProgress
   * is volatile because worker threads, the UI thread and bridge threads all read and write it.
   */
  private WebView web; private File store; private ValueCallback<Uri[]> chooser; private Uri cameraUri; private File pendingExport; private volatile boolean exportInProgress = false;
  /**
   * Consulted for unlock state, account and organisation ids, company role and branding by nearly
   * every storage path.
   */
  private CloudAccount account;
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    account = new CloudAccount(this);
    // Starts on the shared records folder, which importPilot later reads as its legacy source;
    // selectStore replaces it once an account is unlocked.
    store = new File(getFilesDir(), "records"); store.mkdirs();
    web = new WebView(this); web.setFitsSystemWindows(true); setContentView(web);
    // File access is off, so pages reach assets only through shouldInterceptRequest below; mixed
    // content is never loaded.
    WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The page reaches every Bridge method through this global name.
    web.addJavascriptInterface(new Bridge(), "RMCNative");
    web.setWebViewClient(new WebViewClient() {
      // Returns false, letting the WebView navigate, only for https links on the app asset host;
      // every other URL is consumed by returning true.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // mailto links go to an email app and links to one external https host go to a browser;
        // anything else is dropped without leaving the WebView.
        Uri uri = Uri.parse(url); if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())) return false; if ("mailto".equals(uri.getScheme())) { try { startActivity(new Intent(Intent.ACTION_SENDTO, uri)); } catch (Exception error) { toast("No email app found. Export the evidence and send it later."); } } if ("https".equals(uri.getScheme()) && "acme.example".equals(uri.getHost())) { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception error) { toast("No browser app is available"); } }
        return true;
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Requests to any other host fall through to the empty response, so the page cannot load
        // network resources.
        if ("appassets.androidplatform.net".equals(uri.getHost())) {
          String path = uri.getPath();
          // Rejecting ".." and anything outside /assets/ keeps lookups inside the APK assets; for
          // example "/assets/index.html" opens the asset "index.html".
          if (path != null && !path.contains("..") && path.startsWith("/assets/")) {
            try {
              // The MIME type comes from the extension alone; any extension other than .html, .png
              // or .svg is served as application/octet-stream.
              String type = path.endsWith(".html") ? "text/html" : path.endsWith(".png") ? "image/png" : path.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
              // Strip the "/assets/" prefix to get the asset name
              return new WebResourceResponse(type, "UTF-8", getAssets().open(path.substring(8)));
            } catch (Exception ignored) {}
          }
        }
        // Also reached when the asset cannot be opened, since that exception is swallowed.
        return blocked();
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Each dialog path resolves the JsResult, either by the button or by cancel on back-press,
      // so the page's alert call always returns.
      @Override public boolean onJsAlert(WebView view, String url, String text, JsResult result) { new AlertDialog.Builder(MainActivity.this).setMessage(text).setPositiveButton("OK", (dialog, button) -> result.confirm()).setOnCancelListener(dialog -> result.cancel()).show(); return true; }
      // Yes confirms and both Cancel and dismissal cancel, so the page sees false unless the user
      // taps Yes.
      @Override public boolean onJsConfirm(WebView view, String url, String text, JsResult result) { new AlertDialog.Builder(MainActivity.this).setMessage(text).setPositiveButton("Yes", (dialog, button) -> result.confirm()).setNegativeButton("Cancel", (dialog, button) -> result.cancel()).setOnCancelListener(dialog -> result.cancel()).show(); return true; }
      // The field starts with the page's default value and Save returns whatever the user edited
      // it to.
      @Override public boolean onJsPrompt(WebView view, String url, String text, String value, JsPromptResult result) { EditText input = new EditText(MainActivity.this); input.setText(value); new AlertDialog.Builder(MainActivity.this).setMessage(text).setView(input).setPositiveButton("Save", (dialog, button) -> result.confirm(input.getText().toString())).setNegativeButton("Cancel", (dialog, button) -> result.cancel()).setOnCancelListener(dialog -> result.cancel()).show(); return true; }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An earlier callback still waiting is answered with null first, because the WebView
        // expects every chooser callback to be answered before a new one is used.
        if (chooser != null) chooser.onReceiveValue(null); chooser = callback;
        try {
          // The temporary photo goes into the same cache "shared" folder that exportFolder uses,
          // and the content URI is built from its file name only.
          File folder = new File(getCacheDir(), "shared"); folder.mkdirs(); File photo = File.createTempFile("drawer-", ".jpg", folder);
          cameraUri = Uri.parse("content://uk.co.dravora.toolbox.files/" + photo.getName());
          // Read and write grants plus the ClipData let the camera app write into the content URI.
          Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); camera.setClipData(ClipData.newRawUri("Drawer photo", cameraUri));
          // With capture requested the camera opens directly; if no camera app exists, control
          // falls through to the image picker.
          if (params.isCaptureEnabled()) {
            try { startActivityForResult(camera, 110); return true; }
            catch (ActivityNotFoundException error) { toast("No camera app found. Choose an existing photo instead."); }
          }
          Intent files = new Intent(Intent.ACTION_GET_CONTENT); files.addCategory(Intent.CATEGORY_OPENABLE); files.setType("image/*");
          // Offers the image picker with the camera as an extra choice; both use the same request
          // code, so onActivityResult handles either result.
          Intent chooserIntent = Intent.createChooser(files, "Photograph drawer or choose image"); chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera}); startActivityForResult(chooserIntent, 110); return true;
        } catch (Exception error) { chooser.onReceiveValue(null); chooser = null; toast("Unable to open camera or image picker"); return false; }
      }
    });
    // Loaded through the asset host so the request passes through shouldInterceptRequest.
    web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
  }
  /**
   * An empty text/plain body stands in for every refused request.
   */
  private WebResourceResponse blocked() { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
  /**
   * Routed through runOnUiThread because bridge methods and export workers call it off the main
   * thread.
   */
  private void toast(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }
  /**
   * For the chooser request, a picked item's data URI wins; an OK result with no data means the
   * camera wrote to cameraUri; any other result answers null. For the save request, pendingExport
   * is cleared first so it is used once, then a worker copies the file into the chosen document in
   * 16 KB chunks and clears exportInProgress in finally; cancelling clears it at once.
   */
  @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == 110 && chooser != null) { Uri[] selected = null; if (result == Activity.RESULT_OK) { if (data != null && data.getData() != null) selected = new Uri[]{data.getData()}; else if (cameraUri != null) selected = new Uri[]{cameraUri}; } chooser.onReceiveValue(selected); chooser = null; } else if (code == 210) { File file = pendingExport; pendingExport = null; if (result == Activity.RESULT_OK && data != null && data.getData() != null && file != null) { Uri target = data.getData(); new Thread(() -> { try (FileInputStream input = new FileInputStream(file); OutputStream output = getContentResolver().openOutputStream(target)) { if (output == null) throw new IOException("No output stream"); byte[] buffer = new byte[16384]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); toast("Export saved successfully"); } catch (Exception error) { toast("Could not save the export. Please try again."); } finally { exportInProgress = false; } }).start(); } else { exportInProgress = false; toast("Export cancelled"); } } }
  /**
   * Back goes back in the page's history; with none left it asks for confirmation and only Close
   * finishes the activity.
   */
  @Override public void onBackPressed() { if (web.canGoBack()) { web.goBack(); return; } new AlertDialog.Builder(this).setMessage("Close Toolbox Check? Unsubmitted daily checks are kept as recovery drafts when available.").setPositiveButton("Close", (dialog, button) -> finish()).setNegativeButton("Stay", null).show(); }
  /**
   * Synchronized so two calls cannot both see false and both start; returns false with a toast
   * when an export is already running.
   */
  private synchronized boolean beginExport() { if (exportInProgress) { toast("An export is already being prepared"); return false; } exportInProgress = true; return true; }
  /**
   * Cache "shared" is the folder that the content URIs built elsewhere in this class name files
   * from.
   */
  private File exportFolder() { File directory = new File(getCacheDir(), "shared"); directory.mkdirs(); return directory; }
  /**
   * The flag stays set until onActivityResult handles the save request; it is cleared here only if
   * the document picker cannot be launched.
   */
  private void saveExport(File file, String mime) { runOnUiThread(() -> { try { pendingExport = file; Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT); request.addCategory(Intent.CATEGORY_OPENABLE); request.setType(mime); request.putExtra(Intent.EXTRA_TITLE, file.getName()); startActivityForResult(request, 210); } catch (Exception error) { exportInProgress = false; toast("No document save picker is available. Please install a file manager."); } }); }
  /**
   * UTC time in ISO-8601 form with milliseconds and a literal Z; Locale.ROOT keeps the digits
   * ASCII whatever the device language.
   */
  private String timestamp() { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("UTC")); return format.format(new Date()); }
  /**
   * Only the three record folders and ids of letters, digits and hyphens pass, so no separator or
   * dot can move the file out of its folder; for example ("checks", "ab-12") gives
   * store/checks/ab-12.json.
   */
  private File location(String type, String id) throws Exception { if (!type.matches("toolboxes|checks|summaries") || !id.matches("[a-zA-Z0-9-]+")) throw new Exception("Invalid record ID"); File directory = new File(store, type); directory.mkdirs(); return new File(directory, id + ".json"); }
  /**
   * A missing record surfaces as FileNotFoundException, which syncRecord depends on to tell a new
   * record from an existing one.
   */
  private JSONObject read(String type, String id) throws Exception { AtomicFile file = new AtomicFile(location(type, id)); try (InputStream input = file.openRead()) { return new JSONObject(new String(bytes(input), "UTF-8")); } }
  /**
   * Reads the stream to its end into memory.
   */
  private byte[] bytes(InputStream input) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return output.toByteArray(); }
  /**
   * startWrite and finishWrite replace the whole file in one step; on any failure failWrite
   * discards the partial write, keeping the previous content, and the error is rethrown.
   */
  private void write(String type, String id, JSONObject value) throws Exception { AtomicFile file = new AtomicFile(location(type, id)); FileOutputStream stream = null; try { stream = file.startWrite(); stream.write(value.toString().getBytes("UTF-8")); file.finishWrite(stream); } catch (Exception error) { if (stream != null) file.failWrite(stream); throw error; } }
  /**
   * Newest-modified files come first; each is re-read through read, so one unreadable file fails
   * the whole list, while a missing folder gives an empty array.
   */
  private JSONArray list(String type) throws Exception { JSONArray result = new JSONArray(); File[] files = new File(store, type).listFiles((dir, name) -> name.matches("[a-zA-Z0-9-]+[.]json")); if (files != null) { Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified())); for (File file : files) result.put(read(type, file.getName().replace(".json", ""))); } return result; }
  private void require(boolean condition, String error) throws Exception { if (!condition) throw new Exception(error); }
  /**
   * Accepts only JPEG data URLs shorter than 2,200,000 characters.
   */
  private boolean photo(String value) { return value.startsWith("data:image/jpeg;base64,") && value.length() < 2_200_000; }
  /**
   * missing counts findings with status "missing" across all drawers, while extras counts drawers
   * whose extras text is not blank; two drawers with findings [missing, present] and [missing],
   * one noting extras, give missing 2 and extras 1.
   */
  private JSONObject summary(JSONObject check) throws Exception { JSONArray drawers = check.getJSONArray("drawers"); int missing = 0, extras = 0; for (int d = 0; d < drawers.length(); d++) { JSONObject drawer = drawers.getJSONObject(d); if (!drawer.optString("extras").trim().isEmpty()) extras++; JSONArray findings = drawer.getJSONArray("findings"); for (int f = 0; f < findings.length(); f++) if (findings.getJSONObject(f).optString("status").equals("missing")) missing++; } return new JSONObject().put("id", check.getString("id")).put("timestamp", check.getString("timestamp")).put("toolboxName", check.getString("toolboxName")).put("toolboxId", check.getString("toolboxId")).put("name", check.getString("name")).put("missing", missing).put("extras", extras); }
  /**
   * Rebuilds only summaries that are absent for an existing check; summaries already present are
   * never rewritten.
   */
  private void repairSummaries() throws Exception { File[] files = new File(store, "checks").listFiles((dir, name) -> name.matches("[a-zA-Z0-9-]+[.]json")); if (files == null) return; for (File file : files) { String id = file.getName().replace(".json", ""); File summary = location("summaries", id); if (!summary.exists()) write("summaries", id, summary(read("checks", id))); } }
  /**
   * Successful bridge replies share the shape {"ok":true,"data":...}.
   */
  private JSONObject envelope(Object data) throws Exception { return new JSONObject().put("ok", true).put("data", data); }
  /**
   * Each account and organisation pair gets its own folder, so records never mix across them.
   */
  private void selectStore() throws Exception { store = new File(getFilesDir(), "accounts/" + account.accountId() + "/" + account.orgId()); store.mkdirs(); }
  /**
   * Required before storage access so an unlocked session also has its store selected.
   */
  private void signedIn() throws Exception { require(account.unlocked(), "Unlock your account first"); selectStore(); }

  /**
   * Script calls arrive off the main thread; the synchronized methods serialize on this Bridge
   * instance, and failures come back as {"ok":false,...} instead of thrown exceptions.
   */
  public class Bridge {
    /**
     * An empty payload means no body; select, logout and verify are refused during an export
     * because the selectStore run after each action may repoint store while the worker is still
     * reading records.
     */
    @JavascriptInterface public synchronized String account(String action, String payload) { try { JSONObject body = payload.isEmpty() ? null : new JSONObject(payload); require(!exportInProgress || !(action.equals("select") || action.equals("logout") || action.equals("verify")), "Wait for the current export to finish"); Object result = account.action(action, body); if (account.unlocked()) selectStore(); return envelope(result).toString(); } catch (Exception error) { try { return new JSONObject().put("ok", false).put("error", error.getMessage() == null ? "Account request failed" : error.getMessage()).toString(); } catch (Exception ignored) { return "{\"ok\":false,\"error\":\"Account request failed\"}"; } } }
    /**
     * Owner only; copies records from the shared records folder into the current account store,
     * skipping ids that already exist, marks each pending at cloud version 0, stamps checks with
     * company branding and id plus a summary, and returns how many were copied.
     */
    @JavascriptInterface public synchronized String importPilot() { try { signedIn(); require(account.company().getString("role").equals("owner"), "Only the company owner can import pilot records"); int count = 0; File legacy = new File(getFilesDir(), "records"); for (String type : new String[]{"toolboxes", "checks"}) { File[] files = new File(legacy, type).listFiles((dir, name) -> name.matches("[a-zA-Z0-9-]+[.]json")); if (files == null) continue; for (File file : files) { String id = file.getName().replace(".json", ""); if (location(type, id).exists()) continue; JSONObject value; try (InputStream input = new FileInputStream(file)) { value = new JSONObject(new String(bytes(input), "UTF-8")); } value.put("_pending", true).put("_cloudVersion", 0).put("importedFromLocalPilot", true); if (type.equals("checks")) value.put("branding", account.company().getJSONObject("details")).put("companyId", account.orgId()); write(type, id, value); if (type.equals("checks")) write("summaries", id, summary(value)); count++; } } return envelope(count).toString(); } catch (Exception error) { try { return new JSONObject().put("ok", false).put("error", error.getMessage()).toString(); } catch (Exception ignored) { return "{\"ok\":false}"; } } }
    /**
     * Returns the value unwrapped and without an unlock check.
     */
    @JavascriptInterface public String workspaceKey() { return account.workspaceKey(); }
    /**
     * WebView calls must run on the UI thread.
     */
    @JavascriptInterface public void reloadAccount() { runOnUiThread(() -> web.reload()); }
    /**
     * Stores a downloaded record, refusing when the local copy still has pending changes; a
     * missing local file is fine, any other read error aborts; the copy is saved as not pending and
     * a check's summary is rebuilt.
     */
    @JavascriptInterface public synchronized String syncRecord(String type, String payload) { try { signedIn(); require(type.equals("toolboxes") || type.equals("checks"), "Invalid record type"); JSONObject value = new JSONObject(payload); String id = value.getString("id"); JSONObject local = null; try { local = read(type, id); } catch (FileNotFoundException ignored) {} if (local != null && local.optBoolean("_pending")) throw new Exception("This tablet has unsynced changes. Sync those before downloading a replacement."); value.put("_pending", false); write(type, id, value); if (type.equals("checks")) write("summaries", id, summary(value)); return envelope(value).toString(); } catch (Exception error) { try { return new JSONObject().put("ok", false).put("error", error.getMessage()).toString(); } catch (Exception ignored) { return "{\"ok\":false}"; } } }
    /**
     * Clears the pending mark and records the cloud version; any failure, including an unknown id,
     * returns {"ok":false} without a message.
     */
    @JavascriptInterface public synchronized String markSynced(String type, String id, int version) { try { signedIn(); require(type.equals("toolboxes") || type.equals("checks"), "Invalid record type"); JSONObject value = read(type, id); value.put("_pending", false).put("_cloudVersion", version); write(type, id, value); return envelope(true).toString(); } catch (Exception ignored) { return "{\"ok\":false}"; } }
    /**
     * Dispatches on path and on whether a payload was given: status, list or create toolboxes,
     * list check summaries, read one check as "checks/<id>", or submit a check; any other path is
     * refused.
     */
    @JavascriptInterface public synchronized String api(String path, String payload) {
      try {
        JSONObject body = payload.isEmpty() ? null : new JSONObject(payload); require(account.unlocked(), "Sign in or unlock your account first"); selectStore(); Object result;
        // Creating a toolbox needs owner role, a name, 1–20 drawers with unique ids, a JPEG photo
        // and empty-drawer photo each, and 1–100 tools per drawer. Tool bounds are percentages
        // whose edges must stay within 100.01, so x 60 with w 40.005 passes; defaults of -1, 0 or
        // 101 make absent keys fail. Accepted toolboxes get a random UUID, createdAt and a pending
        // mark.
        if (path.equals("status")) result = new JSONObject().put("ai", true).put("offlineVision", true).put("email", false).put("offline", true);
        else if (path.equals("toolboxes") && body == null) result = list("toolboxes");
        else if (path.equals("toolboxes")) { require(account.company().getString("role").equals("owner"), "Only the company owner can publish toolbox references"); require(!body.optString("name").trim().isEmpty(), "Enter a trolley name"); JSONArray drawers = body.getJSONArray("drawers"); require(drawers.length() > 0 && drawers.length() <= 20, "Add 1–20 drawers"); Set<String> drawerIds = new HashSet<>(); for (int d = 0; d < drawers.length(); d++) { JSONObject drawer = drawers.getJSONObject(d); require(drawerIds.add(drawer.getString("id")), "Duplicate drawer ID"); require(!drawer.optString("name").trim().isEmpty() && photo(drawer.optString("photo")), "Every drawer needs a name and photo"); require(photo(drawer.optString("emptyPhoto")), "Every drawer needs an empty reference photograph for offline comparison"); JSONArray tools = drawer.getJSONArray("tools"); require(tools.length() > 0 && tools.length() <= 100, "Label each drawer’s tool positions"); for (int t = 0; t < tools.length(); t++) { JSONObject tool = tools.getJSONObject(t); JSONObject bounds = tool.optJSONObject("bounds"); require(bounds != null && bounds.optDouble("x", -1) >= 0 && bounds.optDouble("y", -1) >= 0 && bounds.optDouble("w", 0) > 0 && bounds.optDouble("h", 0) > 0 && bounds.optDouble("x", 101) + bounds.optDouble("w", 101) <= 100.01 && bounds.optDouble("y", 101) + bounds.optDouble("h", 101) <= 100.01, "Label a valid region around every tool"); require(!tool.optString("name").trim().isEmpty() && tool.optInt("qty") >= 1 && tool.optInt("qty") <= 1000 && tool.optDouble("x", -1) >= 0 && tool.optDouble("x", 101) <= 100 && tool.optDouble("y", -1) >= 0 && tool.optDouble("y", 101) <= 100, "Invalid tool label"); } } String id = UUID.randomUUID().toString(); result = body.put("id", id).put("createdAt", timestamp()).put("_pending", true).put("_cloudVersion", 0); write("toolboxes", id, (JSONObject) result); }
        else if (path.equals("checks") && body == null) { repairSummaries(); result = list("summaries"); }
        else if (path.startsWith("checks/")) result = read("checks", path.substring(7));
        else if (path.equals("checks")) {
          // The referenced toolbox must exist; the printed name and a PNG signature under 300,000
          // characters are required, and the reviewed drawer count must equal the reference.
          JSONObject toolbox = read("toolboxes", body.getString("toolboxId")); require(!body.optString("name").trim().isEmpty() && body.optString("signature").startsWith("data:image/png;base64,") && body.optString("signature").length() < 300_000, "Printed name and signature required"); JSONArray reviewedDrawers = body.getJSONArray("drawers"); JSONArray originalDrawers = toolbox.getJSONArray("drawers"); require(reviewedDrawers.length() == originalDrawers.length(), "Check every drawer"); int missing = 0, extras = 0;
          // Drawers and findings are matched to the reference by position, requiring equal ids, a
          // reviewed flag, a photo and matching tool names; only present or missing is accepted
          // and qty is copied from the reference. The stored check embeds the toolbox as a
          // snapshot plus branding and ids, and its summary is built inline with the same counting
          // rules as summary.
          for (int d = 0; d < originalDrawers.length(); d++) { JSONObject original = originalDrawers.getJSONObject(d); JSONObject reviewed = reviewedDrawers.getJSONObject(d); require(original.getString("id").equals(reviewed.getString("id")) && reviewed.optBoolean("reviewed") && photo(reviewed.optString("photo")), "Photograph and review every drawer"); JSONArray originalTools = original.getJSONArray("tools"); JSONArray findings = reviewed.getJSONArray("findings"); require(originalTools.length() == findings.length(), "Review every tool"); reviewed.put("name", original.getString("name")).put("method", reviewed.optString("engineVersion").equals("1.0") ? "offline-calibrated-comparison" : "offline-manual"); for (int t = 0; t < originalTools.length(); t++) { JSONObject originalTool = originalTools.getJSONObject(t); JSONObject finding = findings.getJSONObject(t); require(originalTool.getString("name").equals(finding.getString("name")), "Tool labels do not match reference"); require(finding.optString("status").equals("present") || finding.optString("status").equals("missing"), "Resolve every uncertain tool before signing"); finding.put("qty", originalTool.getInt("qty")); if (finding.getString("status").equals("missing")) missing++; } if (!reviewed.optString("extras").trim().isEmpty()) extras++; } String id = UUID.randomUUID().toString(); String stamp = timestamp(); body.put("id", id).put("timestamp", stamp).put("toolboxName", toolbox.getString("name")).put("reference", toolbox).put("submittedBy", "Offline tablet").put("timestampSource", "Tablet device clock").put("branding", account.company().getJSONObject("details")).put("companyId", account.orgId()).put("accountId", account.accountId()).put("_pending", true); write("checks", id, body); result = new JSONObject().put("id", id).put("timestamp", stamp).put("toolboxName", toolbox.getString("name")).put("toolboxId", toolbox.getString("id")).put("name", body.getString("name")).put("missing", missing).put("extras", extras); write("summaries", id, (JSONObject) result);
        } else throw new Exception("This feature is not available offline");
        // Every branch that returns wraps its result in the success envelope.
        return envelope(result).toString();
      } catch (Exception error) { try { return new JSONObject().put("ok", false).put("error", error.getMessage() == null ? "Could not save record" : error.getMessage()).toString(); } catch (Exception ignored) { return "{\"ok\":false,\"error\":\"Could not save record\"}"; } }
    }
    /**
     * Runs on the UI thread; writes the page's JSON and HTML to cache files named by the record
     * id, which must match the same id pattern as storage, then shares both; any failure shows a
     * single generic toast.
     */
    @JavascriptInterface public void exportEvidence(String json, String html) { runOnUiThread(() -> {
      try {
        signedIn(); String id = new JSONObject(json).getString("id"); if (!id.matches("[a-zA-Z0-9-]+")) throw new Exception(); File folder = new File(getCacheDir(), "shared"); folder.mkdirs(); File jsonFile = new File(folder, "Acme-Toolbox-" + id + ".json"); File htmlFile = new File(folder, "Acme-Toolbox-" + id + ".html");
        try (FileOutputStream stream = new FileOutputStream(jsonFile)) { stream.write(json.getBytes("UTF-8")); } try (FileOutputStream stream = new FileOutputStream(htmlFile)) { stream.write(html.getBytes("UTF-8")); }
        // The ClipData carries both URIs so the read grant reaches the receiving app.
        ArrayList<Uri> uris = new ArrayList<>(); uris.add(Uri.parse("content://uk.co.dravora.toolbox.files/" + htmlFile.getName())); uris.add(Uri.parse("content://uk.co.dravora.toolbox.files/" + jsonFile.getName())); Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE); send.setType("application/octet-stream"); send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); ClipData clip = ClipData.newRawUri("Acme evidence", uris.get(0)); clip.addItem(new ClipData.Item(uris.get(1))); send.setClipData(clip); startActivity(Intent.createChooser(send, "Save or share inspection evidence"));
      } catch (Exception error) { toast("Could not export evidence"); }
    }); }
    /**
     * The address is checked before the export flag is taken, so a bad address never blocks later
     * exports.
     */
    @JavascriptInterface public void emailCheck(String id, String recipient) {
      if (!recipient.matches("[^\\s@]+@[^\\s@]+[.][^\\s@]+")) { toast("Enter a valid email address"); return; }
      // From here every path must clear exportInProgress.
      if (!beginExport()) return; toast("Preparing the full PDF check for email...");
      new Thread(() -> {
        try {
          // The PDF is rendered on this worker thread, and the attachment URI is built from the
          // rendered file's name.
          signedIn(); JSONObject check = read("checks", id); File output = new File(exportFolder(), "Acme-Check-" + id + ".pdf");
          Uri attachment = Uri.parse("content://uk.co.dravora.toolbox.files/" + ReportFiles.pdf(MainActivity.this, check, output).getName());
          String message = "Acme Toolbox Check\n" + check.optString("toolboxName") + "\nChecked by " + check.optString("name") + "\n" + check.optString("timestamp") + "\n\nThe attached PDF includes findings, drawer photographs, printed name and signature.";
          // The flag is cleared in finally once the email chooser opens or fails, not when the
          // email is sent.
          runOnUiThread(() -> { try { Intent send = new Intent(Intent.ACTION_SEND); send.setType("application/pdf"); send.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient}); send.putExtra(Intent.EXTRA_SUBJECT, "Toolbox check - " + check.optString("toolboxName")); send.putExtra(Intent.EXTRA_TEXT, message); send.putExtra(Intent.EXTRA_STREAM, attachment); send.setClipData(ClipData.newRawUri("Signed toolbox check", attachment)); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(send, "Choose your email app")); } catch (Exception error) { toast("No sharing app is available. Export the PDF and email it later."); } finally { exportInProgress = false; } });
        } catch (Exception error) { exportInProgress = false; toast("Could not prepare the PDF. Please try again."); }
      }).start();
    }
    /**
     * The flag stays set after a successful render until the save result arrives.
     */
    @JavascriptInterface public void exportPDF(String id) {
      if (!beginExport()) return; toast("Preparing PDF...");
      new Thread(() -> { try { signedIn(); JSONObject check = read("checks", id); File output = new File(exportFolder(), "Acme-Check-" + id + ".pdf"); File pdf = ReportFiles.pdf(MainActivity.this, check, output); saveExport(pdf, "application/pdf"); } catch (Exception error) { exportInProgress = false; toast("Could not prepare the PDF"); } }).start();
    }
    /**
     * An empty id list is refused; the stamp in device-local time names both files, the CSV is
     * always built, and with includePdfs it goes into a ZIP that is saved instead of it.
     */
    @JavascriptInterface public void exportHistory(String visibleIdsJson, boolean includePdfs) {
      if (!beginExport()) return; toast(includePdfs ? "Preparing history ZIP with reports and photographs..." : "Preparing history CSV...");
      new Thread(() -> {
        try {
          signedIn(); JSONArray visibleIds = new JSONArray(visibleIdsJson); if (visibleIds.length() == 0) throw new Exception("No records"); String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
          File csv = ReportFiles.csv(visibleIds, new File(exportFolder(), "Acme-History-" + stamp + ".csv"), id -> read("checks", id));
          if (includePdfs) { File zip = ReportFiles.history(MainActivity.this, visibleIds, csv, new File(exportFolder(), "Acme-History-" + stamp + ".zip"), id -> read("checks", id)); saveExport(zip, "application/zip"); } else saveExport(csv, "text/csv");
        } catch (Exception error) { exportInProgress = false; toast("Could not prepare history export. Check available storage and try again."); }
      }).start();
    }
    /**
     * Returns the logo as a PNG data URL, or an empty string when the asset cannot be read.
     */
    @JavascriptInterface public String brandLogo() { try (InputStream input = getAssets().open("rmc-digital-logo.png")) { return "data:image/png;base64," + Base64.encodeToString(bytes(input), Base64.NO_WRAP); } catch (Exception error) { return ""; } }
    /**
     * Prints the page's current content through the WebView print adapter with default attributes.
     */
    @JavascriptInterface public void print() { runOnUiThread(() -> ((PrintManager) getSystemService(PRINT_SERVICE)).print("Acme Toolbox Check", web.createPrintDocumentAdapter("Acme Toolbox Check"), new PrintAttributes.Builder().build())); }
  }
}
