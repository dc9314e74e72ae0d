/*
 * Writes CSV records the way spreadsheet apps read them.
 */
package uk.co.dravora.toolbox;

public final class CsvTools {
  private CsvTools() {}
  /**
   * One record ending in CRLF. A field holding a comma, double quote or line break is quoted with
   * its inner quotes doubled, so ("a,b", "say \"hi\"") gives "a,b","say ""hi""".
   */
  public static String row(String... fields) {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
      String field = fields[i] == null ? "" : fields[i]; if (i > 0) line.append(',');
      line.append(field.matches("(?s).*[,\"\r\n].*") ? "\"" + field.replace("\"", "\"\"") + "\"" : field);
    }
    return line.append("\r\n").toString();
  }
}
