package stub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for the news server's photo store: the pictures of stories, thumbnails, paper logos
 * and ads are drawn at request time (a coloured scene with the picture's label), as PNG, or as
 * an animated GIF of several frames.
 */
final class Pictures {

    private Pictures() {
    }

    /** A PNG of w x h showing label; the colours follow from name, so a picture stays the same. */
    static byte[] png(String name, String label, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        draw(img.createGraphics(), name, label, w, h, -1, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An endlessly looping GIF of frames pictures of w x h, a marker moving across them. */
    static byte[] gif(String name, String label, int w, int h, int frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < frames; i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
            draw(img.createGraphics(), name, label, w, h, i, frames);
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode gce = child(root, "GraphicControlExtension");
            gce.setAttribute("disposalMethod", "none");
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("transparentColorFlag", "FALSE");
            gce.setAttribute("delayTime", "30");
            gce.setAttribute("transparentColorIndex", "0");
            if (i == 0) {
                IIOMetadataNode apps = child(root, "ApplicationExtensions");
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] {1, 0, 0});
                apps.appendChild(app);
            }
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(img, null, meta), null);
        }
        writer.endWriteSequence();
        ios.close();
        writer.dispose();
        return out.toByteArray();
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /** Sky, ground and a sun in colours from name; frame >= 0 adds a marker at that step. */
    private static void draw(Graphics2D g, String name, String label, int w, int h, int frame, int frames) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue + 0.3f, 0.6f, 0.6f));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.setColor(new Color(255, 220, 60));
        int r = Math.max(4, h / 4);
        g.fillOval(w - r * 2 - 4, 4, r * 2, r * 2);
        if (frame >= 0) {
            g.setColor(Color.RED);
            int step = (w - h / 2) * frame / Math.max(1, frames - 1);
            g.fillRect(step, h - h / 4, h / 2, h / 4);
        }
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, w - 3, h - 3);
        if (label != null && h >= 20) {
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, Math.min(16, h / 4)));
            g.setFont(font);
            // Text the font cannot show (e.g. Oriya without such a font) is left out.
            if (font.canDisplayUpTo(label) == -1) {
                int x = 6, y = g.getFontMetrics().getAscent() + 4;
                StringBuilder line = new StringBuilder();
                String[] words = label.split(" ");
                for (int i = 0; i < words.length; i++) {
                    String next = line.length() == 0 ? words[i] : line + " " + words[i];
                    if (g.getFontMetrics().stringWidth(next) > w - 12 && line.length() > 0) {
                        g.drawString(line.toString(), x, y);
                        y += g.getFontMetrics().getHeight();
                        line.setLength(0);
                        line.append(words[i]);
                    } else {
                        line.setLength(0);
                        line.append(next);
                    }
                }
                g.drawString(line.toString(), x, y);
            }
        }
        g.dispose();
    }
}
