/*
 * Holds a rectangle, header flag, label and anchor; the lines array is reachable only through the
 * static accessors, and the table argument is ignored.
 */
package unnamed;

public final class Area
{
  public int left = 0;
  public int top = 0;
  public int width = 0;
  public int height = 0;
  public boolean header = false;
  public String label = null;
  public int anchor = 0;
  private String[] lines = null;
  
  public Area(HtmlTable table) {}
  
  public static String[] setLines(Area area, String[] lines)
  {
    area.lines = lines;
    return lines;
  }
  
  public static String[] getLines(Area area)
  {
    return area.lines;
  }
}
