/*
 * Stand-in for the PDF renderer behind android.graphics.pdf.PdfDocument, which Robolectric, the
 * app's host here, does not have. Registered in robolectric.properties, it takes the text and
 * lines that were drawn on each page's canvas when the page is finished and writes them, at their
 * places, as a real PDF with PDFBox. The host's canvas keeps no copy of the paint of each draw, so
 * all text is plain 9 point Helvetica in black; bitmaps drawn on a page are left out.
 */
package pdf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  @RealObject private PdfDocument real;
  private final PDDocument output = new PDDocument();

  @Implementation protected long nativeCreateDocument() { return 1; }
  @Implementation protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) { return new Canvas().getNativeCanvasWrapper(); }
  @Implementation protected void nativeFinishPage(long document) {}
  @Implementation protected void nativeWriteTo(long document, OutputStream stream, byte[] chunk) throws Exception { output.save(stream); }
  @Implementation protected void nativeClose(long document) throws Exception { output.close(); }

  @Implementation protected void finishPage(PdfDocument.Page page) throws Exception {
    ShadowCanvas canvas = Shadow.extract(page.getCanvas()); float height = page.getInfo().getPageHeight();
    PDPage pdfPage = new PDPage(new PDRectangle(page.getInfo().getPageWidth(), height)); output.addPage(pdfPage);
    try (PDPageContentStream content = new PDPageContentStream(output, pdfPage)) {
      for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
        ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(i);
        content.moveTo(line.startX, height - line.startY); content.lineTo(line.stopX, height - line.stopY); content.stroke();
      }
      for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
        ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
        content.beginText(); content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
        content.newLineAtOffset(text.x, height - text.y); content.showText(text.text.replaceAll("[^\\x20-\\x7E\\u00A0-\\u00FF\\u2013\\u2014\\u2018\\u2019\\u201C\\u201D\\u2022\\u2026]", "?")); content.endText();
      }
    }
    reflector(PdfDocumentReflector.class, real).finishPage(page);
  }

  @ForType(PdfDocument.class) interface PdfDocumentReflector { @Direct void finishPage(PdfDocument.Page page); }
}
