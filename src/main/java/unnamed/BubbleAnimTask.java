package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Small TimerTask that plays a "grow" animation for a select bubble.
 */
public final class BubbleAnimTask extends TimerTask {
    private final PageReaderScreen readerScreen;  // the reader screen being animated
    public ItemButton bubble;                     // the button whose bubble is growing

    /**
     * @param readerScreen the reader screen running the animation.
     * @param bubble      the button that was clicked.
     */
    public BubbleAnimTask(PageReaderScreen readerScreen, ItemButton bubble) {
        this.readerScreen = readerScreen;
        this.bubble = bubble;
    }

    /**
     * Runs on the timer thread and blocks it for about 100 ms per animation step, with the lock
     * below held the whole time.
     */
    public final void run() {
        // skip the animation if suspended or another screen takes over.
        if (DisplayHost.currentScreen instanceof PageReaderScreen && DisplayHost.foreground) {
            // stop and dispose of the bubble animation.
            if (PageReaderScreen.getAnimation(this.readerScreen) != null) {
                // Stop the running animation before the layout changes, so it never draws over the
                // new bubble.
                PageReaderScreen.getAnimation(this.readerScreen).stop();
                PageReaderScreen.setAnimation(this.readerScreen, null);
            }

            // store the bubble size for repainting.
            ItemButton b = bubble;
            // Line height for the bubble: the small font's height with large fonts on, otherwise
            // the first icon size.
            int fontHeight = AppConfig.currentPaper.phoneFont ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() : UiLayout.iconSizes[0];
            // At least two lines plus 8 px padding, e.g. fontHeight 12 and textHeight 20 give
            // max(32, 28) = 32.
            int bubbleHeight = b.bubbleHeight = Math.max(2 * fontHeight + 8, b.textHeight + 8);
            // Shrink the footer so banner, footer and bubble together fill the screen height
            // exactly.
            UiLayout.footerPanel.height = BaseCanvas.screenHeight - (UiLayout.bannerBar.height + bubbleHeight);

            // reset the panel
            this.readerScreen.setViewport(UiLayout.footerPanel);

            // set the activeItem to the clicked bubble.
            PageReaderScreen.setActiveItem(this.readerScreen, b);

            // nothing to draw while the screen is hidden.
            if (this.readerScreen.hidden) {
                // Layout and active item are already updated, so a hidden screen still shows the
                // new state once it reappears.
                return;
            }

            // draw the animated bubble.
            synchronized ("Examplesoft") {
                Graphics g;
                Image bubbleImage = null;
                TextArea label = null;

                // paint the label.
                if (PageReaderScreen.getActiveItem(this.readerScreen).kind == 1) {
                    // Only two lines tall, so label text beyond two lines is cut off in the image.
                    bubbleImage = Image.createImage(BaseCanvas.screenWidth - 8, 2 * fontHeight);
                    g = bubbleImage.getGraphics();

                    g.setColor(-527369);
                    g.fillRect(0, 0, BaseCanvas.screenWidth - 8, 2 * fontHeight);

                    label = new TextArea(2, 2, BaseCanvas.screenWidth - 8 + 2,
                            PageReaderScreen.getActiveItem(this.readerScreen).bubbleHeight - 4,
                            AppConfig.currentPaper.phoneFont ? 0 : 1);

                    // build the text area.
                    label.setFont(AppConfig.currentPaper.phoneFont ? Font.SIZE_SMALL : UiLayout.iconSizes[0], UiLayout.selectorTop.fontStyle, -16776961);
                    label.setText(PageReaderScreen.getActiveItem(this.readerScreen).text.toCharArray(), PageReaderScreen.getActiveItem(this.readerScreen).text.length());

                    // render the text into the image.
                    label.paint(g);
                }
                // paint the icon.
                else if (PageReaderScreen.getActiveItem(this.readerScreen).kind == 2 && !this.readerScreen.hidden) {
                    // The first frame of an animated icon stands in for the whole animation while
                    // sliding.
                    bubbleImage = PageReaderScreen.getActiveItem(this.readerScreen).animation != null ? PageReaderScreen.getActiveItem(this.readerScreen).animation.frames.getFrame(0) : PageReaderScreen.getActiveItem(this.readerScreen).image;
                }

                // white screen background
                g = BaseCanvas.graphics;
                g.setColor(-1);
                g.fillRect(0, UiLayout.footerPanel.top + UiLayout.footerPanel.height, BaseCanvas.screenWidth, PageReaderScreen.getActiveItem(this.readerScreen).bubbleHeight);

                // paint the bubble border.
                g.setColor(this.readerScreen.selected < 0 || this.readerScreen.selected >= this.readerScreen.items.size() || !((Component) this.readerScreen.items.elementAt(this.readerScreen.focused)).focusable ? PageReaderScreen.getActiveItem(this.readerScreen).targets[0] != null || PageReaderScreen.getActiveItem(this.readerScreen).landingUrl != null ? -16776961 : -3355444 : -3355444);
                g.fillRoundRect(1, UiLayout.footerPanel.top + UiLayout.footerPanel.height + 1, BaseCanvas.screenWidth - 2, PageReaderScreen.getActiveItem(this.readerScreen).bubbleHeight - 2, 7, 7);

                // fill the bubble interior.
                g.setColor(-527369);
                // Inset 2 px more than the border, leaving a 2 px ring in the border colour.
                g.fillRoundRect(3, UiLayout.footerPanel.top + UiLayout.footerPanel.height + 3, BaseCanvas.screenWidth - 6, PageReaderScreen.getActiveItem(this.readerScreen).bubbleHeight - 6, 5, 5);

                // prepare to paint the bubble growing normally.
                g.setClip(0, UiLayout.footerPanel.top + UiLayout.footerPanel.height, BaseCanvas.screenWidth, PageReaderScreen.getActiveItem(this.readerScreen).bubbleHeight);
                int growX = this.readerScreen.viewport.left + this.readerScreen.viewport.width / 2;
                int growY = UiLayout.footerPanel.top + UiLayout.footerPanel.height + 3;
                // One step per 10 px, e.g. height 32 gives 3 steps at offsets 30, 20, 10; the last
                // step stays 10 px low.
                int frames = PageReaderScreen.getActiveItem(this.readerScreen).bubbleHeight / 10;

                // slide the image up one step every 100 ms.
                while (frames > 0) {
                    g.drawImage(bubbleImage, growX, growY + 10 * frames, Graphics.HCENTER | Graphics.TOP);
                    ((GameCanvas) AppConfig.displayHost).flushGraphics();
                    try {
                        // An interrupted sleep only shortens that step.
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                    frames--;
                }

                // reset the screen and refresh the display.
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                this.readerScreen.refresh();
            }
        }
    }
}
