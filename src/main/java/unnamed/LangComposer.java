/*
 * Shapes one syllable at a time: shapeCurrent takes raw input codes, maps each through inputToChar
 * and charToCode, and files it into slots 0 to 11. Slot 0 holds a prefix, slots 1 to 3 hold
 * pending codes, slot 4 holds the base, and slots 7 to 11 hold marks. When an input cannot join
 * the open syllable, flushOutput merges pending codes into the base and rewrites mark
 * combinations. emitGlyphs then walks the slots in index order into the inherited glyph array,
 * summing advances into width. Every closing path calls reset right after flushOutput, so flags
 * and mark positions never carry into the next syllable.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Composer for Oriya text: collects input codes into a syllable buffer and
 * emits the reordered glyphs for it.
 */
public final class LangComposer extends CharReader {

    /**
     * Parses seven tables in fixed order: charToCode, glyphType, inputToChar, glyphChars,
     * rangeStart, rangeKeys and rangeValues. Each is stored as a big-endian 16-bit count followed
     * by that many big-endian 16-bit values. The order must match the resource exactly, because
     * nothing in the data marks where one table ends.
     */
    public LangComposer() {
        atEnd = false;
        super.position = 0;
        System.out.println("Constructor of LangCompose Ori");
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    getClass().getResourceAsStream(
                            "/fontengine/data/orictable.dat"));
            // Read to its end: available() and one read may give less than the whole resource.
            byte data[] = DisplayHost.readAll(dataInputStream);
            int i = 0;
            // Masking with 255 undoes the sign extension of Java bytes, so bytes 0x01 and 0xF4
            // give 1 * 256 + 244 = 500 entries.
            int count = (255 & data[i]) * 256 + (255 & data[i + 1]);
            i += 2;
            charToCode = new char[count];
            for (int j = 0; j < count; j++) {
                charToCode[j] = (char) ((255 & data[i]) * 256 + (255 & data[i + 1]));
                i += 2;
            }

            count = (255 & data[i]) * 256 + (255 & data[i + 1]);
            i += 2;
            glyphType = new char[count];
            for (int j = 0; j < count; j++) {
                glyphType[j] = (char) ((255 & data[i]) * 256 + (255 & data[i + 1]));
                i += 2;
            }

            count = (255 & data[i]) * 256 + (255 & data[i + 1]);
            i += 2;
            inputToChar = new char[count];
            for (int j = 0; j < count; j++) {
                inputToChar[j] = (char) ((255 & data[i]) * 256 + (255 & data[i + 1]));
                i += 2;
            }

            count = (255 & data[i]) * 256 + (255 & data[i + 1]);
            i += 2;
            glyphChars = new char[count];
            for (int j = 0; j < count; j++) {
                glyphChars[j] = (char) ((255 & data[i]) * 256 + (255 & data[i + 1]));
                i += 2;
            }

            count = (255 & data[i]) * 256 + (255 & data[i + 1]);
            i += 2;
            rangeStart = new int[count];
            for (int j = 0; j < count; j++) {
                rangeStart[j] = (255 & data[i]) * 256 + (255 & data[i + 1]);
                i += 2;
            }

            count = (255 & data[i]) * 256 + (255 & data[i + 1]);
            i += 2;
            rangeKeys = new int[count];
            for (int j = 0; j < count; j++) {
                rangeKeys[j] = (255 & data[i]) * 256 + (255 & data[i + 1]);
                i += 2;
            }

            count = (255 & data[i]) * 256 + (255 & data[i + 1]);
            i += 2;
            rangeValues = new int[count];
            for (int j = 0; j < count; j++) {
                rangeValues[j] = (255 & data[i]) * 256 + (255 & data[i + 1]);
                i += 2;
            }

            dataInputStream.close();
        } catch (Exception ex) {
            // Any failure, such as a resource shorter than its counts claim, is only printed, so
            // construction still completes and any table not yet read stays unset.
            System.out.println("LangComposeBan Data Loading" + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites mark combinations after the pending codes are merged and before emission, using the
     * slot positions held in the *MarkPos fields. Each block tests flags that earlier blocks may
     * already have cleared, so the order of the blocks decides which rewrite wins.
     */
    private final void fixTrailingMarks() {
        if (tonePending) {
            // Bases 185 and 215 absorb the tonePending mark into a new base, 185 becoming 119 and
            // 215 becoming 102, and skip all further steps. Any other base falls through to the
            // mark scan.
            switch (slots[4]) {
                default:
                    break;

                case 185:
                    slots[4] = 119;
                    slots[toneMarkPos] = 0;
                    tonePending = false;
                    return;

                case 215:
                    slots[4] = 102;
                    slots[toneMarkPos] = 0;
                    tonePending = false;
                    return;
            }
            // Marks 246 and 247 in slots 7 to 10 are removed and replaced by 237 or 238 at
            // toneMarkPos. tonePending stays set here, which keeps the later block that needs
            // !tonePending from running.
            for (int pos = 7; pos <= 10; pos++) {
                if (slots[pos] == 246) {
                    slots[pos] = 0;
                    slots[toneMarkPos] = 237;
                }
                if (slots[pos] == 247) {
                    slots[pos] = 0;
                    slots[toneMarkPos] = 238;
                }
            }

        }
        // Except on bases 65, 80 and 82, tone2Pending and fPending together become 217 at
        // tone2MarkPos, and the fPending slot is cleared. fPending itself stays true.
        if (tone2Pending && fPending)
            switch (slots[4]) {
                default:
                    slots[tone2MarkPos] = 217;
                    slots[fMarkPos] = 0;
                    tone2Pending = false;
                    break;

                case 65:
                case 80:
                case 82:
                    break;
            }
        // Outside bases 65, 80 and 82, the tone2Pending and gPending marks merge into 22 at
        // tone2MarkPos, and both flags clear.
        if (tone2Pending && gPending && slots[4] != 80 && slots[4] != 82
                && slots[4] != 65) {
            slots[tone2MarkPos] = 22;
            slots[gMarkPos] = 0;
            tone2Pending = false;
            gPending = false;
        }
        // Only on bases 65, 80 and 82, and only with neither fPending nor tonePending set, the
        // tone2Pending mark becomes 239. mapped is updated to match when it still holds 244.
        if (tone2Pending && !fPending && !tonePending)
            switch (slots[4]) {
                default:
                    break;

                case 65:
                case 80:
                case 82:
                    slots[tone2MarkPos] = 239;
                    if (mapped == 244)
                        mapped = 239;
                    tone2Pending = false;
                    break;
            }
        // This must run before the next step: with final, g and h marks all pending, slot
        // finalMarkPos first gets 23 here and is then cleared below.
        if (finalPending && gPending) {
            slots[finalMarkPos] = 23;
            slots[gMarkPos] = 0;
            gPending = false;
        }
        if (hPending && finalPending) {
            slots[hMarkPos] = 253;
            slots[finalMarkPos] = 0;
            hPending = false;
        }
    }

    /**
     * Applies only when exactly two codes wait in slots 1 and 2. Each listed triple of those two
     * codes plus the base collapses into one new base and empties the pending slots, so
     * flushOutput then skips flushPending. Only the first matching triple applies; for example,
     * pending 83 and 81 on base 86 become base 190.
     */
    private final void matchSpecialPairs() {
        if (pending != 2)
            return;
        if (slots[1] == 68 && slots[2] == 64 && slots[4] == 79) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 112;
            return;
        }
        if (slots[1] == 71 && slots[2] == 71 && slots[4] == 86) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 114;
            return;
        }
        if (slots[1] == 79 && slots[2] == 79 && slots[4] == 86) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 115;
            return;
        }
        if (slots[1] == 79 && slots[2] == 88 && slots[4] == 89) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 116;
            return;
        }
        if (slots[1] == 95 && slots[2] == 79 && slots[4] == 83) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 117;
            return;
        }
        if (slots[1] == 81 && slots[2] == 82 && slots[4] == 86) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 103;
            return;
        }
        if (slots[1] == 83 && slots[2] == 79 && slots[4] == 86) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 104;
            return;
        }
        if (slots[1] == 83 && slots[2] == 81 && slots[4] == 86) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 190;
            return;
        }
        if (slots[1] == 83 && slots[2] == 82 && slots[4] == 86) {
            slots[1] = 0;
            slots[2] = 0;
            pending = 0;
            slots[4] = 191;
            return;
        } else {
            return;
        }
    }

    // Searches the range table of the first code for the second code.
    private void lookupCode(int first, int second) {
        matched = false;
        lookupResult = 0;
        // Only first codes 64 to 188 have a range; anything else leaves matched false and
        // lookupResult 0.
        if (first < 64)
            return;
        first -= 64;
        if (first > 124)
            return;
        // rangeKeys[rangeStart[first]] holds the entry count. The entries follow it in rangeKeys,
        // with their results at the same indices in rangeValues. If rangeStart[2] is 10 and
        // rangeKeys[10] is 3, keys 11, 12 and 13 are checked in turn, and the first equal key
        // wins.
        int pos = rangeStart[first];
        int end = pos + rangeKeys[pos];
        do {
            if (pos == end || matched)
                break;
            pos++;
            if (rangeKeys[pos] == second) {
                matched = true;
                lookupResult = rangeValues[pos];
            }
        } while (true);
    }

    /**
     * Merges a single remaining pending code into the base. The pending codes are first shifted
     * right so the last one sits in slot 3; then a match in the range table replaces the base and
     * clears slot 3. While ended is set, nothing merges.
     */
    private void flushPending() {
        if (ended)
            return;
        // Moves slots 1 and 2 toward slot 3 until slot 3 is filled. The loop ends only if one of
        // slots 1 to 3 is nonzero, which flushOutput ensures by calling this only when slot 1 is
        // set. A single code in slot 1 needs two shifts.
        for (; slots[3] == 0; slots[3] = slots[2], slots[2] = slots[1], slots[1] = 0)
            ;
        // Lookup runs only for a single pending code. With two or three codes, they all stay in
        // their slots and are emitted as separate glyphs.
        if (pending == 1)
            lookupCode(slots[3], slots[4]);
        if (matched) {
            slots[4] = (char) lookupResult;
            slots[3] = 0;
            pending = 0;
        }
    }

    /**
     * Gives the replacement for a base that still has a code before it in slot 3, or 0 when there
     * is none or ended is set. On 0, emitGlyphs keeps the base and puts glyphChars[252] ahead of
     * it. For example, base 86 becomes 120.
     */
    private int mapCodeClass(int code) {
        if (ended)
            return 0;
        switch (code) {
            case 64:
                return 105;

            case 65:
                return 147;

            case 66:
                return 124;

            case 67:
                return 201;

            case 69:
                return 17;

            case 70:
                return 18;

            case 71:
                return 153;

            case 72:
                return 146;

            case 74:
                return 145;

            case 75:
                return 109;

            case 76:
                return 179;

            case 77:
                return 19;

            case 78:
                return 151;

            case 80:
                return 160;

            case 81:
                return 20;

            case 82:
                return 161;

            case 83:
                return 121;

            case 84:
                return 150;

            case 85:
                return 152;

            case 86:
                return 120;

            case 87:
                return 181;

            case 88:
                return 127;

            case 90:
                return 254;

            case 91:
                return 122;

            case 95:
                return 149;

            case 99:
                return 138;

            case 100:
                return 126;
        }
        return 0;
    }

    /**
     * Writes c into the next entry of the inherited glyphs array and adds its advance to width, so
     * width ends as the total advance of one emission.
     */
    private void appendGlyph(char c) {
        glyphs[outCount].ch = c;
        // advances is indexed by c - 32, so every glyph must be at least 32.
        super.width += advances[c - 32];
        // The listed glyphs get flags 0 and all others get flags 2. emitGlyphs later ORs 1 into
        // the last glyph's flags.
        switch (c) {
            case 35:
            case 36:
            case 39:
            case 43:
            case 67:
            case 105:
            case 107:
            case 113:
            case 202:
            case 203:
            case 208:
            case 225:
            case 226:
            case 227:
            case 228:
            case 237:
            case 238:
            case 239:
            case 240:
            case 242:
            case 243:
            case 252:
                glyphs[outCount].flags = 0;
                break;

            default:
                glyphs[outCount].flags = 2;
                break;
        }
        outCount++;
    }

    /**
     * Rebuilds the glyph list from slots 0 to 11 in index order, so slot position decides output
     * order. trailPending means a 'ÿ' glyph is still owed, and trailHeld stops type-3 codes from
     * paying it. joinPending means the next joinable glyph needs an '&' before it. Composite codes
     * expand to fixed sequences of three or four glyphs.
     */
    private void emitGlyphs() {
        outCount = 0;
        boolean trailPending = false;
        boolean trailHeld = false;
        boolean joinPending = false;
        for (int j = 0; j <= 11; j++) {
            int code = slots[j];
            // Composite base codes expand to fixed glyph sequences. code is set to 0 so the generic
            // append below skips them.
            if (code == 104) {
                appendGlyph(glyphChars[185]);
                appendGlyph('ÿ');
                appendGlyph(glyphChars[120]);
                joinPending = true;
                code = 0;
            } else if (code == 114) {
                appendGlyph(glyphChars[158]);
                appendGlyph('&');
                appendGlyph(glyphChars[120]);
                joinPending = true;
                code = 0;
            } else if (code == 115) {
                appendGlyph(glyphChars[169]);
                appendGlyph('ÿ');
                appendGlyph(glyphChars[120]);
                joinPending = true;
                code = 0;
            } else if (code == 116) {
                appendGlyph(glyphChars[79]);
                appendGlyph('ÿ');
                appendGlyph(glyphChars[127]);
                appendGlyph(glyphChars[138]);
                code = 0;
            } else if (code == 117) {
                appendGlyph(glyphChars[118]);
                appendGlyph('&');
                appendGlyph(glyphChars[121]);
                joinPending = true;
                code = 0;
            } else if (code == 139) {
                appendGlyph(glyphChars[69]);
                appendGlyph('ÿ');
                appendGlyph(glyphChars[73]);
                trailPending = true;
                code = 0;
            } else if (code == 170) {
                appendGlyph(glyphChars[79]);
                appendGlyph('ÿ');
                appendGlyph(glyphChars[121]);
                joinPending = true;
                code = 0;
            } else if (code == 180) {
                appendGlyph(glyphChars[81]);
                appendGlyph('ÿ');
                appendGlyph(glyphChars[138]);
                code = 0;
            }
            if (code != 0) {
                // Only the base is remapped, and only when a code still sits in slot 3 after
                // merging.
                if (j == 4 && slots[3] != 0)
                    if (mapCodeClass(code) != 0)
                        code = mapCodeClass(code);
                    else
                        appendGlyph(glyphChars[252]);
                // glyphType[code] decides how the code joins its neighbours. Types 2, 3 and 4, and
                // any unlisted type, end at the generic append below. Types 6, 7 and 8 append
                // their own glyph and continue to the next slot.
                switch (glyphType[code]) {
                    default:
                        break;

                    case 2: // '\002'
                        if (trailPending) {
                            appendGlyph('ÿ');
                            trailPending = false;
                        }
                        break;

                    case 3: // '\003'
                        if (trailPending && !trailHeld) {
                            appendGlyph('ÿ');
                            trailPending = false;
                        }
                        break;

                    // Codes 237, 238 and 254 take an '&' after a joined glyph but never start a
                    // join themselves. Other type-4 codes do start one, so two of them in a row
                    // get an '&' between them.
                    case 4: // '\004'
                        switch (code) {
                            case 237:
                            case 238:
                            case 254:
                                if (joinPending)
                                    appendGlyph('&');
                                break;

                            default:
                                if (joinPending)
                                    appendGlyph('&');
                                joinPending = true;
                                break;
                        }
                        break;

                    // Types 6 and 8 defer a 'ÿ' until a later type-2 code, type-7 code or the end.
                    // Type 8 also sets trailHeld, so type-3 codes no longer pay the 'ÿ'.
                    case 6: // '\006'
                        appendGlyph(glyphChars[code]);
                        trailPending = true;
                        continue;

                    case 7: // '\007'
                        if (trailPending) {
                            appendGlyph('ÿ');
                            trailPending = false;
                        }
                        if (joinPending)
                            appendGlyph('&');
                        appendGlyph(glyphChars[code]);
                        joinPending = true;
                        continue;

                    case 8:
                        appendGlyph(glyphChars[code]);
                        trailPending = true;
                        trailHeld = true;
                        continue;
                }
                appendGlyph(glyphChars[code]);
            }
        }

        // A 'ÿ' still owed after the last slot is added here, closing the syllable.
        if (trailPending)
            appendGlyph('ÿ');
        // Sets flag bit 1 on the syllable's last glyph. This needs at least one glyph appended;
        // otherwise outCount - 1 would be -1.
        glyphs[outCount - 1].flags |= 1;
    }

    /**
     * The order matters. matchSpecialPairs must see pending codes in slots 1 and 2 before
     * flushPending shifts them toward slot 3, and fixTrailingMarks tests the base as it stands
     * after both merges.
     */
    private void flushOutput() {
        matchSpecialPairs();
        if (slots[1] != 0)
            flushPending();
        fixTrailingMarks();
        // appendGlyph accumulates into width, so it is zeroed before emitting.
        super.width = 0;
        emitGlyphs();
    }

    /**
     * Empties the slots and clears every flag, count and mark position, so the next input starts a
     * new syllable.
     */
    public final void reset() {
        outCount = 0;
        slotCount = 0;
        pending = 0;
        finalMarkPos = hMarkPos = toneMarkPos = gMarkPos = fMarkPos = tone2MarkPos = 0;
        finalPending = hPending = gPending = fPending = tone2Pending = tonePending = false;
        matched = false;
        lookupResult = 0;
        ended = false;
        escapePending = false;
        lastCode = 0;
        // 255 lies outside every range the closing-pair test in shapeCurrent checks, so the first
        // input after a reset can never close a syllable by that test.
        lastInput = 255;
        // currentCode serves as the index while clearing the buffer
        for (currentCode = 0; currentCode <= 11; currentCode++)
            slots[currentCode] = 0;

    }

    /**
     * Takes one input code from current and returns 0 while the syllable stays open, or the total
     * advance of the emitted glyphs once it closes. Closing paths call reset, so the input that
     * closes a syllable is not added to the buffer.
     */
    public final int shapeCurrent() {
        // A base of 255 closes the syllable before the current input is examined.
        if (slots[4] == 255) {
            flushOutput();
            reset();
            return super.width;
        }
        // These pairs cannot share a syllable: two inputs in a row from 61 to 76, an input from 1
        // to 3 followed by one from 60 to 77 or 1 to 3, or two 60s in a row. For example,
        // lastInput 62 followed by current 70 flushes the buffered syllable.
        if (lastInput >= 61 && lastInput <= 76 && current >= 61 && current <= 76
                || lastInput >= 1
                && lastInput <= 3
                && ((current >= 60 && current <= 77) || (current >= 1 && current <= 3))
                || lastInput == 60 && current == 60) {
            flushOutput();
            reset();
            return super.width;
        }
        lastInput = current;
        // Input 77 only arms escapePending and returns 0, and the next input is read with its
        // escaped meaning. A second 77 in a row is handled as an escaped 77.
        if (current == 77 && !escapePending) {
            escapePending = true;
            return 0;
        }
        mapped = inputToChar[current];
        if (escapePending) {
            escapePending = false;
            // An escaped input that maps to 17 sets ended, which stops flushPending and
            // mapCodeClass from merging until reset.
            if (mapped == '\021')
                ended = true;
            switch (current) {
                default:
                    // An escaped input with no base yet gets placeholder base 27 with mark 252,
                    // and the syllable closes at once.
                    if (slots[4] == 0) {
                        slots[4] = 27;
                        slots[7 + slotCount] = 252;
                        slotCount++;
                        flushOutput();
                        reset();
                        return super.width;
                    }
                    // Escaped 0 adds mark 252 to the current base and closes the syllable.
                    if (current == 0) {
                        mapped = 252;
                        slots[7 + slotCount] = mapped;
                        slotCount++;
                        flushOutput();
                        reset();
                        return super.width;
                    }
                    // On base 90, the escape turns the base into gPending mark 251 in slot 7. The
                    // base slot is then refilled by the current input's class or by placeholder 27
                    // below.
                    if (slots[4] == 90) {
                        slots[4] = 0;
                        slots[7] = 251;
                        gPending = true;
                        lastCode = 1;
                        mapped = inputToChar[current];
                        gMarkPos = 7;
                        slotCount = 1;
                        break;
                    }
                    switch (current) {
                        default:
                            // If marks are already stored, any other escaped input writes mark 252
                            // into the next mark slot and closes the syllable. Otherwise the base
                            // becomes a pending code, and a third pending code closes the
                            // syllable.
                            if (slotCount >= 1) {
                                slots[7 + slotCount] = 252;
                                flushOutput();
                                reset();
                                return super.width;
                            }
                            lastCode = 1;
                            slots[1 + pending] = slots[4];
                            pending++;
                            slots[4] = 0;
                            if (pending > 2) {
                                flushOutput();
                                reset();
                                // reset set lastInput to 255; putting current back lets the
                                // closing-pair test compare the next input with this one.
                                lastInput = current;
                                return super.width;
                            }
                            break;

                        // Escaped 47 and 48 are read as codes 138 and 254 and then handled by
                        // their classes below.
                        case 47:
                            mapped = 138;
                            break;

                        case 48:
                            mapped = 254;
                            break;
                    }
                    break;

                case 62:
                case 61:
                case 60:
                case 67:
                case 66:
                case 65:
                case 75:
                case 76:
                case 72:
                case 64:
                case 63:
                case 2: // '\002'
                case 3: // '\003'
                case 1: // '\001'
                case 71:
                    slots[1 + pending] = slots[4];
                    slots[4] = 0;
                    pending++;
                    // These close the syllable on the base moved above. With no base, the sign
                    // goes on the placeholder base below, as after the other signs.
                    if ((current == 63 || current == 71) && slots[pending] != 0) {
                        flushOutput();
                        reset();
                        return super.width;
                    }
                    break;

                // Escaped 125 is read as mark 252. Escaped 126 sets ended and demotes the base to
                // a pending code, like the cases above.
                case 125:
                    mapped = 252;
                    break;

                case 126:
                    ended = true;
                    slots[1 + pending] = slots[4];
                    slots[4] = 0;
                    pending++;
                    break;
            }
        }
        // charToCode gives the class of the mapped code: 4 fills the base, 7 a mark slot, 11 the
        // prefix slot and 1 a pending slot. Any other class only updates lastCode.
        currentCode = charToCode[mapped];
        // After an input of class 4 or higher, any code of class 4 or lower starts a new syllable.
        // For example, a base followed by another base closes, and so does lastCode 7 followed by
        // a class-1 code; a base followed by a mark does not.
        if (lastCode >= 4 && currentCode <= 4) {
            flushOutput();
            reset();
            lastInput = current;
            return super.width;
        }
        // Every input that reaches here leaves a base in place, placeholder 27 if none exists, so
        // marks always have a base to attach to.
        if (slots[4] == 0)
            slots[4] = 27;
        switch (currentCode) {
            case 4: // '\004'
                // Mapped 260 is stored as base 128 plus mark 243 in slot 7. It is recorded as
                // class 7, so a following base closes the syllable.
                if (mapped == 260) {
                    slots[4] = 128;
                    slots[7] = 243;
                    slotCount = 1;
                    currentCode = 7;
                    break;
                }
                slots[4] = mapped;
                break;

            case 7: // '\007'
                if (slots[4] == 0)
                    slots[4] = 27;
                switch (mapped) {
                    // Marks 240 and 241 go to slot 11 without taking a mark slot.
                    case 240:
                    case 241:
                        slots[11] = mapped;
                        break;

                    // Codes 256, 257 and 258 also set prefix slot 0 to 249 and store marks 250,
                    // 243 and 253. mapped is rewritten, so the flag switch below sets finalPending
                    // or hPending, and nothing for 253.
                    case 256:
                        slots[0] = 249;
                        slots[7 + slotCount] = 250;
                        mapped = 250;
                        // With four or more marks already stored, the syllable closes right after
                        // this mark is written.
                        if (slotCount > 3) {
                            flushOutput();
                            reset();
                            lastInput = current;
                            return super.width;
                        }
                        slotCount++;
                        break;

                    case 257:
                        slots[0] = 249;
                        slots[7 + slotCount] = 243;
                        mapped = 243;
                        if (slotCount > 3) {
                            flushOutput();
                            reset();
                            lastInput = current;
                            return super.width;
                        }
                        slotCount++;
                        break;

                    case 258:
                        slots[0] = 249;
                        slots[7 + slotCount] = 253;
                        mapped = 253;
                        if (slotCount > 3) {
                            flushOutput();
                            reset();
                            lastInput = current;
                            return super.width;
                        }
                        slotCount++;
                        break;

                    // Mark 259 is written into the next mark slot without claiming it, so a later
                    // mark overwrites it. On bases 76 and 77 the write is skipped, and the code
                    // below handles them.
                    case 259:
                        if (slots[4] == 76 || slots[4] == 77)
                            break;
                        slots[7 + slotCount] = 259;
                        break;

                    default:
                        slots[7 + slotCount] = mapped;
                        slotCount++;
                        // A fifth mark fills slot 11 and closes the syllable at once.
                        if (slotCount > 4) {
                            flushOutput();
                            reset();
                            lastInput = current;
                            return super.width;
                        }
                        break;
                }
                // Records which slot each flagged mark landed in, for use by fixTrailingMarks.
                switch (mapped) {
                    case 242:
                        fPending = true;
                        // The slot just written: slotCount 2 gives slot 8.
                        fMarkPos = 6 + slotCount;
                        break;

                    case 243:
                        hPending = true;
                        hMarkPos = 6 + slotCount;
                        break;

                    case 244:
                        tone2Pending = true;
                        tone2MarkPos = 6 + slotCount;
                        break;

                    case 250:
                        finalPending = true;
                        finalMarkPos = 6 + slotCount;
                        break;

                    case 251:
                        gPending = true;
                        gMarkPos = 6 + slotCount;
                        break;

                    case 254:
                        tonePending = true;
                        toneMarkPos = 6 + slotCount;
                        break;

                    // After a 242 mark, 259 turns that mark into 136 and moves the 242 one slot
                    // later; after a 248 mark it becomes 263. With no marks, bases 76 and 77
                    // become 97 and 98. Setting currentCode to 4 in those cases makes the next
                    // input of class 4 or lower close the syllable.
                    case 259: {
                        if (slotCount > 0) {
                            switch (slots[(7 + slotCount) - 1]) {
                                default:
                                    break;

                                case 242:
                                    slots[(7 + slotCount) - 1] = 136;
                                    slots[7 + slotCount] = 242;
                                    slotCount++;
                                    currentCode = 4;
                                    break;

                                case 248:
                                    slots[(7 + slotCount) - 1] = 263;
                                    break;
                            }
                        } else {
                            switch (slots[4]) {
                                case 76:
                                    slots[4] = 97;
                                    break;

                                case 77:
                                    slots[4] = 98;
                                    break;
                            }
                            currentCode = 4;
                        }
                        break;
                    }
                }
                break;

            // Class 11 codes fill prefix slot 0, which is emitted first; a later one replaces an
            // earlier one.
            case 11: // '\013'
                if (slots[4] == 0)
                    slots[4] = 27;
                slots[0] = mapped;
                break;

            // Pending codes fill slots 1 to 3 in input order. A third one stays buffered and
            // closes the syllable, and flushPending then skips the lookup because pending is above
            // 1.
            case 1: // '\001'
                slots[1 + pending] = mapped;
                pending++;
                if (pending > 2) {
                    flushOutput();
                    reset();
                    lastInput = current;
                    return super.width;
                }
                break;
        }
        // lastCode keeps this input's class for the closing test at the next call.
        lastCode = currentCode;
        return 0;
    }

    /**
     * Class of each mapped code, indexed by mapped and read into currentCode.
     */
    private char charToCode[];
    /**
     * Emission type of each slot code, as used by emitGlyphs.
     */
    private char glyphType[];
    /**
     * Mapped code for each raw input code.
     */
    public char inputToChar[];
    /**
     * Glyph character for each slot code.
     */
    private char glyphChars[];
    /**
     * For each first code minus 64, the index in rangeKeys where that code's entry count sits.
     */
    private int rangeStart[];
    private int rangeKeys[];
    private int rangeValues[];
    /**
     * Number of mark slots in use from slot 7; the next mark goes to slot 7 + slotCount.
     */
    private int slotCount;
    /**
     * Number of pending codes in slots 1 to 3.
     */
    private int pending;
    /**
     * This and the following position fields hold slot indices of recorded marks, and each is
     * meaningful only while its matching flag is set.
     */
    private int finalMarkPos;
    private int hMarkPos;
    private int toneMarkPos;
    private int gMarkPos;
    private int fMarkPos;
    private int tone2MarkPos;
    /**
     * Each flag is set when its mark is stored and cleared by a merge in fixTrailingMarks or by
     * reset.
     */
    public boolean finalPending;
    public boolean hPending;
    public boolean gPending;
    public boolean fPending;
    public boolean tone2Pending;
    public boolean tonePending;
    public boolean matched;
    public int lookupResult;
    /**
     * Once set, flushPending and mapCodeClass do nothing until reset.
     */
    public boolean ended;
    public boolean escapePending;
    /**
     * Class of the current mapped code; reset also uses it as its loop counter.
     */
    public int currentCode;
    public int lastCode;
    /**
     * Previous raw input, used by the closing-pair test; reset sets it to 255.
     */
    public int lastInput;
    /**
     * Index of the next glyph appendGlyph writes, and after emitGlyphs the number of glyphs
     * written.
     */
    public int outCount;
}
