/*
 * Stand-in for the device's print service behind android.print.PrintManager, which Robolectric,
 * the app's host here, does not run. Registered in robolectric.properties, it prints nothing: it
 * keeps the name of each job handed to it, so that the start and the tests can tell a print was
 * asked for.
 */
package print;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  public static final List<String> jobs = new CopyOnWriteArrayList<>();
  @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) { jobs.add(name); return null; }
}
