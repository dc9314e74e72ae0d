package uk.co.dravora.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import print.ShadowPrintManager;

/**
 * Drives MainActivity's RMCNative Bridge as the page does, against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /** One-pixel images, whole, since the host refuses to decode a cut-off one. */
  private static final String JPEG = "data:image/jpeg;base64,/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAABAAEBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/APn+v//Z",
    PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
  /**
   * before is the set of threads alive once the activity is set up, so settle waits only for
   * threads that a test's own calls start.
   */
  private HttpServer service; private Activity activity; private WebView web; private MainActivity.Bridge bridge; private Set<Thread> before;

  /**
   * The WebView is taken as the first child of the content view. The bridge is the object
   * registered under RMCNative, cast so that tests can call its methods directly instead of
   * through reflection.
   */
  @Before public void open() throws Exception {
    service = Start.signInService();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("RMCNative");
    // The snapshot is taken after setup() on purpose: threads left running by activity start-up
    // are excluded, so settle never waits on them.
    before = new HashSet<>(Thread.getAllStackTraces().keySet());
  }
  @After public void close() { service.stop(0); }

  private JSONObject reply(String json) throws Exception { return new JSONObject(json); }
  private JSONObject signIn() throws Exception { return reply(bridge.account("verify", "{\"email\":\"sam@northfield.example\",\"password\":\"spanner-42\"}")); }
  /**
   * The raw reply is the assertion message, so a failed case prints the whole JSON. optString
   * returns an empty string when the reply has no error field.
   */
  private String error(String json) throws Exception { JSONObject reply = reply(json); assertFalse(json, reply.getBoolean("ok")); return reply.optString("error"); }
  /**
   * A valid reference with one drawer d1 holding one labelled tool. The name holds a comma, a
   * quote and a line break so the CSV export test sees quoting. With x 60 and w 40.005 the region
   * ends at 100.005 and is accepted, while the validation case with w 40.02 is refused.
   */
  private static JSONObject toolbox() throws Exception {
    return new JSONObject().put("name", "Trolley, \"7\"\nbay 2").put("drawers", new JSONArray().put(new JSONObject().put("id", "d1").put("name", "Top").put("photo", JPEG).put("emptyPhoto", JPEG)
      .put("tools", new JSONArray().put(new JSONObject().put("name", "Spanner").put("qty", 2).put("x", 10).put("y", 10).put("bounds", new JSONObject().put("x", 60).put("y", 5).put("w", 40.005).put("h", 20))))));
  }
  /**
   * Each call publishes a new reference and returns the id the app assigned it.
   */
  private String createToolbox() throws Exception { return reply(bridge.api("toolboxes", toolbox().toString())).getJSONObject("data").getString("id"); }
  /**
   * A valid check for drawer d1 with a PNG signature, one reviewed drawer, extras text and one
   * finding for the reference's only tool with the given status.
   */
  private static JSONObject check(String toolboxId, String status) throws Exception {
    return new JSONObject().put("toolboxId", toolboxId).put("name", "Sam").put("signature", PNG).put("drawers", new JSONArray().put(new JSONObject().put("id", "d1").put("reviewed", true).put("photo", JPEG).put("extras", "rag")
      .put("findings", new JSONArray().put(new JSONObject().put("name", "Spanner").put("status", status)))));
  }
  /**
   * Creates a fresh toolbox for every call and reports its one tool missing. The listing test
   * therefore expects missing 1 and, from the extras text, extras 1.
   */
  private String submitCheck() throws Exception { return reply(bridge.api("checks", check(createToolbox(), "missing").toString())).getJSONObject("data").getString("id"); }
  private void settle() throws Exception { Start.settle(before); }
  /** Answers the pending create-document request with a file and returns the saved file. */
  private File save() throws Exception {
    // settle must run first so the export's worker has reached the create-document request;
    // anything other than request 210 fails here.
    settle(); IntentForResult request = shadowOf(activity).getNextStartedActivityForResult(); assertEquals(210, request.requestCode);
    File target = new File(activity.getCacheDir(), "saved-" + request.intent.getStringExtra(Intent.EXTRA_TITLE));
    // Handing back a file URI stands in for the document picker. The second settle waits for the
    // app to write the file before the toast is read.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target))); settle();
    assertEquals("Export saved successfully", ShadowToast.getTextOfLatestToast()); return target;
  }
  /**
   * Reads through the content resolver, so provider URIs are opened the same way a receiving app
   * would open them.
   */
  private byte[] open(Uri uri) throws Exception { try (InputStream input = activity.getContentResolver().openInputStream(uri)) { return input.readAllBytes(); } }
  /**
   * Decodes only the first length bytes, enough to compare a file signature such as %PDF.
   */
  private static String start(byte[] data, int length) { return new String(data, 0, length); }
  /** The intent inside the chooser that the last startActivity opened. */
  private Intent chosen() { Intent chooser = shadowOf(activity).getNextStartedActivity(); assertEquals(Intent.ACTION_CHOOSER, chooser.getAction()); return chooser.getParcelableExtra(Intent.EXTRA_INTENT); }

  /**
   * The page URL is on the asset host. Asking the WebViewClient to intercept a main-frame GET for
   * that URL must return a body that mentions RMCNative, showing that index.html is served from
   * the assets.
   */
  @Test public void pageIsServedFromAssets() throws Exception {
    assertEquals("https://appassets.androidplatform.net/assets/index.html", web.getUrl());
    assertTrue(new String(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new android.webkit.WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(web.getUrl()); } public boolean isForMainFrame() { return true; } public boolean isRedirect() { return false; } public boolean hasGesture() { return false; } public String getMethod() { return "GET"; } public java.util.Map<String, String> getRequestHeaders() { return null; }
    }).getData().readAllBytes()).contains("RMCNative"));
  }

  /**
   * The order matters. State is locked before sign-in, and a wrong password gives the service's
   * message. Signing in selects the first company, where the account is owner, out of two.
   * Choosing a company the account is not in is refused, and choosing the second one yields the
   * member role. After logout, api calls are refused.
   */
  @Test public void accountSignsInSelectsAndLogsOut() throws Exception {
    assertFalse(reply(bridge.account("state", "")).getJSONObject("data").getBoolean("unlocked"));
    assertEquals("Wrong email or password", error(bridge.account("verify", "{\"email\":\"sam@northfield.example\",\"password\":\"spanner\"}")));
    JSONObject state = signIn().getJSONObject("data");
    assertEquals("org-north", state.getString("orgId")); assertEquals("owner", state.getJSONObject("company").getString("role")); assertEquals(2, state.getJSONArray("companies").length());
    assertEquals("You are not a member of that company", error(bridge.account("select", "{\"companyId\":\"org-west\"}")));
    assertEquals("member", reply(bridge.account("select", "{\"companyId\":\"org-east\"}")).getJSONObject("data").getJSONObject("company").getString("role"));
    assertFalse(reply(bridge.account("logout", "")).getJSONObject("data").getBoolean("unlocked"));
    assertEquals("Sign in or unlock your account first", error(bridge.api("toolboxes", "")));
  }

  /**
   * exportPDF leaves its create-document request unanswered, so the export counts as running
   * through every refusal below. Only save answers it, and after that logout is allowed again.
   */
  @Test public void accountChangesWaitForARunningExport() throws Exception {
    signIn(); bridge.exportPDF(submitCheck()); settle();
    for (String action : new String[]{"select", "logout", "verify"}) assertEquals("Wait for the current export to finish", error(bridge.account(action, "{\"companyId\":\"org-east\"}")));
    // A second export is refused with a toast rather than a JSON reply, because the export calls
    // return nothing.
    bridge.exportHistory("[]", false); assertEquals("An export is already being prepared", ShadowToast.getTextOfLatestToast());
    save(); assertTrue(reply(bridge.account("logout", "")).getBoolean("ok"));
  }

  /**
   * The key joins account id and company id. After reloadAccount, settle runs the main looper, and
   * exactly one WebView reload is recorded.
   */
  @Test public void workspaceKeyFollowsTheCompanyAndReloadReloadsThePage() throws Exception {
    signIn(); assertEquals("toolbox-drafts:acc-1001:org-north", bridge.workspaceKey());
    bridge.reloadAccount(); settle(); assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test public void statusAndOfflineRefusal() throws Exception {
    // The status reply marks the app offline, and users is one endpoint that is refused in that
    // state.
    signIn(); assertTrue(reply(bridge.api("status", "")).getJSONObject("data").getBoolean("offline"));
    assertEquals("This feature is not available offline", error(bridge.api("users", "")));
  }

  @Test public void toolboxIsCreatedAndListed() throws Exception {
    signIn(); String id = createToolbox();
    JSONArray list = reply(bridge.api("toolboxes", "")).getJSONArray("data");
    // A newly created toolbox is listed with _pending true until it is marked synced.
    assertEquals(1, list.length()); assertEquals(id, list.getJSONObject(0).getString("id")); assertTrue(list.getJSONObject(0).getBoolean("_pending"));
  }

  @Test public void toolboxValidationMessages() throws Exception {
    signIn();
    // Each case gives a slash path into the valid body, the JSON text to put there, and the
    // expected message.
    String[][] cases = {{"name", "\" \"", "Enter a trolley name"}, {"drawers", "[]", "Add 1–20 drawers"}, {"drawers/0/photo", "\"data:image/png;base64,x\"", "Every drawer needs a name and photo"},
      {"drawers/0/emptyPhoto", "\"\"", "Every drawer needs an empty reference photograph for offline comparison"}, {"drawers/0/tools", "[]", "Label each drawer’s tool positions"},
      {"drawers/0/tools/0/bounds", "{\"x\":60,\"y\":5,\"w\":40.02,\"h\":20}", "Label a valid region around every tool"}, {"drawers/0/tools/0/qty", "0", "Invalid tool label"}, {"drawers/0/tools/0/x", "101", "Invalid tool label"}};
    for (String[] test : cases) {
      // The walk stops at the parent of the last segment. For drawers/0/tools/0/qty it goes body,
      // drawers, index 0, tools, index 0, and then qty is set to the parsed value 0, which gives
      // Invalid tool label.
      JSONObject body = toolbox(); String[] path = test[0].split("/"); Object target = body;
      for (int i = 0; i < path.length - 1; i++) target = target instanceof JSONObject ? ((JSONObject) target).get(path[i]) : ((JSONArray) target).get(Integer.parseInt(path[i]));
      ((JSONObject) target).put(path[path.length - 1], new org.json.JSONTokener(test[1]).nextValue());
      // test[0] is the assertion message, so a failure names the path that broke.
      assertEquals(test[0], test[2], error(bridge.api("toolboxes", body.toString())));
    }
    // The same drawer object is appended again, so two drawers share id d1.
    JSONObject twice = toolbox(); twice.getJSONArray("drawers").put(twice.getJSONArray("drawers").get(0));
    assertEquals("Duplicate drawer ID", error(bridge.api("toolboxes", twice.toString())));
    // After switching to the company where the account is a member, publishing a valid reference
    // is refused.
    bridge.account("select", "{\"companyId\":\"org-east\"}");
    assertEquals("Only the company owner can publish toolbox references", error(bridge.api("toolboxes", toolbox().toString())));
  }

  @Test public void checkIsSubmittedListedAndRead() throws Exception {
    signIn(); String id = submitCheck();
    JSONObject summary = reply(bridge.api("checks", "")).getJSONArray("data").getJSONObject(0);
    assertEquals(id, summary.getString("id")); assertEquals(1, summary.getInt("missing")); assertEquals(1, summary.getInt("extras"));
    JSONObject check = reply(bridge.api("checks/" + id, "")).getJSONObject("data");
    // The finding sent had only a name and a status, yet the stored check reports qty 2, the
    // quantity from the reference. Branding comes from the signed-in company.
    assertEquals(2, check.getJSONArray("drawers").getJSONObject(0).getJSONArray("findings").getJSONObject(0).getInt("qty")); assertEquals("Northfield Engineering Ltd", check.getJSONObject("branding").getString("name"));
  }

  @Test public void checkValidationMessages() throws Exception {
    signIn(); String toolboxId = createToolbox();
    // Each case changes one field of an otherwise valid check. A JPEG data URL as the signature is
    // refused with the same message as a missing signature.
    assertEquals("Printed name and signature required", error(bridge.api("checks", check(toolboxId, "present").put("signature", JPEG).toString())));
    // An empty status counts as an unresolved tool.
    assertEquals("Resolve every uncertain tool before signing", error(bridge.api("checks", check(toolboxId, "").toString())));
    JSONObject body = check(toolboxId, "present"); body.getJSONArray("drawers").getJSONObject(0).put("reviewed", false);
    assertEquals("Photograph and review every drawer", error(bridge.api("checks", body.toString())));
    body = check(toolboxId, "present"); body.getJSONArray("drawers").getJSONObject(0).getJSONArray("findings").getJSONObject(0).put("name", "Hammer");
    assertEquals("Tool labels do not match reference", error(bridge.api("checks", body.toString())));
    body = check(toolboxId, "present"); body.getJSONArray("drawers").getJSONObject(0).getJSONArray("findings").put(new JSONObject().put("name", "Hammer").put("status", "present"));
    assertEquals("Review every tool", error(bridge.api("checks", body.toString())));
    // Listing drawer d1 twice is refused with the drawer-coverage message.
    body = check(toolboxId, "present"); body.getJSONArray("drawers").put(body.getJSONArray("drawers").get(0));
    assertEquals("Check every drawer", error(bridge.api("checks", body.toString())));
  }

  @Test public void missingSummaryIsRepaired() throws Exception {
    signIn(); String id = submitCheck();
    // Deletes the check's summary file from the account and company record folder. The listing
    // must still return the check.
    assertTrue(new File(activity.getFilesDir(), "accounts/acc-1001/org-north/summaries/" + id + ".json").delete());
    assertEquals(id, reply(bridge.api("checks", "")).getJSONArray("data").getJSONObject(0).getString("id"));
  }

  @Test public void pilotRecordsAreImportedByTheOwnerOnly() throws Exception {
    // Pilot records sit in records/checks under the files folder, outside any account folder,
    // until an owner imports them.
    File legacy = new File(activity.getFilesDir(), "records/checks"); legacy.mkdirs();
    Files.write(new File(legacy, "pilot-1.json").toPath(), new JSONObject().put("id", "pilot-1").put("timestamp", "2026-01-01T00:00:00.000Z").put("toolboxName", "Old").put("toolboxId", "t").put("name", "Jo").put("drawers", new JSONArray()).toString().getBytes("UTF-8"));
    signIn(); bridge.account("select", "{\"companyId\":\"org-east\"}");
    assertEquals("Only the company owner can import pilot records", error(bridge.importPilot()));
    bridge.account("select", "{\"companyId\":\"org-north\"}");
    // A second import returns 0, so records that were already imported are not copied again.
    assertEquals(1, reply(bridge.importPilot()).getInt("data")); assertEquals(0, reply(bridge.importPilot()).getInt("data"));
    JSONObject imported = reply(bridge.api("checks/pilot-1", "")).getJSONObject("data");
    // The imported record is flagged and assigned to the company chosen at import time.
    assertTrue(imported.getBoolean("importedFromLocalPilot")); assertEquals("org-north", imported.getString("companyId"));
  }

  @Test public void syncRecordAndMarkSynced() throws Exception {
    signIn(); String id = submitCheck(); JSONObject cloud = reply(bridge.api("checks/" + id, "")).getJSONObject("data");
    // A cloud copy cannot replace a record that still has unsynced local changes.
    assertEquals("This tablet has unsynced changes. Sync those before downloading a replacement.", error(bridge.syncRecord("checks", cloud.toString())));
    // Marking an unknown id synced answers exactly {"ok":false}, with no error text.
    assertTrue(reply(bridge.markSynced("checks", id, 3)).getBoolean("ok")); assertEquals("{\"ok\":false}", bridge.markSynced("checks", "unknown", 3));
    assertEquals(3, reply(bridge.api("checks/" + id, "")).getJSONObject("data").getInt("_cloudVersion"));
    // Once the record is marked synced, the cloud copy replaces it and is stored as not pending;
    // the listing then shows the changed name.
    assertFalse(reply(bridge.syncRecord("checks", cloud.put("name", "Alex").toString())).getJSONObject("data").getBoolean("_pending"));
    assertEquals("Alex", reply(bridge.api("checks", "")).getJSONArray("data").getJSONObject(0).getString("name"));
  }

  @Test public void exportPdfSavesThePdf() throws Exception {
    signIn(); bridge.exportPDF(submitCheck()); assertEquals("%PDF", start(Files.readAllBytes(save().toPath()), 4));
  }

  @Test public void emailCheckAttachesThePdf() throws Exception {
    signIn(); String id = submitCheck();
    // An invalid address is refused with a toast.
    bridge.emailCheck(id, "not an address"); assertEquals("Enter a valid email address", ShadowToast.getTextOfLatestToast());
    // settle lets the report be written before the chooser is read. The wrapped send intent
    // carries the address and a readable PDF stream.
    bridge.emailCheck(id, "boss@example.com"); settle(); Intent send = chosen();
    assertEquals("boss@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]); assertEquals("%PDF", start(open(send.getParcelableExtra(Intent.EXTRA_STREAM)), 4));
  }

  @Test public void exportEvidenceSharesReadableFiles() throws Exception {
    signIn(); bridge.exportEvidence("{\"id\":\"abc-1\"}", "<p>Evidence</p>"); settle();
    Intent send = chosen(); ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    // The HTML comes first in the stream list and the record JSON second. The clip data lists the
    // same URIs so the read grant covers both.
    assertEquals("<p>Evidence</p>", new String(open(streams.get(0)))); assertEquals("{\"id\":\"abc-1\"}", new String(open(streams.get(1))));
    assertEquals(2, send.getClipData().getItemCount()); assertEquals(streams.get(1), send.getClipData().getItemAt(1).getUri());
  }

  @Test public void exportHistoryWritesCsvOrZip() throws Exception {
    signIn(); String id = submitCheck();
    bridge.exportHistory(new JSONArray().put(id).toString(), false);
    // The first character before the header row is skipped before matching. The expected row shows
    // the trolley name quoted and its inner quotes doubled, and the row ending in CRLF.
    String csv = new String(Files.readAllBytes(save().toPath()), "UTF-8").substring(1);
    assertTrue(csv, csv.startsWith("Check ID,Date/time UTC,Time source,Trolley,"));
    assertTrue(csv, csv.contains(",Tablet device clock,\"Trolley, \"\"7\"\"\nbay 2\",Sam,Top,Spanner,2,missing,rag,,offline-manual\r\n"));
    bridge.exportHistory(new JSONArray().put(id).toString(), true);
    Set<String> entries = new HashSet<>();
    // Only entry names are collected; their contents are not read.
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(save().toPath()))) { for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName()); }
    for (String name : new String[]{"summary.csv", "README.txt", "checks/" + id + "/record.json", "checks/" + id + "/report.pdf", "checks/" + id + "/images/drawer-1-approved.jpg", "checks/" + id + "/images/drawer-1-inspection.jpg", "checks/" + id + "/images/drawer-1-empty-reference.jpg"}) assertTrue(name, entries.contains(name));
  }

  @Test public void brandLogoAndPrint() throws Exception {
    assertTrue(bridge.brandLogo().startsWith("data:image/png;base64,iVBORw0KGgo"));
    // This test never signs in. The latest print job's name is read from the shadow print
    // manager's job list.
    bridge.print(); settle(); assertEquals("Acme Toolbox Check", ShadowPrintManager.jobs.get(ShadowPrintManager.jobs.size() - 1));
  }

  @Test public void cameraPhotoReachesThePage() throws Exception {
    Uri[][] received = new Uri[1][];
    // Capture is enabled, so the app asks the camera for a photo rather than a picker.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> received[0] = uris, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; } @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; } @Override public boolean isCaptureEnabled() { return true; }
      @Override public CharSequence getTitle() { return null; } @Override public String getFilenameHint() { return null; } @Override public Intent createIntent() { return null; }
    });
    IntentForResult request = shadowOf(activity).getNextStartedActivityForResult(); assertEquals(110, request.requestCode);
    Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera's part is played by writing three bytes into the EXTRA_OUTPUT URI. A RESULT_OK
    // with no data intent must then hand that same URI to the page.
    try (java.io.OutputStream stream = activity.getContentResolver().openOutputStream(output)) { stream.write(new byte[]{1, 2, 3}); }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    assertEquals(output, received[0][0]); assertEquals(3, open(output).length);
  }

  @Test(expected = FileNotFoundException.class) public void providerRefusesAPath() throws Exception {
    new File(activity.getCacheDir(), "shared").mkdirs(); Files.write(new File(activity.getCacheDir(), "secret.json").toPath(), new byte[]{1});
    // The encoded slash keeps ..%2Fsecret.json as one path segment, but the decoded last segment
    // contains a slash, so the provider refuses it. The file written one folder above shared is
    // never reached.
    activity.getContentResolver().openInputStream(Uri.parse("content://uk.co.dravora.toolbox.files/..%2Fsecret.json"));
  }

  @Test public void backGoesBackInHistoryThenAsksToClose() throws Exception {
    // While the page has history, back goes back in the WebView. Without history, back opens a
    // confirmation, and its positive button finishes the activity.
    shadowOf(web).setCanGoBack(true); activity.onBackPressed(); assertEquals(1, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false); activity.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); settle(); assertTrue(activity.isFinishing());
  }

  @Test public void pageDialogsAnswerThePage() throws Exception {
    boolean[] confirmed = new boolean[1];
    // The page's confirm must show as an alert with the same message. Its positive button answers
    // the JsResult with true.
    shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), "Submit?", new JsResult(result -> confirmed[0] = result.getResult()));
    assertEquals("Submit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); settle(); assertTrue(confirmed[0]);
  }
}
