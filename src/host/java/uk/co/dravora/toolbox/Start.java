/*
 * The start. Robolectric is the app's host here and its WebView runs no page, so this plays the
 * page: it starts the sign-in stand-in, opens the real MainActivity, takes the RMCNative Bridge
 * that onCreate registered, and reads one call a line from standard input: the Bridge method's
 * name, then its arguments as JSON values, e.g. api "status" "" (an object may stand for a JSON
 * string argument). After each call it waits for the app's worker threads and prints the reply and
 * what the call made appear: toasts, dialogs, print jobs, started activities with their streams
 * and read grants. A create-document request (210) is answered with a file in the output folder
 * named on the command line. Lines of the host's own: photo "<image file>" [true] opens the page's
 * file chooser (true: with camera capture) and answers request 110 with that image; alert, confirm
 * or prompt "<text>" ["<value>"] show the page's dialogs; click "<button>" taps a button of the
 * last dialog; back presses back.
 */
package uk.co.dravora.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import print.ShadowPrintManager;
import signin.SignInService;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private Activity activity; private WebView web; private File output; private int toasts, dialogs, prints, backs;

  public static void main(String[] args) {
    System.setProperty("start.output", args.length > 0 ? args[0] : "exports");
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Starts the stand-in on the port of the app's ACCOUNT_SERVICE setting.
   */
  public static HttpServer signInService() throws Exception {
    String service = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo("uk.co.dravora.toolbox", PackageManager.GET_META_DATA).metaData.getString("uk.co.dravora.toolbox.ACCOUNT_SERVICE");
    return SignInService.start(URI.create(service).getPort(), new File("stubs/accounts.json"));
  }

  @Test public void play() throws Exception {
    output = new File(System.getProperty("start.output", "exports")); output.mkdirs();
    HttpServer service = signInService();
    try {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      Object bridge = shadowOf(web).getJavascriptInterface("RMCNative");
      System.out.println("opened " + web.getUrl());
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      for (String line; (line = input.readLine()) != null; ) {
        line = line.trim(); if (line.isEmpty() || line.startsWith("#")) continue;
        System.out.println("> " + line);
        JSONTokener tokens = new JSONTokener(line); String name = tokens.nextValue().toString(); List<Object> args = new ArrayList<>(); while (tokens.more()) args.add(tokens.nextValue());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try { call(bridge, name, args); } catch (Exception error) { System.out.println("error: " + error); }
        do settle(before); while (report());
      }
    } finally { service.stop(0); }
  }

  private void call(Object bridge, String name, List<Object> args) throws Exception {
    WebChromeClient page = shadowOf(web).getWebChromeClient(); String text = args.isEmpty() ? "" : args.get(0).toString();
    if (name.equals("back")) activity.onBackPressed();
    else if (name.equals("click")) { Dialog dialog = ShadowDialog.getLatestDialog(); for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) { Button button = ((AlertDialog) dialog).getButton(which); if (button != null && button.getText().toString().equals(text)) button.performClick(); } }
    else if (name.equals("alert") || name.equals("confirm")) { JsResult result = new JsResult(done -> System.out.println("page " + name + " answered")); if (name.equals("alert")) page.onJsAlert(web, web.getUrl(), text, result); else page.onJsConfirm(web, web.getUrl(), text, result); }
    else if (name.equals("prompt")) { JsPromptResult[] result = new JsPromptResult[1]; result[0] = new JsPromptResult(done -> System.out.println("page prompt answered: " + result[0].getStringResult())); page.onJsPrompt(web, web.getUrl(), text, args.size() > 1 ? args.get(1).toString() : "", result[0]); }
    else if (name.equals("photo")) choosePhoto(page, new File(text), args.size() > 1 && Boolean.TRUE.equals(args.get(1)));
    else {
      for (Method method : bridge.getClass().getMethods()) {
        if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class) || method.getParameterCount() != args.size()) continue;
        Object[] values = new Object[args.size()]; Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < values.length; i++) values[i] = types[i] == String.class ? args.get(i).toString() : types[i] == int.class ? ((Number) args.get(i)).intValue() : args.get(i);
        Object reply = method.invoke(bridge, values);
        if (method.getReturnType() != void.class) System.out.println(String.valueOf(reply).replaceAll("(data:[a-z\\\\/+]+;base64,)[A-Za-z0-9+/=\\\\]{40,}", "$1…"));
        return;
      }
      System.out.println("no Bridge method " + name + " taking " + args.size() + " arguments");
    }
  }

  /**
   * Opens the chooser as the page's file input does and answers request 110: the camera writes
   * the image into the content URI it was given, the picker hands back the file itself.
   */
  private void choosePhoto(WebChromeClient page, File image, boolean capture) throws Exception {
    page.onShowFileChooser(web, uris -> System.out.println("page received " + Arrays.toString(uris)), new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    });
    IntentForResult request = shadowOf(activity).getNextStartedActivityForResult(); describe(request.intent, "activity for " + request.requestCode + ": ");
    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) { try (OutputStream stream = activity.getContentResolver().openOutputStream((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { stream.write(Files.readAllBytes(image.toPath())); } shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null); }
    else shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image.getAbsoluteFile())));
  }

  /**
   * Runs the main looper until the worker threads started since the call have ended.
   */
  static void settle(Set<Thread> before) throws InterruptedException {
    while (true) {
      List<Thread> workers = new ArrayList<>();
      for (Thread thread : Thread.getAllStackTraces().keySet()) if (!before.contains(thread) && !thread.isDaemon() && thread.isAlive()) workers.add(thread);
      shadowOf(Looper.getMainLooper()).idle(); if (workers.isEmpty()) return;
      for (Thread worker : workers) worker.join();
    }
  }

  /**
   * Prints the new toasts, dialogs and started activities; answers a save request and returns true
   * so that its result is waited for and reported too.
   */
  private boolean report() throws Exception {
    List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toasts < shown.size(); toasts++) System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
    List<Dialog> opened = ShadowDialog.getShownDialogs();
    for (; dialogs < opened.size(); dialogs++) if (opened.get(dialogs) instanceof AlertDialog) System.out.println("dialog: " + shadowOf((AlertDialog) opened.get(dialogs)).getMessage());
    for (; prints < ShadowPrintManager.jobs.size(); prints++) System.out.println("print job: " + ShadowPrintManager.jobs.get(prints));
    for (; backs < shadowOf(web).getGoBackInvocations(); backs++) System.out.println("page went back");
    if (activity.isFinishing()) System.out.println("activity finished");
    boolean answered = false;
    for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
      describe(next.intent, next.requestCode < 0 ? "activity: " : "activity for " + next.requestCode + ": ");
      if (next.requestCode == 210) {
        File target = new File(output, next.intent.getStringExtra(Intent.EXTRA_TITLE)).getAbsoluteFile(); target.delete();
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        System.out.println("saving to " + target); answered = true;
      }
    }
    return answered;
  }

  private void describe(Intent intent, String prefix) throws Exception {
    Bundle extras = intent.getExtras(); Object streams = extras == null ? null : extras.get(Intent.EXTRA_STREAM);
    System.out.println(prefix + intent.getAction() + (intent.getType() == null ? "" : " type " + intent.getType()) + (intent.getStringExtra(Intent.EXTRA_TITLE) == null ? "" : " title \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\"") + (intent.getStringExtra(Intent.EXTRA_SUBJECT) == null ? "" : " subject \"" + intent.getStringExtra(Intent.EXTRA_SUBJECT) + "\""));
    for (Object stream : streams instanceof List ? (List<?>) streams : streams == null ? List.of() : List.of(streams)) {
      try (InputStream in = activity.getContentResolver().openInputStream((Uri) stream)) { System.out.println("  stream " + stream + " (" + in.readAllBytes().length + " bytes)"); }
    }
    ClipData clip = (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 ? null : intent.getClipData();
    for (int item = 0; clip != null && item < clip.getItemCount(); item++) System.out.println("  read grant " + clip.getItemAt(item).getUri());
    Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT); if (inner != null) describe(inner, "  chooser of ");
  }
}
