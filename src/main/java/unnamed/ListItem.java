package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A list entry showing a text, an optional sub-text and an optional icon.
 */
public final class ListItem extends Component {

    /**
     * The text to display.
     */
    private String text;
    private String subText;

    /**
     * The optional image icon, as a 'Image' object.
     */
    private Image icon;

    /**
     * The kind of item, which decides how the icon and the texts are laid out.
     */
    private short iconType;

    /**
     * The width of the icon area. When not positive, it is derived from the dot icon's width.
     */
    private int iconWidth;

    /**
     * The height of the icon area. When not positive, it is derived from the dot icon's height.
     */
    private int iconHeight;

    /**
     * Used to specify the indices in the text where line breaks occur.
     */
    private int[] lineBreaks;
    private int[] subLineBreaks;

    /**
     * The visual style (color, font) of the text.
     */
    private TextStyle style;

    /**
     * Draws the text for styles in mode 1.
     */
    private NativeTextRenderer renderer;

    /**
     * Looks the row's image up by imageKey: the ChoiceList that adds the row, else the listener of
     * the list it is added to (the paper list), set by prepareLayout.
     */
    public ActionHandler imageCache;

    /**
     * The key imageCache looks the image up by.
     */
    public String imageKey;

    /**
     * Creates a new list item.
     *
     * @param text     The text to display.
     * @param subText  The secondary text, shown for item types 1 and 3.
     * @param icon     Specifies an image icon to display, or 'null' if no icon should be displayed.
     * @param iconType The kind of item.
     * @param hidden   Not used.
     * @param isTitle  If true, the alternate text style is used.
     * @param imageKey The key used to look up the image when no icon is given.
     */
    public ListItem(String text, String subText, Image icon, short iconType, boolean hidden, boolean isTitle, String imageKey) {
        this.text = text;
        this.subText = subText;
        this.icon = icon;
        this.iconType = iconType;
        this.imageKey = imageKey;
        // Title items use UiLayout.hiddenIcon as their style; all others use UiLayout.arrowIcon.
        style = (isTitle) ? UiLayout.hiddenIcon : UiLayout.arrowIcon;
        renderer = NativeTextRenderer.create();
    }

    /**
     * A row of a ChoiceList with a given icon area. actionable and isButton are not used.
     */
    public ListItem(String text, String subText, Image icon, int iconType, int iconWidth, int iconHeight, boolean actionable, boolean isTitle, boolean isButton) {
        this(text, subText, icon, (short) iconType, false, isTitle, null);
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
    }

    /**
     * Handles a key press on this item.
     *
     * @param keyCode  The key that was pressed.
     * @param entering If true, the focused item becomes the selected one.
     * @return true if the view has to be re-painted, false otherwise.
     */
    public final boolean handleAction(int keyCode, boolean entering) {
        boolean repaint = false;
        if (keyCode == KeyCodes.keyFire || keyCode == KeyCodes.keyAction) {
            if (actionHandler != null) {
                actionHandler.onItemSelected(this);
            } else if (owner.listener != null) {
                owner.listener.onItemSelected(this);
            }
        } else if (keyCode == KeyCodes.keyDown) {
            //Select next item
            if (owner.scrollY + offsetY + height <= owner.viewport.top + owner.viewport.height) {
                //Select next item in the same viewport.
                if (entering) {
                    repaint = true;
                    owner.selected = owner.focused;
                } else {
                    owner.selectNext();
                }
            } else {
                //Scroll.
                if (entering) {
                    owner.selected = owner.focused;
                }
                //Make the selected item to be fully visible by scrolling only as much as needed.
                int y = owner.scrollY + this.offsetY + height - (owner.viewport.top + owner.viewport.height);
                owner.scrollY -= y;
            }
        } else if (keyCode == KeyCodes.keyUp) {
            //Select previous item.
            if (owner.scrollY + offsetY >= owner.viewport.top) {
                //Select previous item in the same viewport.
                if (entering) {
                    repaint = true;
                    owner.selected = owner.focused;
                } else {
                    owner.selectPrevious();
                }
            } else {
                //Scroll.
                if (entering) {
                    owner.selected = owner.focused;
                }
                // Aligns the item's top with the viewport top: with scrollY -50, y 30 and top 0,
                // the offset is 20 and scrollY becomes -30.
                int offset;
                if ((offset = owner.viewport.top - (owner.scrollY + offsetY)) > 0) {
                    owner.scrollY += offset;
                }
            }
        }
        return repaint;
    }

    /**
     * Paints this component at the specified absolute location.
     *
     * @param g     The graphics object targeted for rendering.
     * @param index The index of this component in the parent component.
     */
    public final void paintItem(Graphics g, int index) {
        Image img;
        int stringX = 0;
        int textX = 0;
        int textY = 0;

        int iconAreaHeight = 0;
        img = icon;
        int y = (owner.scrollY + this.offsetY);

        //Draw the highlight box.
        if (UiLayout.inputBar.filled) {

            g.setColor(UiLayout.inputBar.fillColor);
            if (index == owner.selected) {
                BaseCanvas.drawBox(g, UiLayout.inputBar.left, y, UiLayout.inputBar.width, height, UiLayout.inputBar.arcWidth, UiLayout.inputBar.arcHeight, UiLayout.inputBar.borderColor, UiLayout.inputBar.borderWidth, UiLayout.inputBar.fillColor, UiLayout.inputBar.filled, UiLayout.inputBar.fillEnd);
            } else {
                BaseCanvas.drawBox(g, UiLayout.inputBar.left, y, UiLayout.inputBar.width, height, UiLayout.inputBar.arcWidth, UiLayout.inputBar.arcHeight, UiLayout.inputBar.fillColor, UiLayout.inputBar.borderWidth, UiLayout.inactiveBar.fillColor, UiLayout.inputBar.filled);
            }
        }
        //Paint the icon.
        int iconAreaWidth = 0;
        // The icon is centred in the area sized by prepareLayout(). Without an icon it falls back to
        // the cache lookup, then to ChoiceList.defaultIcon, and otherwise nothing is drawn. Type 7 is
        // an image-grid entry (CategoriesScreen, code 6): its picture beside the title.
        if (iconType == 2 || iconType == 3 || iconType == 7) {
            iconAreaWidth = iconWidth;
            iconAreaHeight = iconHeight;
            //Draw image, centered within icon area.
            if (img == null && imageCache != null) {
                img = imageCache.imageFor(imageKey);
            }
            if (img != null) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_NONE, UiLayout.inputBar.left + (iconWidth >> 1), y + (iconHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                //Draw dummy image.
            } else if (ChoiceList.defaultIcon != null) {
                g.drawRegion(ChoiceList.defaultIcon, 0, 0, ChoiceList.defaultIcon.getWidth(), ChoiceList.defaultIcon.getHeight(), Sprite.TRANS_NONE, UiLayout.inputBar.left + (iconWidth >> 1), y + (iconHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (iconType == 4 || iconType == 5) {
            if ((img == null) && imageCache != null) {
                img = imageCache.imageFor(imageKey);
            }

            // Type 4 with an image shows only the image, centred over the full width. Type 5, or
            // type 4 without an image, shows the text centred instead.
            if (img != null && iconType == 4) {
                g.drawImage(img, UiLayout.inputBar.left + (UiLayout.inputBar.width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                if (text != null) {
                    //Draw with normal font.
                    int textOffset = ((lineBreaks.length - 1) * style.lineHeight);
                    if (style.mode == 1) {
                        renderer.setFont(style.fontSize, (index == owner.selected) ? Font.STYLE_BOLD : style.fontStyle, (index == owner.selected) ? UiLayout.overlayIcon.color : UiLayout.dialogText.color);
                    } else {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, (index == owner.selected) ? Font.STYLE_BOLD : style.fontStyle, style.fontSize));
                        //Set the color.
                        g.setColor((index == owner.selected) ? UiLayout.overlayIcon.color : UiLayout.dialogText.color);
                    }

                    // Centres the block vertically: height 40 with two lines of 12 gives (40 - 24)
                    // >> 1 = 8. A result of zero or less is replaced by a 2-pixel top margin.
                    textOffset = (height - textOffset) >> 1;
                    if (textOffset <= 0) {
                        textOffset = 2;
                    }
                    drawLinesAligned(g, text, lineBreaks, (UiLayout.inputBar.width >> 1), 0, y + textOffset, 0, style.lineHeight, false, style, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        int textHeight = 0;
        // Types 4 and 5 have already drawn their text above. The offsets are zeroed, and the type
        // 4 check below skips the second text pass.
        if ((iconType == 4 || iconType == 5)) {
            stringX = 0;
            textX = 0;
            textY = 0;
        } else {
            //X offsets.
            stringX = UiLayout.inputBar.left + iconAreaWidth + UiLayout.arrowIcon.left;
            textX = UiLayout.inputBar.left + UiLayout.markerIcon.left;
            //Y offsets.
            textHeight = 0;
            textY = y + 1;
        }

        if (((iconType == 2 || iconType == 7) && (lineBreaks.length > 0)) || ((iconType == 3) && (subText == null))) {
            //Set text to center if height of image is greater than no of text lines.
            if ((iconAreaHeight) > ((lineBreaks.length - 1) * UiLayout.arrowIcon.lineHeight)) {
                // Shift binds looser than minus, so this halves the spare height: an image height
                // of 34 and one line of 14 give (34 - 14) >> 1 = 10.
                textY = y + (iconAreaHeight - ((lineBreaks.length - 1) * UiLayout.arrowIcon.lineHeight) >> 1);
            }
        }

        //Draw the text.
        if ((text != null) && (iconType != 4)) {
            if (index == owner.selected) {

                renderer.setFont(style.fontSize, UiLayout.arrowIcon.fontStyle, 0xFF0D62CC);
            } else {
                renderer.setFont(style.fontSize, UiLayout.arrowIcon.fontStyle, UiLayout.arrowIcon.color);
            }

            // Type 6 overrides the colours chosen above with a bold font in a fixed colour,
            // whether or not the item is selected.
            if (iconType == 6) {
                renderer.setFont(style.fontSize, Font.STYLE_BOLD, 0xFF0000FF);
            }

            drawLines(g, text, lineBreaks, stringX, textX, textY, iconAreaHeight, UiLayout.arrowIcon.lineHeight, false, UiLayout.arrowIcon);

            if (lineBreaks.length > 0) {
                textHeight = (lineBreaks.length - 1) * UiLayout.arrowIcon.lineHeight;
            }
        }

        //Draw the sub text.
        if ((subText != null) && ((iconType == 1) || (iconType == 3))) {
            if (index == owner.selected) {
                renderer.setFont(UiLayout.markerIcon.fontSize, UiLayout.markerIcon.fontStyle, 0xFF000000);
            } else {
                renderer.setFont(UiLayout.markerIcon.fontSize, UiLayout.markerIcon.fontStyle, UiLayout.markerIcon.color);
            }
            // Image height left beside the sub text. Once drawLines uses it up, sub-text lines
            // start at textX, under the icon.
            int remainingHeight = iconAreaHeight;
            if (lineBreaks.length > 0) {
                remainingHeight = remainingHeight - ((lineBreaks.length - 1) * UiLayout.arrowIcon.lineHeight);
            }
            drawLines(g, subText, subLineBreaks, stringX, textX, textY + textHeight, remainingHeight, UiLayout.markerIcon.lineHeight, true, UiLayout.markerIcon);
        }
    }

    /**
     * Draws the wrapped lines left aligned; once the height is used up and marquee is set, lines
     * start at marqueeLeft.
     */
    private void drawLines(Graphics g, String text, int[] lines, int textLeft, int marqueeLeft, int y, int height, int lineHeight, boolean marquee, TextStyle textStyle) {
        char[] chars;
        int startIndex = 0, endIndex = 0;
        for (int k = 0; k < (lines.length - 1); k++) {
            startIndex = lines[k];
            endIndex = lines[k + 1];

            int lineX = textLeft;
            if (height <= 0 && marquee) {
                lineX = marqueeLeft;
            }

            if (textStyle.mode == 1) {
                renderer.drawChars(g, text.toCharArray(), startIndex, endIndex - startIndex, lineX, y + (k * lineHeight), Graphics.LEFT | Graphics.TOP);
            } else if (textStyle.mode == 0) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, textStyle.fontStyle, textStyle.fontSize));
                //Set the color.
                g.setColor(textStyle.color);
                chars = text.toCharArray();
                g.drawSubstring(new String(chars), startIndex, endIndex - startIndex, lineX, y + (k * lineHeight), Graphics.LEFT | Graphics.TOP);
            }
            height = height - lineHeight;
        }
    }

    /**
     * Unlike drawLines, this sets no font or colour in mode 0, so the caller must set them on g
     * first.
     */
    private void drawLinesAligned(Graphics g, String text, int[] lines, int textLeft, int marqueeLeft, int y, int height, int lineHeight, boolean marquee, TextStyle textStyle, int alignment) {
        char[] chars;
        int startIndex = 0, endIndex = 0;
        for (int k = 0; k < (lines.length - 1); k++) {
            startIndex = lines[k];
            endIndex = lines[k + 1];

            int lineX = textLeft;
            if (height <= 0 && marquee) {
                lineX = marqueeLeft;
            }

            if (textStyle.mode == 1) {
                renderer.drawChars(g, text.toCharArray(), startIndex, endIndex - startIndex, lineX, y + (k * lineHeight), alignment);
            } else if (textStyle.mode == 0) {
                chars = text.toCharArray();
                g.drawSubstring(new String(chars), startIndex, endIndex - startIndex, lineX, y + (k * lineHeight), alignment);
            }
            height = height - lineHeight;
        }
    }

    /**
     * Computes the line breaks and the height of this item.
     */
    public final void prepareLayout() {
        int iconAreaWidth = 0;
        int iconAreaHeight = 0;
        int spareHeight = 0;
        if (imageCache == null) {
            imageCache = owner.listener;
        }
        // Type 4 wraps its text unnormalised to at most 4 lines. Its height is the larger of the
        // icon height and searchBox height plus 2, then grown to fit the lines.
        if (iconType == 4) {
            //Draw with normal font.
            if (style.mode == 1) {
                renderer.setFont(style.fontSize, Font.STYLE_BOLD, style.color);
            } else {
                BaseCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, UiLayout.arrowIcon.fontStyle, style.fontSize));
            }
            if (iconWidth <= 0) {
                // With no size given, the area is the dot icon plus 2: a 16-pixel dot gives 18.
                iconWidth = UiLayout.dotIconSmall.width + 2;
                iconAreaWidth = iconWidth;
            } else {
                iconWidth = iconWidth + 2;
                iconAreaWidth = iconWidth;
            }
            if (iconHeight <= 0) {
                iconHeight = UiLayout.dotIconSmall.height + 2;
                iconAreaHeight = iconHeight;
            } else {
                iconHeight = iconHeight + 2;
                iconAreaHeight = iconHeight;
            }
            if (iconAreaHeight > UiLayout.searchBox.height) {
                height = iconAreaHeight;
            } else {
                height = UiLayout.searchBox.height + 2;
            }


            lineBreaks = wrapText(text, UiLayout.arrowIcon.left + iconAreaWidth, UiLayout.markerIcon.left, UiLayout.arrowIcon.left + UiLayout.arrowIcon.maxWidth, iconAreaHeight, 4, style.lineHeight, false, style);

            if (((lineBreaks.length - 1) * style.lineHeight) > height) {
                height = (lineBreaks.length - 1) * style.lineHeight;
            }
            return;
        } else if (iconType == 5) {
            // Type 5 gets a fixed height, grown like type 4's to fit its text, which is wrapped over
            // the full width in bold, as the selected row draws it.
            height = UiLayout.dialogFooter.height;
            if (text != null) {
                if (style.mode == 1) {
                    renderer.setFont(style.fontSize, Font.STYLE_BOLD, style.color);
                } else {
                    BaseCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, style.fontSize));
                }
                lineBreaks = wrapText(text, UiLayout.arrowIcon.left, UiLayout.markerIcon.left, UiLayout.arrowIcon.left + UiLayout.arrowIcon.maxWidth, 0, 4, style.lineHeight, false, style);
                if (((lineBreaks.length - 1) * style.lineHeight) > height) {
                    height = (lineBreaks.length - 1) * style.lineHeight;
                }
            }
            return;
        }

        //The width and height of the image area.
        if (iconType == 2 || iconType == 3 || iconType == 7) {
            //The image width will be at least equal with the dot icon.
            if (iconWidth <= 0) {
                iconWidth = UiLayout.dotIconSmall.width + 2;
                iconAreaWidth = iconWidth;
            } else {
                iconWidth = iconWidth + 2;
                iconAreaWidth = iconWidth;
            }
            //The image height will be at least equal with the dot icon.
            if (iconHeight <= 0) {
                iconHeight = UiLayout.dotIconSmall.height + 2;
                iconAreaHeight = iconHeight;
            } else {
                iconHeight = iconHeight + 2;
                iconAreaHeight = iconHeight;
            }
        }

        //The height of the text area.
        if (text != null) {
            //Wrap the text: get the size of the string when used with the normal font type.
            text = normalizeText(text);
            // The font must be set before wrapText, because mode 0 measures with the font
            // currently on BaseCanvas.graphics. Type 6 is measured in bold and allows 4 lines; the
            // others allow 2.
            if (iconType == 6) {
                if (style.mode == 1) {
                    renderer.setFont(style.fontSize, Font.STYLE_BOLD, 0xFF0000FF);
                } else {
                    BaseCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, style.fontSize));
                }
                //Wrap the text: get the size of the string when used with the normal font type.
                lineBreaks = wrapText(text, UiLayout.arrowIcon.left + iconAreaWidth, UiLayout.markerIcon.left, UiLayout.arrowIcon.left + UiLayout.arrowIcon.maxWidth, iconAreaHeight, 4, style.lineHeight, false, style);
            } else {
                if (style.mode == 1) {
                    renderer.setFont(style.fontSize, UiLayout.arrowIcon.fontStyle, style.color);
                } else {
                    BaseCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, UiLayout.arrowIcon.fontStyle, style.fontSize));
                }

                //Wrap the text: get the size of the string when used with the normal font type.
                lineBreaks = wrapText(text, UiLayout.arrowIcon.left + iconAreaWidth, UiLayout.markerIcon.left, UiLayout.arrowIcon.left + UiLayout.arrowIcon.maxWidth, iconAreaHeight, 2, style.lineHeight, false, style);
            }
            //The height of the text area.
            height = ((lineBreaks.length - 1) * style.lineHeight) + (UiLayout.arrowIcon.padding << 1);
            if ((height < iconAreaHeight) && ((iconType == 2) || (iconType == 3) || (iconType == 7))) {
                height = iconAreaHeight;
                // spareHeight is the image height left below the text. It is removed from height
                // before the sub-text lines are added.
                spareHeight = iconAreaHeight - ((lineBreaks.length - 1) * style.lineHeight);
            }

            int lastBreak = lineBreaks[lineBreaks.length - 1];
            // A last break short of the text length means the line limit cut the text. The
            // character before the break is dropped and an ellipsis appended: with a break at 30,
            // characters 0 to 28 are kept.
            if (lastBreak < text.length()) {
                text = text.substring(0, lastBreak - 1) + '\u2026';
            }
        }
        // Relies on lineBreaks computed above from text. iconAreaHeight becomes the image height
        // left beside the sub text.
        if ((subText != null) && ((iconType == 1) || (iconType == 3))) {
            height = height - spareHeight;
            subLineBreaks = new int[0];
            subText = normalizeText(subText);
            renderer.setFont(UiLayout.markerIcon.fontSize, UiLayout.markerIcon.fontStyle, UiLayout.markerIcon.color);
            iconAreaHeight = iconAreaHeight - ((lineBreaks.length - 1) * style.lineHeight);
            subLineBreaks = wrapText(subText, style.left + iconAreaWidth, UiLayout.markerIcon.left, (style.left + UiLayout.markerIcon.maxWidth), iconAreaHeight, 2, UiLayout.markerIcon.lineHeight, true, UiLayout.markerIcon);
            height = height + ((subLineBreaks.length - 1) * UiLayout.markerIcon.lineHeight);
            int lastBreak = subLineBreaks[subLineBreaks.length - 1];
            if (lastBreak < subText.length()) {
                subText = subText.substring(0, lastBreak - 1) + '\u2026';
            }
        }
        // Only types 1 and 3 keep a sub text, so paintItem never draws one for other types.
        if (iconType != 1 && iconType != 3) {
            subText = null;
        }
        if (UiLayout.inputBar.borderWidth > 0) {
            height += UiLayout.inputBar.borderWidth;
        }
    }

    /**
     * Replaces line breaks and tabs with spaces, collapses repeated spaces and trims the result.
     */
    private static String normalizeText(String text) {
        boolean breakLoop = false;
        String collapsed = null;
        if (text != null) {
            text = StringUtil.replaceAll(text, "\r\n", " ").replace('\n', ' ').replace('\t', ' ');
        } else {
            breakLoop = true;
        }

        while (!breakLoop) {
            if (text.indexOf("  ") >= 0) {
                collapsed = StringUtil.replaceAll(text, "  ", " ");

                if (collapsed.indexOf("  ") >= 0) {
                    text = collapsed;
                } else {
                    text = collapsed.trim();
                    breakLoop = true;
                }
            } else {
                text = text.trim();
                breakLoop = true;
            }
        }
        return text;
    }

    /**
     * Computes the breaking points for the line breaking operations.
     *
     * @param text            The string to be drawn, on any number of lines.
     * @param textLeft        The left X position of the lines while height remains.
     * @param marqueeLeft     The left X position of the lines once the height is used up, when marquee is set.
     * @param textRight       The right X limit of all lines.
     * @param availableHeight The available height; it shrinks by the line height for each line.
     * @param maxLines        The maximum number of lines.
     * @param lineHeight      The line height for all the string lines.
     * @param marquee         If true, lines after the available height start at marqueeLeft.
     * @param style           The text style used to measure the text.
     * @return An array containing the breaking indices of the input text
     */
    private int[] wrapText(String text, int textLeft, int marqueeLeft, int textRight, int availableHeight, int maxLines, int lineHeight, boolean marquee, TextStyle style) {
        int linePos = 0;
        int lastBreakPos = (-1);

        //Start index in the output breaks. Final line break position.
        int[] breaks = new int[5];
        int breakCount = 0;
        breaks[breakCount++] = 0;

        //Take each line as it should be drawn and compute its break points.
        char[] chars = null;
        int i = 0, frontier = 0;
        int leftX = 0, rightX = 0;
        for (i = 0; i < maxLines; i++) {
            chars = text.toCharArray();

            if (availableHeight <= 0 && marquee) {
                leftX = marqueeLeft;
                rightX = textRight;
            } else {
                leftX = textLeft;
                rightX = textRight;
            }

            int drawableWidth = rightX - leftX;
            frontier = lastBreakPos + 1;
            int breakPos = 0;
            if (style.mode == 1) {
                // The last allowed line is measured with different flags. In mode 1 it steps back
                // one character when text remains after it.
                if (i < (maxLines - 1)) {
                    breakPos = renderer.measure(chars, lastBreakPos + 1, chars.length - (lastBreakPos + 1), drawableWidth, true, false);
                } else {
                    breakPos = renderer.measure(chars, lastBreakPos + 1, chars.length - (lastBreakPos + 1), drawableWidth, true, true);
                    if ((lastBreakPos + breakPos) < (chars.length - 1)) {
                        breakPos = breakPos - 1;
                    }
                }
            } else if (style.mode == 0) {
                Font font = BaseCanvas.graphics.getFont();
                if (i < (maxLines - 1)) {
                    breakPos = BaseCanvas.measureChars(chars, font, drawableWidth, lastBreakPos + 1, false, true);
                } else {
                    breakPos = BaseCanvas.measureChars(chars, font, drawableWidth, lastBreakPos + 1, true, false);
                }
            }

            // breakPos counts the characters that fit, so lastBreakPos is the index of the last
            // one. A following space is absorbed into the line. Otherwise the break moves back to
            // the last space after frontier. For "hello world" with 7 characters fitting, the
            // break lands after "hello ".
            lastBreakPos = lastBreakPos + breakPos;
            if (breakPos > 0 && lastBreakPos < chars.length - 1) {
                if (lastBreakPos + 1 < chars.length && chars[lastBreakPos + 1] == ' ') {
                    ++lastBreakPos;
                } else {
                    for (int r = lastBreakPos; r > frontier; --r) {
                        if (chars[r] == ' ') {
                            lastBreakPos = r;
                            break;
                        }
                    }
                }
                breaks[breakCount++] = lastBreakPos + 1;
            } else {
                linePos = text.length();
                breaks[breakCount++] = linePos;
                break;
            }

            //Break point must have been assigned by now. Move to a new line.
            availableHeight = availableHeight - lineHeight;
        }

        //Return a copy of the breaks array.
        int[] breaksCopy = new int[breakCount];
        System.arraycopy(breaks, 0, breaksCopy, 0, breakCount);
        return breaksCopy;

    }
}
