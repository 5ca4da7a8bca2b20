package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
  // A height of -1 keeps the aspect ratio of the source
  public static Image scale(Image source, int width, int height)
  {
    int sourceWidth = source.getWidth();
    int sourceHeight = source.getHeight();
    int targetWidth = width;
    int targetHeight = height;
    if (height == -1) {
      targetHeight = targetWidth * sourceHeight / sourceWidth;
    }
    Image scaled = Image.createImage(targetWidth, targetHeight);
    Graphics graphics = scaled.getGraphics();
    // Steps in 16.16 fixed point: width 200 to 50 gives 4, so target column 3 shows source column
    // 12; 50 to 200 gives 1/4, so columns 0 to 3 show source column 0.
    int stepX = (sourceWidth << 16) / targetWidth;
    int stepY = (sourceHeight << 16) / targetHeight;
    // Copy one pixel at a time by clipping to it and shifting the source
    for (int row = 0; row < targetHeight; row++) {
      for (int column = 0; column < targetWidth; column++) {
        graphics.setClip(column, row, 1, 1);
        graphics.drawImage(source, column - (column * stepX >> 16), row - (row * stepY >> 16), Graphics.TOP | Graphics.LEFT);
      }
    }
    return scaled;
  }
}
