package unnamed;

/**
 * Fields are initialized in textual order when the interface is first used, and many are built
 * from fields of constants declared earlier. Each constant that another one reads must stay
 * declared above its reader. If it is moved below, it is still null when read, and interface
 * initialization fails with a NullPointerException.
 */
public interface UiLayout {

	ListBounds    headerBar       = new ListBounds(0,0,240,40,
	                                    0,0,0xFF722932,1,0xFFFAFAFA,true);
	TextStyle     softKeyLeft     = new TextStyle(20,9,1,21,1,
	                                    0xFF000000,0xFF000000,200,20,4);
	IconStyle     headerImage     = new IconStyle(0,0,240,40,
	                                    0,120,0,17);
	/**
	 * Built by a method because it reads headerBar.d. headerBar is declared above, so it is
	 * already set when this runs.
	 */
	ListBounds    footerBar       = initFooterBar();
	TextStyle     scrollBar       = new TextStyle(238,0,1,17,
	                                    0,0xFFFFFFFF,0xFF000000,240,24,4);
	ListBounds    bottomBar       = new ListBounds(0,297,240,23,
	                                    0,0,0xFF722932,0,0xFFDCEBF2,
	                                    true,0xFFFFFFFF);
	TextStyle     leftArrow       = new TextStyle(5,1,1,21,0,
	                                    0xFF000000,0xFF000000,bottomBar.c,20,4);
	/**
	 * Reads bottomBar.c, so bottomBar must stay declared above this field, as it also must for
	 * leftArrow and scrollUp.
	 */
	TextStyle     menuIcon        = new TextStyle(3,12,1,21,0,
	                                    0xFFFFFFFF,0xFF000000,bottomBar.c,3,4);
	ListBounds    menuPanel       = new ListBounds(1,297,120,138,
	                                    0,1,0xFF000000,1,0xFFFAFAFA,true);
	ListBounds    menuTab         = new ListBounds(4,1,6,23,
	                                    0,0,0xFF000000,0,0xFFDA2C2E,
	                                    true,0xFFE87C7C);
	TextStyle     rightArrow      = new TextStyle(6,1,1,21,0,
	                                    0xFF000000,0xFF000000,230,20,4);
	/**
	 * Reads menuPanel.c, which is declared just above.
	 */
	TextStyle     closeIcon       = new TextStyle(12,1,1,21,0,
	                                    0xFF000000,0xFF000000,menuPanel.c,24,4);
	FrameStyle    reminders       = new FrameStyle(2,6,0,0,
	                                    0xFF000000,0xFFDE2D29,0);
	ListBounds    bodyPanel       = new ListBounds(0,63,240,234,
	                                    0,0,0xFF000000,0,0xFFCBD6DE,true);
	TextStyle     scrollUp        = new TextStyle(5,1,1,21,0,
	                                    0xFFFFFFFF,0xFF000000,bottomBar.c,20,4);
	ListBounds    footerPanel     = new ListBounds(0,297,240,23,
	                                    0,0,0xFF000000,0,0xFFDA2C2E,
	                                    true,0xFFE87C7C);
	ListBounds    mainArea        = new ListBounds(0,40,240,257,
	                                    0,0,0xFF000000,0,0xFFFAFAFA,true);
	ListBounds    leftColumn      = new ListBounds(2,0,52,0,
	                                    8,0,0xFFFF00FF,1,0xFFFFFF,false);
	ListBounds    rightColumn     = new ListBounds(62,0,174,0,
	                                    8,0,0xFFFF00FF,1,0xFFFFFF,false);
	/**
	 * The ninth argument is 240 minus reminders.b minus 2. It is shared with selectorBottom and
	 * selectorHint, so all three change together with reminders.
	 */
	TextStyle     selectorTop     = new TextStyle(0,0,1,21,0,
	                                    0xFF000000,0xFF000000,240-reminders.b-2,20,4);
	TextStyle     selectorBottom  = new TextStyle(0,0,1,21,0,
	                                    0xFF000000,0xFF000000,240-reminders.b-2,20,4);
	ListBounds    listBackground  = new ListBounds(2,61,236,236,
	                                    10,2,0xFF000000,1,0xFFFAFAFA,
	                                    true);
	/**
	 * Every position and size here comes from listBackground, so changing listBackground moves
	 * this area with it.
	 */
	ListBounds    listArea        = new ListBounds(listBackground.a+5,listBackground.b+5,
	                                    listBackground.c-10,listBackground.d-10,
	                                    10,0,0xFFFF00FF,3,0xFFFFFF,
	                                    false);
	TextStyle     listIcon        = new TextStyle(5,5,1,21,0,
	                                    0xFF000000,0xFFFACB,listBackground.c,20,4);
	ListBounds    listHeader      = new ListBounds(18,5,listBackground.c-36,24,
	                                    10,0,0xFF807AB4,1,0xFF807AB4,false);
	/**
	 * initStatusBar reads reminders, headerBar, listHeader and footerBar, so all four must stay
	 * declared above this field.
	 */
	ListBounds    statusBar       = initStatusBar();
	TextStyle     statusIcon      = new TextStyle(5,0,1,17,0,
	                                    0xFF000000,0xFFFCF980,listBackground.c,20,4);
	ListBounds    overlayPanel    = new ListBounds(0,40,240,257,
	                                    0,0,0xFF000000,0,0xFFCBD6DE,true);
	/**
	 * Reads overlayPanel.d. dotIcon is built from the same arguments, and inputBox then reads
	 * dotIcon.b.
	 */
	FrameStyle    frameContainer  = new FrameStyle(2,4,30,overlayPanel.d,
	                                    0xFF000000,0xFFDE2D29,0);
	TextStyle     overlayIcon     = new TextStyle(0,0,1,21,1,
	                                    0xFF000000,0xFFFFFFFF,235,20,4);
	ListBounds    dialogPanel     = new ListBounds(10,212,220,28,
	                                    7,2,0xFF000000,1,0xFFFFFFFF,true);
	ListBounds    listRow         = new ListBounds(0,0,240-frameContainer.b-1,30,
	                                    0,0,0xFF000000,0,0xFF8CABF5,true);
	TextStyle     dialogIcon      = new TextStyle(3,2,1,21,0,
	                                    0xFF000000,0xFFFFFFFF,235,20,4);
	/**
	 * initActionRow reads frameContainer.b, so frameContainer must stay declared above this field.
	 */
	ListBounds    actionRow       = initActionRow();
	/**
	 * initSearchBox also reads frameContainer.b.
	 */
	ListBounds    searchBox       = initSearchBox();
	/**
	 * Needs searchBox already built. The right shift halves the two values, rounding down for
	 * non-negative sizes.
	 */
	TextStyle     searchHint      = new TextStyle(searchBox.c>>1,searchBox.d>>1,1,17,0,
	                                    0xFF000000,0xFFFFFFFF,searchBox.c-40,3,4);
	/**
	 * initInfoBox reads searchBox.c, so this field must stay below searchBox.
	 */
	ListBounds    infoBox         = initInfoBox();
	/**
	 * initHeaderPanel reads overlayPanel, frameContainer, headerBar and footerBar.
	 */
	ListBounds    headerPanel     = initHeaderPanel();
	ListBounds    bannerFrame     = new ListBounds(0,headerPanel.b,240,
	                                    19,0,0,0xFF000000,0,0xFFFFFFFF,true);
	TextStyle     bannerText      = new TextStyle(3,1,1,17,0,
	                                    0xFF000000,0xFF000000,240,20,4);
	TextStyle     cancelIcon      = new TextStyle(3,1,1,17,0,
	                                    0xFFFFFFFF,0xFF000000,240,20,4);
	/**
	 * The second argument stacks headerPanel.b, bannerFrame.d and a 2-pixel gap, so both fields
	 * must stay declared above.
	 */
	ListBounds    contentPanel    = new ListBounds(0,headerPanel.b+bannerFrame.d+2,240,214,
	                                    0,0,0xFF000000,0,0xFFCBD6DE,true);
	FrameStyle    dotIcon         = new FrameStyle(2,4,30,overlayPanel.d,
	                                    0xFF000000,0xFFDE2D29,0);
	ListBounds    inputBox        = new ListBounds(3,1,235-dotIcon.b,21,
	                                    0,1,0xFF000000,1,0xFFEEEFF1,
	                                    true,0xFFFFFFFF);
	TextStyle     hintText        = new TextStyle(4,2,1,17,0,
	                                    0xFF535B5D,0xFFFFFFFF,225,20,4);
	IconStyle     dotIconSmall    = new IconStyle(0,0,36,36,0,0,0,6);
	TextStyle     arrowIcon       = new TextStyle(4,2,1,17,0,
	                                    0xFF000000,0xFFFFFFFF,225,20,4);
	TextStyle     plainText       = new TextStyle(4,2,0,0,0,
	                                    0xFF000000,0xFFFFFFFF,225,20,4);
	IconStyle     circleIcon      = new IconStyle(0,0,34,34,0,103,160,20);
	/**
	 * Copies footerBar's a and b, so it follows footerBar whenever initFooterBar changes.
	 */
	ListBounds    bottomPanel     = new ListBounds(footerBar.a,footerBar.b,240,23,
	                                    0,0,0xFF000000,0,0xFFDA2C2E,
	                                    true,0xFFE87C7C);
	TextStyle     bottomText      = new TextStyle(bottomPanel.a,1,1,21,0,
	                                    0xFFFFFFFF,0xFFFFFFFF,240,0,0);
	TextStyle     selectorHint    = new TextStyle(0,0,1,21,1,
	                                    0xFF000000,0xFF000000,240-reminders.b-2,0,0);
	IconStyle     centeredIcon    = new IconStyle(0,0,0,0,0,120,160,3);
	IconStyle     topIcon         = new IconStyle(0,0,0,0,0,120,2,17);
	IconStyle     bottomIcon      = new IconStyle(0,0,0,0,0,120,318,33);
	int[] iconSizes = {17,21};
	/**
	 * The second argument is headerBar.d plus bottomPanel.d plus 1, and the fourth is mainArea.d
	 * minus bottomPanel.d. The remaining colour values are copied from mainArea.
	 */
	ListBounds listTopDialog = new ListBounds(0,headerBar.d+bottomPanel.d+1,240,mainArea.d-bottomPanel.d,
		0,0,mainArea.g,mainArea.h,mainArea.i,true);

	// Each initializer also constructs styles that are not kept.

	static ListBounds initFooterBar() {
		new IconStyle(0,0,240,40,0,240,0,24);
		return new ListBounds(0,headerBar.d,240,23,
			0,0,0xFF000000,0,0xFFDA2C2E,true,0xFFE87C7C);
	}

	/**
	 * The return value depends only on headerBar.d and footerBar.d. The unkept objects read
	 * reminders and listHeader.
	 */
	static ListBounds initStatusBar() {
		new FrameStyle(220,200,0,0,
			0xFF000000,0xFFDE2D29,15);
		new ListBounds(240-reminders.a-17,
			headerBar.d+listHeader.d+5,20,30,15,0,
			0xFFFF00FF,1,0xFFFFFF,false);
		return new ListBounds(0,headerBar.d+footerBar.d,240,22,5,0,
			0xFFFF00FF,1,0xFFF0FFF0,true);
	}

	static ListBounds initSearchBox() {
		new TextStyle(30,3,1,21,0,0xFF000000,0xFFFFFFFF,
			235,20,4);
		new IconStyle(0,0,26,26,0,15,15,3);
		new ListBounds(7,7,15,15,
			0,2,0xFF000000,1,0xFF000000,false);
		return new ListBounds(0,0,240-frameContainer.b-1,49,
			0,0,0xFFFF00FF,1,0xFF8CABF5,false);
	}

	static ListBounds initInfoBox() {
		new TextStyle(35,27,1,21,0,
			0xFF000000,0xFFFFFFFF,searchBox.c-35,20,4);
		new IconStyle(0,0,0,0,0,14,24,6);
		new ListBounds(5,15,18,18,0,2,0xFF000000,
			1,0xFFC0C0C0,false);
		return new ListBounds(0,0,240-frameContainer.a-1,30,
			15,2,0xFF807AB4,1,0xFFD3D3D3,false);
	}

	static ListBounds initActionRow() {
		new IconStyle(0,0,0,0,0,15,15,3);
		new ListBounds(5,0,15,15,
			0,2,0xFF000000,1,0xFF000000,false);
		return new ListBounds(0,0,240-frameContainer.b-1,30,
			0,0,0xFFFF00FF,1,0xFF8CABF5,false);
	}

	static ListBounds initHeaderPanel() {
		new TextStyle(60,85,1,17,0,
			0xFF000000,0xFF000000,235,17,4);
		new IconStyle(0,0,60,60,0,60,50,3);
		new TextStyle(overlayPanel.c-frameContainer.a-1,8,1,17,0,
			0xFF000000,0xFFFFFFFF,55,24,4);
		new ListBounds(0,0,57,18,0,1,0xFF0000,1,0,false);
		new TextStyle(5,3,1,21,0,0xFF000000,0xFF000000,
			55,20,4);
		return new ListBounds(0,headerBar.d+footerBar.d+1,240,233,0,0,
			0xFFFF00FF,0,0xFFADBEC8,true);
	}
}
