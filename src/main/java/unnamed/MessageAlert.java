package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dialog drawn over the screen beneath it: title, icon and wrapped text, with up to two
 * commands on the soft keys. Type 1 is information (without commands it is a wait notice with
 * the gauge), type 2 an error, which gets an OK when no command is given. A chosen command first
 * returns to returnScreen (or DisplayHost.mainScreen) and then goes to the owner.
 */
public final class MessageAlert extends BaseCanvas implements Runnable {
    public String text;
    public int type;
    public boolean modal;
    public boolean showSaveButton;
    public Image icon;
    public BaseCanvas returnScreen;
    private boolean gaugeFrame;
    private Thread gauge;
    private TextArea area;
    private Vector lines;

    public MessageAlert(String title, String text, int type) {
        super(title);
        this.text = text != null ? text : "";
        this.type = type;
    }

    private boolean waiting() {
        return this.type == 1 && this.commands.size() == 0 && !this.showSaveButton;
    }

    public final void onShown(boolean restored) {
        if (this.commands.size() == 0 && (this.type == 2 || this.showSaveButton)) {
            addNode(BaseCanvas.okCommand);
        }
        if (waiting() && this.gauge == null) {
            this.gauge = new Thread(this);
            this.gauge.start();
        }
    }

    /**
     * Swaps the two gauge images every half second while the wait notice is showing.
     */
    public final void run() {
        while (!this.hidden) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
            if (this.hidden) {
                break;
            }
            this.gaugeFrame = !this.gaugeFrame;
            refresh();
        }
        this.gauge = null;
    }

    public final void fireCommand(TreeNode command) {
        this.modal = false;
        display.show(this.returnScreen != null ? this.returnScreen : DisplayHost.mainScreen);
        if (this.owner != null && command != BaseCanvas.okCommand) {
            this.owner.onCommand(command);
        }
    }

    /**
     * Fire picks the command when there is only one.
     */
    public final void handleKey(int keyCode) {
        if ((keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction) && this.commands.size() == 1) {
            fireCommand((TreeNode) this.commands.elementAt(0));
        }
    }

    /**
     * The title is drawn inside the dialog, not as a screen header.
     */
    public final void paintHeader() {
    }

    public final void paint() {
        ListBounds p = UiLayout.dialogPanel;
        TextStyle s = UiLayout.dialogText;
        int left = p.left + s.left;
        int iconWidth = this.icon != null ? this.icon.getWidth() + 4 : 0;
        char[] chars = this.text.toCharArray();
        if (this.area == null) {
            // Wrapped once; only the position changes between paints.
            this.area = new TextArea(left + iconWidth, 0, p.left + p.width - s.left, BaseCanvas.screenHeight, 1);
            this.area.setFont(s.fontSize, s.fontStyle, s.color);
            this.lines = this.area.setTextAndGetLines(chars, chars.length);
        }
        TextArea area = this.area;
        Vector lines = this.lines;
        int lineHeight = area.getLineHeight();
        int titleHeight = this.title != null ? lineHeight + 2 : 0;
        int gaugeHeight = waiting() && BaseCanvas.alertGauge1 != null ? BaseCanvas.alertGauge1.getHeight() + 4 : 0;
        int h = titleHeight + area.lastLine * lineHeight + gaugeHeight + 2 * s.padding + 4;
        if (this.icon != null && h < this.icon.getHeight() + 8) {
            h = this.icon.getHeight() + 8;
        }
        if (h < p.height) {
            h = p.height;
        }
        // The dialog stands on the soft-key bar and grows upwards.
        int top = UiLayout.bottomBar.top - 4 - h;
        if (top < 0) {
            top = 0;
        }
        BaseCanvas.drawBox(graphics, p.left, top, p.width, h, p.arcWidth, p.arcHeight, this.type == 2 ? 0xFFDE2D29 : p.borderColor,
                p.borderWidth, p.fillColor, p.filled);
        int y = top + s.padding + 2;
        if (this.title != null) {
            drawText(this.title, 0, this.title.length(), left, y, s.mode, s.fontSize, 1, -1, s.color, p.width - 2 * s.left, s.lineGap,
                    Graphics.LEFT | Graphics.TOP);
            y += titleHeight;
        }
        if (this.icon != null) {
            graphics.drawImage(this.icon, left, y, Graphics.LEFT | Graphics.TOP);
        }
        area.setBounds(left + iconWidth, y, p.left + p.width - s.left, y + area.lastLine * lineHeight + lineHeight);
        area.setLines(chars, lines, area.lastLine);
        area.paint(graphics);
        if (gaugeHeight > 0) {
            Image gaugeImage = this.gaugeFrame && BaseCanvas.alertGauge2 != null ? BaseCanvas.alertGauge2 : BaseCanvas.alertGauge1;
            graphics.drawImage(gaugeImage, p.left + p.width / 2, top + h - 2 - s.padding, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
