/*
 * Lays out a span of characters into an int pixel buffer, one same-script run at a time, and
 * reports how far the text got before space ran out. renderText splits the source into runs using
 * charCategory and applies any TextRange color, style and mode overrides. Each run goes through
 * mapGlyphs into shapedBuffer and then to layoutWord, which uses selectScript to pick an engine
 * and a cached LayoutContext and then places glyphs, breaking lines while the height allows.
 * setLayout must run first so the buffer and the width and height are set. The engine and context
 * caches are static and last until reset, while wordState carries the full and lineBroken flags
 * across the words of one call.
 */
package unnamed;

import java.util.Vector;

/**
 * A single shared instance is handed out by getInstance, and the private constructor keeps callers
 * on it.
 */
public final class TextLayout {
    /**
     * The engine chosen by the last selectScript call; layoutWord feeds it the word and reads its
     * current, position and atEnd fields.
     */
    private  CharReader engine;
    public  LayoutContext layout;
    public  DefaultEngine defaultEngine;
    /**
     * Holds 40 slots indexed by (script << 2) + size bucket, shared by all instances until reset
     * replaces the array.
     */
    private static LayoutContext[] layouts;
    /**
     * Indexed by script 1 to 9; slot 0 stays empty because script 0 uses the defaultEngine field
     * instead.
     */
    private static CharReader[] engines;
    public  int width;
    public  int height;
    public  boolean wrap;
    public  int script;
    public static TextLayout instance;
    /**
     * Both buffers are reallocated by every renderText call at sourceLength + 1 chars, so any run
     * plus its zero terminator fits.
     */
    public char[] wordBuffer;
    public char[] shapedBuffer;
    /**
     * Shared with layoutWord: full ends the rest of renderText, and lineBroken stops later words
     * from resetting lineTop from the baseline.
     */
    public  FlagPair wordState;
    public  int lineTop;
    /**
     * The pixel target handed to layout.init; it only grows, and bufferSize records its capacity.
     */
    public  int[] buffer;
    public  int bufferSize;
    /**
     * When true, a glyph that overflows the width ends the call as full instead of wrapping, and
     * the width test applies even when ignoreWidth is set.
     */
    public boolean partial =false;
    /**
     * seekRange scans these in order and stops at the first range starting at or after the offset,
     * so it relies on ascending start order.
     */
    public Vector ranges;
    /**
     * The range tested against each run's first character; seekRange sets it and advanceRange
     * moves it forward.
     */
    public TextRange currentRange;
    public static TextLayout getInstance()
    {
        // The instance is created on the first call and reused after that.
        if(instance==null)
            instance  = new TextLayout();
        return instance;
    }
    private TextLayout()
    {
        buffer=null;
        bufferSize= 0;
        // Replaces the static caches, which drops anything an earlier instance had cached.
        layouts = new LayoutContext[40];
        engines = new CharReader[10];
        wordState = new FlagPair();

    }
    public  final void setLayout(int width,int height,boolean wrap)
    {
        // The array is reallocated only when the new area exceeds its capacity: 100x50 after
        // 120x60 keeps the 7200-int array.
        if(bufferSize<width*height)
        {
            this.buffer=null;
            this.buffer=new int[width*height];
            this.bufferSize = width*height;
        }
        this.width  = width;
        this.height = height;
        this.wrap=wrap;
    }
    // Picks the script engine (loaded by class name) and the cached layout context for the font size.
    private void selectScript(int script,int size,int flags)
    {
        String prefix;
        // Each case creates its engine once by reflection and caches it; an exception is
        // swallowed, which leaves the slot null so the next call tries again.
        switch(script)
        {

            case 1:
                if(engines[1]==null)
                    try
                    {
                        engines[1] = (CharReader)(Class.forName("dp").newInstance());
                    }
                    catch(Exception e){}
                engine = engines[1];
                prefix = "dev";

                break;
            case 2:
                if(engines[2]==null)
                        try
                        {
                                engines[2] = (CharReader)(Class.forName("bg").newInstance());
                        }
                        catch(Exception e){}
                engine = engines[2];
                prefix = "guj";

                break;
            case 3:
                if(engines[3]==null)
                    try
                    {
                        engines[3] = (CharReader)(Class.forName("j").newInstance());
                    }
                    catch(Exception e){}
                engine = engines[3];
                prefix = "pun";
                break;
            case 4:
                if(engines[4]==null)
                        try
                        {
                                engines[4] = (CharReader)(Class.forName("ca").newInstance());
                        }
                    catch(Exception e){}
                engine = engines[4];
                prefix = "ban";
                break;
            case 5:
                if(engines[5]==null)
                        try
                        {
                                engines[5] = (CharReader)(Class.forName("unnamed.LangComposer").newInstance());
                        }
                        catch(Exception e){}
                engine = engines[5];
                prefix = "ori";
                break;
            case 6:
                if(engines[6]==null)
                        try
                        {
                                engines[6] = (CharReader)(Class.forName("s").newInstance());
                        }
                    catch(Exception e){}
                engine = engines[6];
                prefix = "kan";
                break;
            case 7:
                if(engines[7]==null)
                        try
                        {
                                engines[7] = (CharReader)(Class.forName("ag").newInstance());
                        }
                    catch(Exception e){}
                engine = engines[7];
                prefix = "tel";
                break;
            case 8:
                if(engines[8]==null)
                        try
                        {
                                engines[8] = (CharReader)(Class.forName("co").newInstance());
                        }
                    catch(Exception e){}
                engine = engines[8];
                prefix = "tam";
                break;
            case 9:
                if(engines[9]==null)
                    try
                    {
                        engines[9] =  (CharReader)(Class.forName("dj").newInstance());
                    }
                    catch(Exception e){}
                    engine = engines[9];
                prefix="mal";
                break;
            default:
                // Script 0, and any value not listed, uses one DefaultEngine kept on this instance
                // and not in the static table.
                if(defaultEngine==null)
                    defaultEngine = new DefaultEngine();
                engine = defaultEngine;
                prefix = "eng";
        }
        int fontSize;
        int bucket;
        // Sizes round up to one of four font sizes, and the bucket order does not follow size: 15
        // gives font 17 in bucket 0, and 30 gives font 26 in bucket 1.
        if(size<=14)
        {
            fontSize=14;
            bucket=2;
        }
        else if(size<=17)
        {
            fontSize=17;
            bucket=0;
        }
        else if(size<=21)
        {
            fontSize=21;
            bucket=3;
        }
        else
        {
            fontSize=26;
            bucket=1;
        }
        // The slot is (script << 2) + bucket. Script is 0 to 9 because script 24 is changed to 0
        // before this runs, and bucket is 0 to 3, so the highest slot is 9*4+3 = 39, which fits the
        // 40-entry table.
        if(layouts[(script<<2)+bucket]==null)
        {
            // configure runs only when the slot is first filled, so later calls with other flags
            // reuse the context configured for the first ones.
            layouts[(script<<2)+bucket]=new LayoutContext();
            layouts[(script<<2)+bucket].configure(script, prefix, fontSize, flags);
        }
        layout = layouts[(script<<2)+bucket];
    }
    public static void reset()
    {
        // The instance's layout, engine and defaultEngine fields keep their old objects until the
        // next selectScript call replaces layout and engine.
        layouts = new LayoutContext[40];
        engines = new CharReader[10];
    }
    /**
     * Returns the index of the last character consumed, or 0 when a partly drawn word is rolled
     * back; renderText adds results above zero to its total and stops on anything else.
     */
    private  int layoutWord(char[] word, int wordLen, Point pos, int size, int style, FlagPair state, int baseline, boolean ignoreWidth, int color, int mode)
    {
        // Unsupported text (category 24) is laid out with the Latin engine and slot 0.
        if(this.script==24)
            this.script=0;

        selectScript(this.script,size,style);

        // The context is re-pointed at the shared buffer for every word, and pos carries the pen
        // between words.
        layout.init(buffer,height, width);
        layout.setOrigin(pos);
        layout.color = color;
        layout.style = style;
        layout.mode = mode;
        // The engine's cursor is rewound so reading starts at index 0 of the new word.
        engine.atEnd = false;
        engine.autoAdvance = true;

        engine.position = 0;
        layout.ignoreWidth = ignoreWidth;

        // Only the first word of a call sets the pen from the baseline; once a line break has set
        // lineBroken, later words keep the current lineTop.
        if(!state.lineBroken)
        {
            lineTop = baseline - layout.baseline;
            layout.lineTop = lineTop;
        }
        // The engine writes its measurements into arrays owned by the selected layout context.
        this.engine.advances = layout.advances;
        this.engine.coverage = layout.coverage;
        this.engine.glyphs  = layout.glyphs;

        engine.reset();
        engine.source = word;
        engine.lastIndex  = wordLen;

        // Loads the first character; layout.current is kept equal to engine.current after each
        // advance.
        engine.advance();
        layout.current = engine.current;
        // The engine position just after the last accepted glyph or space, used for the return
        // value when the height runs out mid-word.
        int committed = 0;
        layout.recordLine();
        while(!engine.atEnd){
            int clusterWidth = engine.shapeCurrent();
          // Only script 0 treats space, CR and LF specially; renderText ends every run before
          // whitespace, and whitespace always falls in category 0.
          if(this.script==0&&(engine.current==' '))
            {
                engine.autoAdvance = true;
    layout.endGlyph();
    // A space draws nothing and moves the pen by spaceAdvance; pos.coordX stores the pen so the
    // next word starts there.
    layout.cursorX+=layout.spaceAdvance;
    pos.coordX = layout.cursorX;
    committed = engine.position;
    engine.advance();
    layout.current = engine.current;
    }
    else if((this.script==0&&(engine.current==0x0d))||(this.script==0&&(engine.current==10)))
            {
                engine.autoAdvance = true;

    // A new line is taken only while it still fits: lineTop 40, lineHeight 16, lineGap 2 gives
    // 40+16+4 = 60, which fits a height of 64, and lineTop becomes 58.
    if(layout.lineTop+layout.lineHeight+(layout.lineGap<<1)<height){
        layout.lineTop += (layout.lineHeight+layout.lineGap);
        layout.recordLine();
        state.lineBroken = true;
        engine.advance();
                    // A second CR or LF right after the first is consumed too, so a CR LF pair
                    // makes a single line break.
                    if((this.script==0&&(engine.current==0x0d))||(this.script==0&&(engine.current==10)))
                    {
                            engine.advance();
                    }
        layout.current = engine.current;
    }
    else
    {
        state.full = true;
                    // Without wrap, a word that has started is undone so it is never left half
                    // drawn.
                    if(!wrap&&engine.position!=0){
                            layout.rollback();
                            return 0;
                    }
        // Out of room: full tells renderText to stop. Without wrap, a partly drawn word is
        // rolled back and 0 is returned.
        return (engine.position-1);
    }
    }
    else if(clusterWidth==0)
    {
    // A zero-width cluster is stepped over without committing, so committed keeps its old value.
    engine.advance();
    layout.current = engine.current;
    }
    else
            {		engine.autoAdvance = false;
    // Overflow test: with width 120, cursorX 110 and clusterWidth 12, 10 < 12 so the glyph does
    // not fit.
    if((width-layout.cursorX)<clusterWidth&&(!ignoreWidth||partial))
    {
        if(!partial)
        {
            // Wrapping moves both the pen and the anchor back to column 0.
            layout.anchor=(layout.cursorX = 0);
        }
        // Uses the same fits-another-line test as an explicit line break.
        if(!partial&&layout.lineTop+layout.lineHeight+(layout.lineGap<<1)<height){
            layout.lineTop += (layout.lineHeight+layout.lineGap);
            state.lineBroken=true;
            if(!wrap&&engine.position!=0){
                    // restart the word on the new line
                    layout.rollback();
                    engine.position = 0;
                    engine.advance();
                    layout.current=(engine.current);
                    continue;
            }
            layout.recordLine();

        }
        else{
            state.full = true;
            if(!wrap&&engine.position!=0){
                    layout.rollback();
                    return 0;
            }
            // committed is the position after the last committed glyph, so this returns the
            // index of that glyph.
            return (committed-1);
        }

    }
            // The flag is true only when the position has passed lastIndex, that is, for the last
            // glyph of the word.
            layout.commit((engine.position>engine.lastIndex));
            committed = engine.position;
    // Only script 0 advances here; for other scripts nothing in this branch calls advance after a
    // commit.
    if(this.script==0){
    engine.advance();
    layout.current=(engine.current);
    }
            }
    }

// Reached when the engine reports the end of the word with every glyph placed.
return (engine.position-1);
}
// Converts a word's characters into the glyph codes of the script's font.
private static void mapGlyphs(char[] target,char[] source,int script,int length)
{
        char glyph;
        int out =0;
    // Writes one output char for each input char, so out always equals a.
    for(int a= 0;a<length;a++)
        {
            switch(script)
            {
                                case 0:
                                    // Script 0 text holds only codes 0x0000 to 0x00FF and 0x2000
                                    // to 0x20FF, per charCategory; the 0x20xx codes use this
                                    // table, for example 0x2019 maps to 146.
                                    if((source[a]&65280)>>8 == 32)
                                    {
                                        switch((source[a]&255))
                                        {
                                            case 0x18:
                                                    glyph = (char)145;
                                                    break;
                                            case 0x19:
                                                    glyph = (char)146;
                                                    break;
                                            case 0x1c:
                                                    glyph=(char)147;
                                                    break;
                                            case 0x1d:
                                                    glyph=(char)148;
                                                    break;
                                            case 0x1e:
                                                    glyph=(char)132;
                                                    break;
                                            case 0x02:
                                                    glyph =(char)192;
                                                    break;
                                            case 0x03:
                                                    glyph =(char)193;
                                                    break;
                                            case 0x20:
                                            case 185:
                                                    glyph=(char)134;
                                                    break;
                                            case 0x21:
                                                    glyph=(char)135;
                                                    break;
                                            case 172:
                                                    glyph=(char)128;
                                                    break;
                                            case 0x26:
                                                    glyph=(char)133;
                                                    break;
                                            case 58:
                                                    glyph = (char)155;
                                                    break;
                                            case 57:
                                                    glyph = (char)154;
                                                    break;
                                            case 0x30:
                                                    glyph=(char)137;
                                                    break;
                                            case 0x0c:
                                                    glyph = (char)124;
                                                    break;
                                            case 0x0d:
                                                    glyph= (char)137;
                                                    break;
                                            case 0x13:
                                                    glyph = (char)150;
                                                    break;
                                            case 0x14:
                                                    glyph = (char)151;
                                                    break;
                                            case 0x1a:
                                                    glyph = (char)130;
                                                    break;
                                            default:
                                                    glyph =(char)(source[a]&0);
                                    }
                                    }
                                    else
                                    {
                                        // A code from 0x0000 to 0x00FF keeps its low byte, so
                                        // 0x00E9 stays 0xE9.
                                        glyph  =(char)(source[a]&255);
                                    }
                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                // Indic scripts keep the low 7 bits of the code, so 0x0915 becomes
                                // 0x15; the zero-width non-joiner and joiner get 125 and 126.
                                switch(source[a])
                                {
                                        case 0x200C:
                                                glyph= (char)125;
                                                break;
                                        case 0x200D:
                                                glyph = (char)126;
                                                break;

                                        default:
                                                glyph = (char)(source[a]&127);
                                }
                                break;
                                default:
                    // Category 24 text maps every character to 127.
                    glyph =(char)127;
            }
            target[out++] = glyph;
        }
        // target must hold length + 1 chars for this terminator.
        target[out]=(char)0;
}
        public final int renderText(
                char[] source, int offset, int sourceLength, Point origin, int size, int style,
                boolean ignoreWidth, int color) {
           int origColor = color;
        int origStyle = style;
            int mode = 0;
            this.wordBuffer = new char[sourceLength+1];
            this.shapedBuffer = new char[sourceLength+1];
            int srcIdx = 0;
            int used = 0;
            int total = 0;
            // full and lineBroken start false on every call.
            this.wordState.clearFlags();
            // The baseline stays fixed for the whole call; only origin.coordX moves as spaces are
            // laid out.
            int baseline = origin.coordY;
            if(ranges!=null)
                 seekRange(offset);
            while(true){
             int wordLen = 0;
             // The override is decided once per run from the run's first character.
             if(ranges!=null&&this.currentRange!=null)
                 if(srcIdx + offset>= currentRange.start&&srcIdx + offset<=currentRange.end)
                 {
                   color = this.currentRange.color;
                   style = this.currentRange.style;
                   mode = this.currentRange.mode;
                 }
                 else
                 {
                   color = origColor;
                   style= origStyle;
                   mode = 0;
                 }
             // A U+FEFF character is consumed without being drawn or added to the total.
             if(source[srcIdx + offset]!='\ufeff')
             {
              int category = charCategory(source[srcIdx + offset]);
              this.script=category;
              // collect a run of characters of the same script, stopping at whitespace or range borders
              while(category==this.script){
                      this.wordBuffer[wordLen]= source[srcIdx + offset];
                      wordLen++;
                      if(srcIdx<sourceLength)
                        srcIdx++;
                      if(srcIdx==sourceLength)
                              break;
                      if(ranges!=null&&this.currentRange!=null)
                      {
                              // Range ends are inclusive: with end 5 and offset 0, the character
                              // at index 5 joins this run, and the next run is checked against the
                              // following range.
                              if(currentRange.end==srcIdx + offset)
                              {
                                   this.wordBuffer[wordLen] = source[srcIdx + offset];
                                   wordLen++;
                                   if(srcIdx<sourceLength)
                                           srcIdx++;
                                   advanceRange();
                                   break;
                              }
                              // The run stops just before a range starts, so that range's
                              // overrides begin with a new run.
                              if(this.currentRange.start==srcIdx + offset)
                                   break;
                      }

                      // Zero-width joiner and non-joiner keep the previous category, so they stay
                      // inside an Indic run even though their own category is 0.
                      if(source[srcIdx + offset]!=8204&&source[srcIdx + offset]!=8205)
                              category=charCategory(source[srcIdx + offset]);
                      // Space, CR, LF and tab end the run and become the first character of the
                      // next one.
                      if((source[srcIdx + offset]==32||source[srcIdx + offset] == 0x0d)||source[srcIdx + offset] == 10||source[srcIdx + offset]== 9)
                              break;
              }
              this.wordBuffer[wordLen]=(char)0;
              mapGlyphs(this.shapedBuffer,this.wordBuffer,this.script,wordLen);
              // Once a word has filled the area, the rest of the text is not laid out and the
              // count so far is returned.
              if(!wordState.full)
              {
                try
                {

                 used = layoutWord(this.shapedBuffer, wordLen, origin, size, style, wordState, baseline, ignoreWidth,color,mode);
                }
                catch(Exception e)
                {
                        // A failed word is skipped: it counts its characters, so the total
                        // stays in step with the text.
                        used = wordLen;
                        System.out.println("Unable to render word :"+new String(source,srcIdx+offset-wordLen,wordLen));
                        e.printStackTrace();
                }
                // A result of zero or less means nothing more fit, so the count so far is
                // returned.
                if(used!=0&&used>0){
                      total = total+used;
                }
                else
                        return total;

                       }
              else
                       return total;
             }
             else{
                     if(srcIdx<sourceLength)
                             srcIdx++;
                     if(srcIdx==sourceLength)
                             break;
             }
             // Ends the loop once the source span is used up, including after a run that ended at
             // the last character.
             if(srcIdx>=sourceLength)
                     break;
      }
      return total;
    }
    // Maps a character's 128-code block to a script index; 24 means unsupported.
    private static int charCategory(int code)
    {
            // Classifies by 128-code block: blocks 0 and 1 cover 0x0000 to 0x00FF, blocks 64 and
            // 65 cover 0x2000 to 0x20FF, and 0x0900 >> 7 = 18 gives script 1.
            switch(code>>7){
                case 0:
                                return 0;
                case 1: return 0;
                case 64:    return 0;
                case 65: return 0;
                case 18:   return 1;
                case 21:       return 2;
                case 20:       return 3;
                case 19:       return 4;
                case 22:      return 5;
                case 25:       return 6;
                case 24:      return 7;
                case 23:      return 8;
                case 26:      return 9;
                default:
                                return 24;

            }
    }
    /**
     * With ranges [10,20] and [30,40], offset 25 stops on [30,40] because 25 <= 30, offset 50 ends
     * on the last range examined, and an empty vector leaves currentRange unchanged.
     */
    private void seekRange(int offset)
    {
            int z=0;
            while(z<ranges.size())
            {
                    currentRange = (TextRange)ranges.elementAt(z);
                    if(offset>=currentRange.start&&offset<=currentRange.end)
                            return;
                    else
                            if(offset<=currentRange.start)
                                    break;
                    z++;
            }
    }
    private void advanceRange()
    {
            // The position is looked up with indexOf; at the last range, currentRange stays where
            // it is.
            int crange = ranges.indexOf(currentRange);
            if(crange<ranges.size()-1)
            {
                    crange++;
                    this.currentRange = (TextRange)ranges.elementAt(crange);
            }
    }

}
