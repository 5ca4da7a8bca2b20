/*
 * Holds one shared set of fixed layout and style objects for a 240-pixel-wide screen, built once
 * when the interface is first initialized. Many fields derive their position or size from fields
 * declared earlier. Together they form a chain: bannerBar sets footerBar and statusBar, which then
 * feed headerPanel, bannerFrame and contentPanel. The static init methods compute fields that need
 * more than one expression. They also create extra style objects that are thrown away. Reordering
 * declarations can change values or break initialization.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Interface fields are implicitly public static final and are set in textual order. If an init
 * method reads a field declared below it, that field is still null and dereferencing it throws
 * NullPointerException during initialization.
 */
public interface UiLayout {

	/**
	 * The fourth argument is the height, here 40. footerBar, statusBar, headerPanel and
	 * listTopDialog all stack below this value.
	 */
	ListBounds    bannerBar       = new ListBounds(0,0,240,40,
	                                    0,0,0xFF722932,1,0xFFFAFAFA,true);
	TextStyle     softKeyLeft     = new TextStyle(20,9,1,21,1,
	                                    0xFF000000,0xFF000000,200,20,4);
	IconStyle     headerImage     = new IconStyle(0,0,240,40,
	                                    0,120,0,Graphics.HCENTER|Graphics.TOP);
	/**
	 * Built by a method because it reads bannerBar.height. bannerBar is declared above, so it is
	 * already set when this runs.
	 */
	ListBounds    footerBar       = initFooterBar();
	TextStyle     scrollBar       = new TextStyle(238,0,1,17,
	                                    0,0xFFFFFFFF,0xFF000000,240,24,4);
	/**
	 * At top 297 with height 23, this bar ends at 320. mainArea (40 + 257) and bodyPanel (63 +
	 * 234) both end exactly at 297, where this bar begins.
	 */
	ListBounds    bottomBar       = new ListBounds(0,297,240,23,
	                                    0,0,0xFF722932,0,0xFFDCEBF2,
	                                    true,0xFFFFFFFF);
	TextStyle     leftSoftKeyText = new TextStyle(5,1,1,21,0,
	                                    0xFF000000,0xFF000000,bottomBar.width,20,4);
	/**
	 * Reads bottomBar.width, so bottomBar must stay declared above this field, as it also must for
	 * leftSoftKeyText and tabText.
	 */
	TextStyle     menuPickedText  = new TextStyle(3,12,1,21,0,
	                                    0xFFFFFFFF,0xFF000000,bottomBar.width,3,4);
	/**
	 * Shares its top of 297 with bottomBar, so the panel's top edge sits on the bottom bar's top
	 * edge.
	 */
	ListBounds    menuPanel       = new ListBounds(1,297,120,138,
	                                    0,1,0xFF000000,1,0xFFFAFAFA,true);
	ListBounds    menuTab         = new ListBounds(4,1,6,23,
	                                    0,0,0xFF000000,0,0xFFDA2C2E,
	                                    true,0xFFE87C7C);
	TextStyle     rightSoftKeyText = new TextStyle(6,1,1,21,0,
	                                    0xFF000000,0xFF000000,230,20,4);
	/**
	 * Reads menuPanel.width, which is declared just above.
	 */
	TextStyle     menuText        = new TextStyle(12,1,1,21,0,
	                                    0xFF000000,0xFF000000,menuPanel.width,24,4);
	FrameStyle    reminders       = new FrameStyle(2,6,0,0,
	                                    0xFF000000,0xFFDE2D29,0);
	/**
	 * Top 63 equals bannerBar.height plus footerBar.height (40 + 23), the same top that
	 * initStatusBar returns.
	 */
	ListBounds    bodyPanel       = new ListBounds(0,63,240,234,
	                                    0,0,0xFF000000,0,0xFFCBD6DE,true);
	TextStyle     tabText         = new TextStyle(5,1,1,21,0,
	                                    0xFFFFFFFF,0xFF000000,bottomBar.width,20,4);
	/**
	 * Same rectangle as bottomBar (0, 297, 240, 23), with the colour arguments of menuTab.
	 */
	ListBounds    overlayPanel    = new ListBounds(0,297,240,23,
	                                    0,0,0xFF000000,0,0xFFDA2C2E,
	                                    true,0xFFE87C7C);
	ListBounds    mainArea        = new ListBounds(0,40,240,257,
	                                    0,0,0xFF000000,0,0xFFFAFAFA,true);
	ListBounds    buttonLeft      = new ListBounds(2,0,52,0,
	                                    8,0,0xFFFF00FF,1,0xFFFFFF,false);
	/**
	 * buttonLeft spans 2 to 54 and this one spans 62 to 236, leaving an 8-pixel gap between them.
	 */
	ListBounds    buttonRight     = new ListBounds(62,0,174,0,
	                                    8,0,0xFFFF00FF,1,0xFFFFFF,false);
	/**
	 * The ninth argument is 240 minus reminders.width minus 2. It is shared with selectorBottom and
	 * selectorHint, so all three change together with reminders.
	 */
	TextStyle     selectorTop     = new TextStyle(0,0,1,21,0,
	                                    0xFF000000,0xFF000000,240-reminders.width-2,20,4);
	TextStyle     selectorBottom  = new TextStyle(0,0,1,21,0,
	                                    0xFF000000,0xFF000000,240-reminders.width-2,20,4);
	ListBounds    listBackground  = new ListBounds(2,61,236,236,
	                                    10,2,0xFF000000,1,0xFFFAFAFA,
	                                    true);
	/**
	 * Insets listBackground by 5 pixels on every side, giving 7, 66, 226, 226. Changing
	 * listBackground moves this area with it.
	 */
	ListBounds    listArea        = new ListBounds(listBackground.left+5,listBackground.top+5,
	                                    listBackground.width-10,listBackground.height-10,
	                                    10,0,0xFFFF00FF,3,0xFFFFFF,
	                                    false);
	TextStyle     listHeaderText  = new TextStyle(5,5,1,21,0,
	                                    0xFF000000,0xFFFACB,listBackground.width,20,4);
	/**
	 * Left 18 and width 236 minus 36 (200) leave 18 pixels on each side inside listBackground's
	 * width.
	 */
	ListBounds    listHeader      = new ListBounds(18,5,listBackground.width-36,24,
	                                    10,0,0xFF807AB4,1,0xFF807AB4,false);
	/**
	 * initStatusBar reads reminders, bannerBar, listHeader and footerBar, so all four must stay
	 * declared above this field.
	 */
	ListBounds    statusBar       = initStatusBar();
	TextStyle     statusIcon      = new TextStyle(5,0,1,17,0,
	                                    0xFF000000,0xFFFCF980,listBackground.width,20,4);
	ListBounds    footerPanel     = new ListBounds(0,40,240,257,
	                                    0,0,0xFF000000,0,0xFFCBD6DE,true);
	/**
	 * Reads footerPanel.height. dotIcon is built from the same arguments, and inputBar then reads
	 * dotIcon.width.
	 */
	FrameStyle    scrollFrame     = new FrameStyle(2,4,30,footerPanel.height,
	                                    0xFF000000,0xFFDE2D29,0);
	TextStyle     overlayIcon     = new TextStyle(0,0,1,21,1,
	                                    0xFF000000,0xFFFFFFFF,235,20,4);
	ListBounds    dialogPanel     = new ListBounds(10,212,220,28,
	                                    7,2,0xFF000000,1,0xFFFFFFFF,true);
	/**
	 * Width is 240 minus scrollFrame.width minus 1. initSearchBox and initActionRow use the same
	 * formula, so these three widths stay equal.
	 */
	ListBounds    inactiveBar     = new ListBounds(0,0,240-scrollFrame.width-1,30,
	                                    0,0,0xFF000000,0,0xFF8CABF5,true);
	TextStyle     dialogText      = new TextStyle(3,2,1,21,0,
	                                    0xFF000000,0xFFFFFFFF,235,20,4);
	/**
	 * initActionRow reads scrollFrame.width, so scrollFrame must stay declared above this field.
	 */
	ListBounds    dialogFooter    = initActionRow();
	/**
	 * initSearchBox also reads scrollFrame.width.
	 */
	ListBounds    searchBox       = initSearchBox();
	/**
	 * The shifts halve searchBox's size. With height 49 the second argument is 24, and the first
	 * is half of searchBox.width.
	 */
	TextStyle     searchHint      = new TextStyle(searchBox.width>>1,searchBox.height>>1,1,17,0,
	                                    0xFF000000,0xFFFFFFFF,searchBox.width-40,3,4);
	/**
	 * initInfoBox reads searchBox.width, so this field must stay below searchBox.
	 */
	ListBounds    infoBox         = initInfoBox();
	/**
	 * initHeaderPanel reads footerPanel, scrollFrame, bannerBar and footerBar.
	 */
	ListBounds    headerPanel     = initHeaderPanel();
	/**
	 * Takes headerPanel.top, which is 64 (40 + 23 + 1), so this 19-pixel frame sits directly on
	 * top of headerPanel.
	 */
	ListBounds    bannerFrame     = new ListBounds(0,headerPanel.top,240,
	                                    19,0,0,0xFF000000,0,0xFFFFFFFF,true);
	TextStyle     titleText       = new TextStyle(3,1,1,17,0,
	                                    0xFF000000,0xFF000000,240,20,4);
	TextStyle     cancelIcon      = new TextStyle(3,1,1,17,0,
	                                    0xFFFFFFFF,0xFF000000,240,20,4);
	/**
	 * The second argument stacks headerPanel.top, bannerFrame.height and a 2-pixel gap, so both fields
	 * must stay declared above.
	 */
	ListBounds    contentPanel    = new ListBounds(0,headerPanel.top+bannerFrame.height+2,240,214,
	                                    0,0,0xFF000000,0,0xFFCBD6DE,true);
	FrameStyle    dotIcon         = new FrameStyle(2,4,30,footerPanel.height,
	                                    0xFF000000,0xFFDE2D29,0);
	/**
	 * Width shrinks as dotIcon.width grows. dotIcon is built from the same arguments as
	 * scrollFrame.
	 */
	ListBounds    inputBar        = new ListBounds(3,1,235-dotIcon.width,21,
	                                    0,1,0xFF000000,1,0xFFEEEFF1,
	                                    true,0xFFFFFFFF);
	TextStyle     markerIcon      = new TextStyle(4,2,1,17,0,
	                                    0xFF535B5D,0xFFFFFFFF,225,20,4);
	IconStyle     dotIconSmall    = new IconStyle(0,0,36,36,0,0,0,Graphics.LEFT|Graphics.VCENTER);
	TextStyle     arrowIcon       = new TextStyle(4,2,1,17,0,
	                                    0xFF000000,0xFFFFFFFF,225,20,4);
	TextStyle     hiddenIcon      = new TextStyle(4,2,0,0,0,
	                                    0xFF000000,0xFFFFFFFF,225,20,4);
	IconStyle     circleIcon      = new IconStyle(0,0,34,34,0,103,160,Graphics.TOP|Graphics.LEFT);
	/**
	 * Copies footerBar's left and top, so it follows footerBar whenever initFooterBar changes.
	 */
	ListBounds    bottomPanel     = new ListBounds(footerBar.left,footerBar.top,240,23,
	                                    0,0,0xFF000000,0,0xFFDA2C2E,
	                                    true,0xFFE87C7C);
	/**
	 * bottomPanel.left is footerBar.left, which is 0, so this text starts at the left edge.
	 */
	TextStyle     bottomText      = new TextStyle(bottomPanel.left,1,1,21,0,
	                                    0xFFFFFFFF,0xFFFFFFFF,240,0,0);
	TextStyle     selectorHint    = new TextStyle(0,0,1,21,1,
	                                    0xFF000000,0xFF000000,240-reminders.width-2,0,0);
	IconStyle     splashImagePos  = new IconStyle(0,0,0,0,0,120,160,Graphics.HCENTER|Graphics.VCENTER);
	IconStyle     huntImagePos    = new IconStyle(0,0,0,0,0,120,2,Graphics.HCENTER|Graphics.TOP);
	IconStyle     etrImagePos     = new IconStyle(0,0,0,0,0,120,318,Graphics.HCENTER|Graphics.BOTTOM);
	/**
	 * Only the array reference is final. Its two elements can still be reassigned by any code that
	 * reaches the field.
	 */
	int[] iconSizes = {17,21};
	/**
	 * The second argument is bannerBar.height plus bottomPanel.height plus 1, and the fourth is
	 * mainArea.height minus bottomPanel.height. The remaining colour values are copied from
	 * mainArea.
	 */
	ListBounds listTopDialog = new ListBounds(0,bannerBar.height+bottomPanel.height+1,240,mainArea.height-bottomPanel.height,
		0,0,mainArea.borderColor,mainArea.borderWidth,mainArea.fillColor,true);

	// Each initializer also constructs styles that are not kept.

	static ListBounds initFooterBar() {
		new IconStyle(0,0,240,40,0,240,0,Graphics.TOP|Graphics.RIGHT);
		// Top equals bannerBar.height (40), placing this 23-pixel bar directly under the banner,
		// from 40 to 63.
		return new ListBounds(0,bannerBar.height,240,23,
			0,0,0xFF000000,0,0xFFDA2C2E,true,0xFFE87C7C);
	}

	/**
	 * The return value depends only on bannerBar.height and footerBar.height. The unkept objects read
	 * reminders and listHeader.
	 */
	static ListBounds initStatusBar() {
		new FrameStyle(220,200,0,0,
			0xFF000000,0xFFDE2D29,15);
		// Reads reminders.margin and listHeader.height. Both must already be set, or the result is
		// a NullPointerException.
		new ListBounds(240-reminders.margin-17,
			bannerBar.height+listHeader.height+5,20,30,15,0,
			0xFFFF00FF,1,0xFFFFFF,false);
		// Top 63 (40 + 23), height 22. The fifth argument 5 differs from the 0 used by most
		// full-width bars.
		return new ListBounds(0,bannerBar.height+footerBar.height,240,22,5,0,
			0xFFFF00FF,1,0xFFF0FFF0,true);
	}

	static ListBounds initSearchBox() {
		new TextStyle(30,3,1,21,0,0xFF000000,0xFFFFFFFF,
			235,20,4);
		new IconStyle(0,0,26,26,0,15,15,Graphics.HCENTER|Graphics.VCENTER);
		new ListBounds(7,7,15,15,
			0,2,0xFF000000,1,0xFF000000,false);
		// Height is 49. initInfoBox later reads this object's width, and searchHint reads both its
		// width and height.
		return new ListBounds(0,0,240-scrollFrame.width-1,49,
			0,0,0xFFFF00FF,1,0xFF8CABF5,false);
	}

	static ListBounds initInfoBox() {
		new TextStyle(35,27,1,21,0,
			0xFF000000,0xFFFFFFFF,searchBox.width-35,20,4);
		new IconStyle(0,0,0,0,0,14,24,Graphics.LEFT|Graphics.VCENTER);
		new ListBounds(5,15,18,18,0,2,0xFF000000,
			1,0xFFC0C0C0,false);
		// Reads scrollFrame.margin rather than scrollFrame.width, so its width follows a different
		// value than searchBox's.
		return new ListBounds(0,0,240-scrollFrame.margin-1,30,
			15,2,0xFF807AB4,1,0xFFD3D3D3,false);
	}

	static ListBounds initActionRow() {
		new IconStyle(0,0,0,0,0,15,15,Graphics.HCENTER|Graphics.VCENTER);
		new ListBounds(5,0,15,15,
			0,2,0xFF000000,1,0xFF000000,false);
		// Uses the same width formula as searchBox but a height of 30 instead of 49.
		return new ListBounds(0,0,240-scrollFrame.width-1,30,
			0,0,0xFFFF00FF,1,0xFF8CABF5,false);
	}

	static ListBounds initHeaderPanel() {
		new TextStyle(60,85,1,17,0,
			0xFF000000,0xFF000000,235,17,4);
		new IconStyle(0,0,60,60,0,60,50,Graphics.HCENTER|Graphics.VCENTER);
		// Reads footerPanel.width and scrollFrame.margin. Both fields are declared above
		// headerPanel, so they are set by the time this runs.
		new TextStyle(footerPanel.width-scrollFrame.margin-1,8,1,17,0,
			0xFF000000,0xFFFFFFFF,55,24,4);
		new ListBounds(0,0,57,18,0,1,0xFF0000,1,0,false);
		new TextStyle(5,3,1,21,0,0xFF000000,0xFF000000,
			55,20,4);
		// Top 64 is bannerBar.height plus footerBar.height plus a 1-pixel gap. With height 233 the
		// panel ends at 297, where bottomBar begins.
		return new ListBounds(0,bannerBar.height+footerBar.height+1,240,233,0,0,
			0xFFFF00FF,0,0xFFADBEC8,true);
	}
}
