/*
 * Builds export files for toolbox inspection records held as JSON: a paged PDF report drawn with
 * Android's PdfDocument, a CSV with one row per tool finding, and a ZIP history that bundles the
 * CSV, each record's JSON, a newly rendered PDF and its decoded images. PDF drawing runs through a
 * private instance whose page, canvas, paint and vertical cursor y are shared by every drawing
 * helper. newPage opens a page and draws its header. line and images move y down the page, and
 * room starts a new page before a block would pass the bottom limit. Images arrive as base64 data
 * URLs and are decoded, downsampled and scaled to fit a box.
 */
package uk.co.dravora.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportFiles {
  private final Context context;
  private final PdfDocument document = new PdfDocument();
  /**
   * One Paint is shared by every draw call, so each helper sets its own typeface, size and colour
   * before drawing.
   */
  private PdfDocument.Page page; private Canvas canvas; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * y is the text baseline for the next draw, in page points from the top; pageNumber is bumped
   * before each page starts, so pages are numbered from 1.
   */
  private float y; private int pageNumber = 0; private JSONObject branding;
  private ReportFiles(Context c) { context = c; }

  /**
   * Ends any open page first, so its footer is drawn, then opens a 595 by 842 point page. The
   * bundled logo asset is used when there is no branding or its logo is empty. A branding logo
   * that fails to decode leaves the header with no logo.
   */
  private void newPage() throws Exception {
    if (page != null) finishPage();
    page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
    canvas = page.getCanvas(); canvas.drawColor(Color.WHITE);
    if (branding == null || branding.optString("logo").isEmpty()) drawAsset("rmc-digital-logo.png", 30, 15, 190, 90);
    else image(branding.optString("logo"), 30, 20, 210, 78);
    paint.setColor(Color.rgb(40, 26, 57)); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(13);
    canvas.drawText("Toolbox Check", 375, 49, paint); paint.setTextSize(10); canvas.drawText("Powered by Acme Apps", 375, 67, paint);
    paint.setColor(Color.rgb(112, 53, 173)); paint.setStrokeWidth(2); canvas.drawLine(30, 110, 565, 110, paint);
    // The first content baseline sits below the header rule drawn at 110.
    y = 137;
  }
  /**
   * The footer is drawn at 818, below the 790 content limit that room enforces. Clearing page
   * stops newPage from finishing the same page twice.
   */
  private void finishPage() {
    paint.setColor(Color.DKGRAY); paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(8);
    canvas.drawText("Powered by Acme Apps | Toolbox inspection | Page " + pageNumber, 30, 818, paint);
    document.finishPage(page); page = null;
  }
  /**
   * For example, with y at 780, a request for 16 points gives 796, which is over 790, so a new
   * page starts and y resets to 137.
   */
  private void room(float height) throws Exception { if (y + height > 790) newPage(); }
  private void line(String value, float size, boolean bold) throws Exception {
    String text = value == null ? "" : value;
    paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextSize(size); paint.setColor(Color.rgb(40,26,57));
    for (String raw : text.replace("\r", "").split("\n", -1)) {
      // A blank line from consecutive newlines still advances by size + 5 points.
      if (raw.isEmpty()) { room(size + 5); y += size + 5; continue; }
      int start = 0;
      while (start < raw.length()) {
        // Counts how many characters fit in 535 points, the width between the 30 and 565 margins.
        // Forcing at least 1 keeps the loop moving even when one glyph is wider than the line.
        int count = paint.breakText(raw, start, raw.length(), true, 535, null);
        if (count < 1) count = 1;
        int end = start + count;
        // Moves the break back to the last space that comes after start. For example, "check
        // drawer" with 8 characters fitting gives end 8, the space at index 5 becomes the break,
        // and "check" is drawn.
        if (end < raw.length()) { int space = raw.lastIndexOf(' ', end); if (space > start) end = space; }
        room(size + 6);
        // room may have called newPage, which leaves the paint bold at header sizes, so the text
        // style is set again here.
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextSize(size); paint.setColor(Color.rgb(40,26,57));
        canvas.drawText(raw.substring(start, end), 30, y, paint); y += size + 6; start = end;
        while (start < raw.length() && raw.charAt(start) == ' ') start++;
      }
    }
  }
  /**
   * Decodes the bounds first to read the size only, then doubles the sample size until both sides
   * are at most 1300. For example, 4000x3000 goes 1, then 2 (2000 is still too wide), then 4, and
   * decodes at about 1000x750. The result may be null for data that will not decode.
   */
  private Bitmap bitmap(byte[] data) {
    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    int sample = 1; while (bounds.outWidth / sample > 1300 || bounds.outHeight / sample > 1300) sample *= 2;
    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
    return BitmapFactory.decodeByteArray(data, 0, data.length, options);
  }
  private static byte[] imageBytes(String dataUrl) {
    // Accepts only base64 JPEG or PNG data URLs. Null, other types or bad base64 return null, so
    // callers skip the image without an error.
    try { int comma = dataUrl == null ? -1 : dataUrl.indexOf(","); if (comma < 0 || !(dataUrl.startsWith("data:image/jpeg;base64,") || dataUrl.startsWith("data:image/png;base64,"))) return null; return Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT); } catch (Exception ex) { return null; }
  }
  private void drawAsset(String name, float x, float topY, float maxWidth, float maxHeight) {
    // Any failure, including a missing asset, is swallowed, and the header is drawn without a
    // logo.
    try (InputStream in = context.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int count; while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
      Bitmap bitmap = bitmap(out.toByteArray()); drawBitmap(bitmap, x, topY, maxWidth, maxHeight); if (bitmap != null) bitmap.recycle();
    } catch (Exception ignored) { }
  }
  private void drawBitmap(Bitmap bitmap, float x, float topY, float maxWidth, float maxHeight) {
    if (bitmap == null) return;
    // Uses the smaller ratio so the image fits both limits and keeps its aspect ratio. For
    // example, 380x180 in a 190x90 box scales by 0.5, anchored at its top-left corner.
    float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
    RectF rect = new RectF(x, topY, x + bitmap.getWidth() * scale, topY + bitmap.getHeight() * scale);
    canvas.drawBitmap(bitmap, null, rect, null);
  }
  private void image(String dataUrl, float x, float topY, float maxWidth, float maxHeight) {
    byte[] bytes = imageBytes(dataUrl); if (bytes == null) return;
    Bitmap bitmap = bitmap(bytes); drawBitmap(bitmap, x, topY, maxWidth, maxHeight); if (bitmap != null) bitmap.recycle();
  }
  private void images(String reference, String inspection) throws Exception {
    // Reserves space for the labels and two side-by-side 255x192 boxes. y moves 205 points whether
    // or not either image was drawn.
    room(218); paint.setTextSize(10); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setColor(Color.DKGRAY);
    canvas.drawText("Approved reference", 30, y, paint); canvas.drawText("Inspection photograph", 306, y, paint); y += 10;
    image(reference, 30, y, 255, 192); image(inspection, 306, y, 255, 192); y += 205;
  }
  /**
   * Check drawers are paired by index with the reference drawers. A missing drawers, reference or
   * findings array, or fewer reference drawers than check drawers, throws. The finally block
   * closes the document even when rendering or writing fails.
   */
  public static File pdf(Context context, JSONObject r, File target) throws Exception {
    ReportFiles report = new ReportFiles(context);
    try {
      report.branding = r.optJSONObject("branding"); report.newPage();
      report.line("Toolbox inspection", 20, true);
      if (r.optBoolean("importedFromLocalPilot")) report.line("Imported from an earlier local pilot. Original signature and tablet timestamp retained.", 9, false);
      if (report.branding != null) {
        report.line(report.branding.optString("name"), 15, true);
        for (String key : new String[]{"site", "address", "email", "phone", "website"}) if (!report.branding.optString(key).isEmpty()) report.line(report.branding.optString(key), 9, false);
      }
      if (r.optBoolean("isDemo")) report.line("DEMONSTRATION RECORD - not a live inspection", 11, true);
      report.line(r.optString("toolboxName"), 15, true); report.line("Check ID: " + r.optString("id"), 10, false);
      report.line("Date/time (UTC): " + r.optString("timestamp"), 10, false);
      report.line("Time source: " + r.optString("timestampSource", "Device clock"), 10, false);
      // Space for the signature is reserved before drawing, because image does not move y. The 85
      // points are then added by hand.
      report.line("Checked by: " + r.optString("name"), 12, true); report.room(85); report.image(r.optString("signature"), 30, report.y, 255, 75); report.y += 85;
      JSONArray drawers = r.getJSONArray("drawers"); JSONArray references = r.getJSONObject("reference").getJSONArray("drawers");
      for (int i = 0; i < drawers.length(); i++) {
        JSONObject drawer = drawers.getJSONObject(i); JSONObject refDrawer = references.getJSONObject(i);
        // A drawer heading moves to a new page when less than 65 points remain.
        report.room(65); report.line(drawer.optString("name"), 15, true);
        JSONArray findings = drawer.getJSONArray("findings");
        for (int j = 0; j < findings.length(); j++) {
          JSONObject finding = findings.getJSONObject(j);
          // The status "missing" prints MISSING / SHORT and "present" prints All present. Any
          // other value, including an empty one, prints REVIEW REQUIRED. A missing qty prints 1.
          report.line(finding.optString("name") + " | Expected: " + finding.optInt("qty", 1) + " | " + (finding.optString("status").equals("missing") ? "MISSING / SHORT" : finding.optString("status").equals("present") ? "All present" : "REVIEW REQUIRED"), 11, false);
        }
        report.line("Unexpected items/materials: " + (drawer.optString("extras").trim().isEmpty() ? "None" : drawer.optString("extras")), 11, true);
        if (!drawer.optString("notes").trim().isEmpty()) report.line("Notes/actions: " + drawer.optString("notes"), 10, false);
        report.line("Review method: " + drawer.optString("method", "Manual"), 9, false);
        report.images(refDrawer.optString("photo"), drawer.optString("photo"));
        if (!drawer.optString("originalPhoto").isEmpty()) {
          report.room(220); report.line("Camera original (before alignment)", 10, true); report.image(drawer.getString("originalPhoto"), 30, report.y, 535, 195); report.y += 205;
        }
      }
      // The last page must be finished before writeTo, or its footer and content are not in the
      // written file.
      report.finishPage(); try (FileOutputStream out = new FileOutputStream(target)) { report.document.writeTo(out); }
    } finally { report.document.close(); }
    return target;
  }
  private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception { zip.putNextEntry(new ZipEntry(name)); zip.write(data); zip.closeEntry(); }
  /**
   * The file is streamed in 16 KB chunks, so large files are never held in memory whole.
   */
  private static void entry(ZipOutputStream zip, String name, File source) throws Exception { zip.putNextEntry(new ZipEntry(name)); try (InputStream in = new FileInputStream(source)) { byte[] buffer = new byte[16384]; int count; while ((count = in.read(buffer)) != -1) zip.write(buffer, 0, count); } zip.closeEntry(); }
  /**
   * imageBytes passes only PNG or JPEG, so every other prefix that gets this far is a JPEG and
   * gets .jpg. Unusable data adds no entry.
   */
  private static void imageEntry(ZipOutputStream zip, String name, String dataUrl) throws Exception { byte[] bytes = imageBytes(dataUrl); if (bytes != null) entry(zip, name + (dataUrl.startsWith("data:image/png") ? ".png" : ".jpg"), bytes); }
  public static File csv(JSONArray ids, File target, RecordReader reader) throws Exception {
    // UTF-8 byte order mark so spreadsheet apps detect the encoding
    try (FileOutputStream output = new FileOutputStream(target)) { output.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}); OutputStreamWriter out = new OutputStreamWriter(output, "UTF-8");
      // The header has 12 columns in the same order as the fields in each data row below.
      out.write(CsvTools.row("Check ID", "Date/time UTC", "Time source", "Trolley", "Printed name", "Drawer", "Tool", "Expected quantity", "Finding", "Unexpected items/materials", "Notes/actions", "Review method"));
      for (int i = 0; i < ids.length(); i++) {
        // Writes one row per finding, repeating the check and drawer fields on each row. A drawer
        // with no findings adds no rows.
        JSONObject r = reader.read(ids.getString(i)); JSONArray drawers = r.getJSONArray("drawers");
        for (int d = 0; d < drawers.length(); d++) { JSONObject drawer = drawers.getJSONObject(d); JSONArray findings = drawer.getJSONArray("findings");
          for (int f = 0; f < findings.length(); f++) { JSONObject finding = findings.getJSONObject(f);
          out.write(CsvTools.row(r.optString("id"), r.optString("timestamp"), r.optString("timestampSource", "Device clock"), r.optString("toolboxName"), r.optString("name"), drawer.optString("name"), finding.optString("name"), String.valueOf(finding.optInt("qty", 1)), finding.optString("status"), drawer.optString("extras"), drawer.optString("notes"), drawer.optString("method"))); } } }
      // The writer buffers text, so it must be flushed before the file stream closes, or the tail
      // of the CSV is lost.
      out.flush(); }
    return target;
  }
  public interface RecordReader { JSONObject read(String id) throws Exception; }
  /**
   * The CSV passed in is copied as summary.csv, so it must already exist. Each record's PDF is
   * rendered into the cache folder as its id and then copied in, and files from earlier exports
   * with the same id are overwritten.
   */
  public static File history(Context context, JSONArray ids, File csv, File zipFile, RecordReader reader) throws Exception {
    File dir = new File(context.getCacheDir(), "pdf-exports"); dir.mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
      entry(zip, "summary.csv", csv);
      entry(zip, "README.txt", "Acme Apps - Company toolbox history\nEach check includes its PDF report, full JSON record and original/reference images.\nTimestamps originate from the tablet device clock.\n".getBytes("UTF-8"));
      for (int i = 0; i < ids.length(); i++) {
        // Any id with characters other than letters, digits and hyphens stops the whole export,
        // because the id is used directly in zip paths and file names.
        String id = ids.getString(i); if (!id.matches("[a-zA-Z0-9-]+")) throw new Exception("Invalid record ID");
        JSONObject r = reader.read(id); String base = "checks/" + id + "/";
        // The record is written pretty-printed with a two-space indent.
        entry(zip, base + "record.json", r.toString(2).getBytes("UTF-8"));
        File pdf = pdf(context, r, new File(dir, id + ".pdf")); entry(zip, base + "report.pdf", pdf);
        JSONArray drawers = r.getJSONArray("drawers"); JSONArray references = r.getJSONObject("reference").getJSONArray("drawers");
        for (int d = 0; d < drawers.length(); d++) { JSONObject drawer = drawers.getJSONObject(d); JSONObject refDrawer = references.getJSONObject(d);
          // Drawer folders are numbered from 1, so index 0 gives images/drawer-1-.
          String name = base + "images/drawer-" + (d + 1) + "-";
          // Photo fields that are absent or not image data URLs add no entry, so a drawer may have
          // only some of these six files.
          imageEntry(zip, name + "approved", refDrawer.optString("photo")); imageEntry(zip, name + "inspection", drawer.optString("photo"));
          imageEntry(zip, name + "camera-original", drawer.optString("originalPhoto")); imageEntry(zip, name + "empty-reference", refDrawer.optString("emptyPhoto"));
          imageEntry(zip, name + "approved-original", refDrawer.optString("originalPhoto")); imageEntry(zip, name + "empty-original", refDrawer.optString("emptyOriginalPhoto")); }
      }
    }
    return zipFile;
  }
}
