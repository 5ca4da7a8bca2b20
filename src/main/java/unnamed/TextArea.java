/*
 * Lays out a character buffer as word-wrapped lines and paints one page of them. Drawing uses an
 * lcdui Font in mode 0 and a NativeTextRenderer in any other mode. The setText variants run
 * layoutText, which calls findLineEnd for each line and adjustLineEnd when a word overflows, and
 * fill lineStarts. paint and scrollPage then read lineStarts, topLine and lineCount. Layout can
 * also record a caret, which paint shows as an underline. Changing the font or bounds does not
 * re-run layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextArea
 {
	public int lineCount; 
	/**
	 * Index of the last lineStarts entry, which is also the number of laid-out lines.
	 */
	public int lastLine;
	/**
	 * Each Integer holds a character offset in its low 29 bits. Flag 0x20000000 or 0x40000000
	 * means one or two separator characters at that offset are skipped when drawing. Entry i is
	 * where line i starts, and entry i+1 is where it ends.
	 */
	public Vector lineStarts;
	public Font font;
	private int color = 0xFF000000;
	public int topLine = 0;	
	public int fontHeight, lineSpacing;
	private int caretLine, caretIndent, caretEndX;
	private boolean caretSet;
	public int x, y, right, bottom;
	private int wrapWidth;
	private final int mode;
	public NativeTextRenderer nativeRenderer;
	public char[] text;
	public int textLength;
	public int pageNumber = 1;
	public String pageLabel;
	public TextArea(int pX, int pY, int pRight, int pBottom, int pMode) 
	{
		x=pX;
		y=pY;
		right=pRight;
		bottom=pBottom;
		// Leaves two pixels of margin on each side: paint starts at x+2, and the inclusive span
		// right-x+1 loses 4.
		wrapWidth=right-x+1-4;
		mode=pMode;
		if (mode==0)
		{
			font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			fontHeight=font.getHeight();
			lineSpacing=TextArea.getFontPadding(font.getSize());
		}
		else 
		{
			nativeRenderer=NativeTextRenderer.create();
			nativeRenderer.setFont(17, Font.STYLE_PLAIN, 0xFF000000);
			fontHeight=17;
			lineSpacing=TextArea.getFontLeading(fontHeight);
		} 
		// Counts whole lines in the inclusive height; for example, y=0, bottom=99 and a line
		// height of 20 give 5.
		lineCount=(bottom-y+1)/getLineHeight();
	}
	public final void setFont(int fontSize, int fontStyle, int fontColor) 
	{ 
		color=fontColor;
		if (mode==0)
		{
			font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
			// If bold is no wider than plain for 'E', the plain face is used.
			if (fontStyle==Font.STYLE_BOLD)
			{
				Font regular=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
				if (font.charWidth('E')==regular.charWidth('E'))
					font=regular;
			}
			fontHeight=font.getHeight();
			lineSpacing=TextArea.getFontPadding(font.getSize());
		}
		else 
		{
			nativeRenderer.setFont(fontSize, fontStyle, fontColor);
			fontHeight=fontSize;
			lineSpacing=TextArea.getFontLeading(fontHeight);
		}
		lineCount=(bottom-y+1)/getLineHeight();
	}
	public final void setColor(int fontColor)
	{ 
		color=fontColor;
		if (nativeRenderer!=null) nativeRenderer.color=fontColor;
	}
	public final int textWidth(char[] ca, int fromIndex, int count) 
	{
		if (mode==0) return font.charsWidth(ca, fromIndex, count);
		else return nativeRenderer.textWidth(ca, fromIndex, count);
	}
	private final void drawText(Graphics g, char[] ca, int fromIndex, int length, int tx, int ty, int anchor)
	{
		if (mode==0) g.drawChars(ca, fromIndex, length, tx, ty, anchor);
		else nativeRenderer.drawChars(g, ca, fromIndex, length, tx, ty, Graphics.TOP | Graphics.LEFT);
	}
	public final void setText(char[] ca, int textLength) 
	{
		layoutText(ca, textLength, 0);
		caretSet=false;
		// With a native renderer and non-blank text, the leading is dropped, so lines are spaced
		// by fontHeight alone.
		if (!(StringUtil.isBlank(new String(ca)))&&(mode!=0)) lineSpacing=0;
	}
	public final void setTextScrolled(char[] ca, int textLength, int caretPos)
	{
		layoutText(ca, textLength, caretPos);
		topLine=caretLine-lineCount;
		if (topLine<0) topLine=0;
		if (!(StringUtil.isBlank(new String(ca)))&&(mode!=0)) lineSpacing=0;
	}
	public final Vector setTextAndGetLines(char[] ca, int textLength)
	{
		layoutText(ca, textLength, 0);
		caretSet=false;
		if (!(StringUtil.isBlank(new String(ca)))&&(mode!=0)) lineSpacing=0;
		return lineStarts;
	}
	/**
	 * Installs a table from setTextAndGetLines without re-running layout; textLength and the caret
	 * state stay as they were.
	 */
	public final void setLines(char[] ca, Vector lineStarts, int lastLine) 
	{
		this.text=ca;
		this.lineStarts=lineStarts;
		this.lastLine=lastLine;
		if (!(StringUtil.isBlank(new String(ca)))&&(mode!=0)) lineSpacing=0;
	}
	private final void layoutText(char[] ca, int textLength, int caretPos) 
	{
		int lineStart=0,lineEnd,remaining;
		this.text=ca;
		remaining=this.textLength=textLength;
		caretLine=caretIndent=caretEndX=0;
		caretSet=false;
		lineStarts=new Vector(1, 1);
		lineStarts.insertElementAt(boxInt(0), lastLine=0);
		// Flags entry 0 so that a leading space is not drawn on the first line.
		if ((remaining!=0)&&(ca[0]==' ')) lineStarts.setElementAt(boxInt(intValue((Integer)lineStarts.elementAt(lastLine))|0x20000000), lastLine);
		while (remaining!=0)
		{
			lineEnd=findLineEnd(ca, lineStart, textLength, caretPos);
			lineStarts.insertElementAt(boxInt(lineEnd), ++lastLine);
			lineStart=lineEnd;
			remaining=textLength-lineEnd;
			// A break character ends the line: a CRLF or LFCR pair is skipped as two characters,
			// and a lone CR or LF as one. A space where a wrapped line ends is also skipped, so
			// the next line does not begin with it.
			if ((remaining!=0)&&((ca[lineEnd]=='\n')||(ca[lineEnd]=='\r')))
				if (remaining>1)
				{
					if ((ca[lineEnd]=='\r' && ca[lineEnd+1]=='\n')||(ca[lineEnd]=='\n'&&ca[lineEnd+1]=='\r'))
					{
						lineStart=lineEnd+2;
						lineStarts.setElementAt(boxInt(intValue((Integer)lineStarts.elementAt(lastLine))|0x40000000), lastLine);
					}
					else
					{
						lineStart=lineEnd+1;
						lineStarts.setElementAt(boxInt(intValue((Integer)lineStarts.elementAt(lastLine))|0x20000000), lastLine);
					}
				}
				else
				{
					lineStart=lineEnd+1;
					lineStarts.setElementAt(boxInt(intValue((Integer)lineStarts.elementAt(lastLine))|0x20000000), lastLine);
				}
			else if ((remaining!=0)&&(ca[lineEnd]==' ')) 
			{
				lineStart=lineEnd+1;
				lineStarts.setElementAt(boxInt(intValue((Integer)lineStarts.elementAt(lastLine))|0x20000000), lastLine);
			}
		}
	}
	
	private final int findLineEnd(char[] ca, int fromIndex, int textLength, int caretPos) 
	{
		int next=fromIndex,lineWidth=0, lineStart=fromIndex;
		boolean newline;
		if (fromIndex>textLength) return -1;
		else while (next<textLength) 
		{
			try 
			{
				// scan to the next line break, space or the end of the text
				newline=true;
				// Each pass takes one word plus the space before it; newline stays true only when
				// a break character stops the scan.
				while ((ca[next]!='\n')&&(ca[next]!='\r')&&(ca[next]!='\u2029'))
				{
					if ((++next<textLength)&&(ca[next]!=' ')) continue;
					newline=false;
					break;
				}
				// caretIndent keeps the width before the current word until the caret is placed.
				if (!caretSet) caretIndent=lineWidth;
				lineWidth+=textWidth(ca, fromIndex, next-fromIndex);
				if (lineWidth>wrapWidth)
				{
					return adjustLineEnd(next, fromIndex, lineStart, ca);
				}
				else
				{
					// The caret goes at the end of the first word that reaches caretPos, on the
					// line that will get index lastLine+1.
					if (!caretSet&&(next>=caretPos))
					{
						caretSet=true;
						caretLine=lastLine+1;
						caretEndX=lineWidth;
					}
				}
				if (newline) return next;
			}
			catch (Exception e) {}
			if (lineWidth<=wrapWidth)
				fromIndex=next;
		}
		// A caret past the end of the text goes after the last word of the final line.
		if (caretPos>textLength)
		{
			caretLine=lastLine+1;
			caretEndX=lineWidth;
		}
		return (fromIndex<textLength)?(fromIndex+1):fromIndex;
	}
	
	/**
	* Returns the end of a line that has become too wide. If the overflowing word
	* starts the line, it is broken inside the word; otherwise the line ends
	* before the word, which moves down a line.
	*/
	private final int adjustLineEnd(int lineEnd, int fromIndex, int lineStart, char[] ca)
	{
		if (fromIndex==lineStart)
		{
			if (mode==0)
			{
				// Drops characters from the end one at a time until the remaining prefix fits
				// wrapWidth.
				do 
				{
					lineEnd--;
				}
				while (textWidth(ca, fromIndex, lineEnd-fromIndex)>wrapWidth);
			}
			else
				lineEnd=fromIndex+nativeRenderer.measure(ca, fromIndex, lineEnd-fromIndex, wrapWidth, true, false);
		}
		else
			lineEnd=fromIndex;
		return lineEnd;
	}
	
	public final void paint(Graphics g)
	{
		if (lineCount==0) return; 
		int lineX=x+2,lineY=this.y,i,j;
		// Mode 1 has no lcdui font, and MicroEmulator's setFont(null) throws instead of taking the default.
		if (font!=null) g.setFont(font);
		g.setColor(color);
		// The page count is lastLine divided by lineCount, rounded up: 7 lines at 3 per page give
		// 9/3 = 3.
		pageLabel=new StringBuffer().append(pageNumber).append('/').append((lastLine+lineCount-1)/lineCount).toString();
		for (i=0;i<lineCount;i++)
		{
			if (lineY>=0&&lineY<=BaseCanvas.screenHeight)
			{
				j=i+topLine;
				if (j<lastLine)
				{
					final int entry = intValue((Integer)lineStarts.elementAt(j));
					// The flag bits shifted down give 0, 1 or 2 characters to skip; the end comes
					// from the next entry with its flags masked off.
					final int start = (entry&0x1fffffff) + ((entry&0x60000000)>>29);
					final int length = (intValue((Integer)lineStarts.elementAt(j+1))&0x1fffffff)-start;
					drawText(g, text, start, length, lineX, lineY, Graphics.TOP | Graphics.LEFT);
				}		
				else
				{
					break;
				}
			}
			lineY+=getLineHeight();
		}
		if (caretSet)
		{
			// caretLine is one past its row's index, so this offset reaches the bottom of the
			// caret's row; subtracting lineSpacing puts the underline at the bottom of the glyphs.
			int caretOffset=(caretLine-topLine)*getLineHeight()-lineSpacing,indent;
			g.drawLine((indent=caretIndent)!=0?(indent+2)+1:1, this.y+caretOffset, caretEndX+1,this.y+caretOffset);
		}
	}
	public static int intValue(Integer i)
	{
		return i.intValue();
	}
	private static Integer boxInt(int i)
	{
		return new Integer(i);
	}
	public final void scrollPage(int type) 
	{
		if (type==1) 
		{
			// Pages forward only when lines remain past the current page; any other type pages
			// back.
			if (lastLine-topLine<=lineCount) 
				return;
			else 
			{
				topLine+=lineCount;
				pageNumber++;
			}
		}
		else 
		{
			if (topLine==0) 
				return;
			else 
			{
				topLine-=lineCount;
				pageNumber--;
				// A page set by setTextScrolled need not start at a multiple of lineCount: going
				// back stops at line 0, which is page 1.
				if (topLine<0) topLine=0;
				if (topLine==0||pageNumber<1) pageNumber=1;
			}
		}
	}
	public final int getLineHeight() 
	{
		return fontHeight+lineSpacing;
	}
	/**
	 * Maps lcdui size constants to extra line spacing; any other size gets 0.
	 */
	public static int getFontPadding(int fontSize) 
	{
		int padding=0;
		switch (fontSize)
		{
			case Font.SIZE_SMALL:padding=2;break;
			case Font.SIZE_MEDIUM:padding=3;break;
			case Font.SIZE_LARGE:padding=5;
		}
		return padding;
	}
	/**
	 * Sets the leading for the native renderer's pixel heights; heights not listed get 0.
	 */
	public static int getFontLeading(int fontHeight) 
	{ 
		int leading = 0;
		switch (fontHeight)
		{
			case 14:leading=1;break;
			case 17:leading=2;break;
			case 21:leading=2;break;
			case 26:leading=3;
		}
		return leading;
	}
	public final void setBounds(int pX, int pY, int pRight, int pBottom) 
	{
		x=pX;
		y=pY;
		right=pRight;
		bottom=pBottom;
		// The current lines keep the layout made with the old width until text is set again.
		wrapWidth=right-x+1-4;
		lineCount=(bottom-y+1)/getLineHeight();
	}	
}
