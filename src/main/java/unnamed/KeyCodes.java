package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Platform detection and device-specific key code mappings.
 *
 * <p>At instantiation, detects the current platform via
 * {@code microedition.platform} system property and reflection checks,
 * then assigns key code fields accordingly.</p>
 *
 * <p>Platform identifiers:
 * <ul>
 *   <li>{@code 0} — Nokia</li>
 *   <li>{@code 1} — Sony Ericsson</li>
 *   <li>{@code 2} — Motorola</li>
 *   <li>{@code 3} — Samsung</li>
 *   <li>{@code 5} — Siemens</li>
 *   <li>{@code 6} — BlackBerry (RIM)</li>
 *   <li>{@code -1} — unrecognized</li>
 * </ul>
 */
public final class KeyCodes {

    /** Detected platform identifier (see the class description). */
    public static int platform;

    /** Key code for UP arrow/D‑pad navigation. */
    public static int keyUp;

    /** Key code for DOWN arrow/D‑pad navigation. */
    public static int keyDown;

    /** Key code for LEFT arrow/D‑pad navigation. */
    public static int keyLeft;

    /** Key code for RIGHT arrow/D‑pad navigation. */
    public static int keyRight;

    /** Key code for FIRE/center (select/confirm). */
    public static int keyFire;

    /** Key code for the left soft-key. */
    public static int keyLeftSoft;

    /** Key code for the right soft-key. */
    public static int keyRightSoft;

    /** Key code -8 on Nokia-style layouts. */
    public static int keyBackspace;

    /** Key code -10 on Nokia-style layouts. */
    public static int keyClear;

    /** Additional select key code (set on BlackBerry). */
    public static int keyAction;

    /** Extra key code set on Sony Ericsson devices. */
    public static int keyEnd;

    /** Display canvas used for key code and key name queries. */
    private DisplayHost canvas = DisplayHost.getInstance();

    /**
     * Detects the platform and assigns all key code fields.
     *
     * <p>Platform 5 (Siemens) assigns no key codes.</p>
     */
    public KeyCodes() {
        // Results go into static fields. Codes are valid only after a KeyCodes instance exists,
        // and each new instance runs detection again.
        platform = detectPlatform();

        if (platform != 0 && platform != 1 && platform != 3) {
            if (platform == 2) {
                // Motorola: key codes from Canvas.getKeyCode
                keyUp = canvas.getKeyCode(Canvas.UP);
                keyDown = canvas.getKeyCode(Canvas.DOWN);
                keyLeft = canvas.getKeyCode(Canvas.LEFT);
                keyRight = canvas.getKeyCode(Canvas.RIGHT);
                keyFire = canvas.getKeyCode(Canvas.FIRE);
                keyLeftSoft = -21;
                keyRightSoft = -22;
                return;
            }

            // Soft keys and keyBackspace are not assigned here. They keep their earlier values,
            // which are 0 unless set before.
            if (platform == 6) {
                // BlackBerry: fire is -8, Enter (10) also selects
                keyFire = -8;
                keyAction = 10;
                keyUp = canvas.getKeyCode(Canvas.UP);
                keyDown = canvas.getKeyCode(Canvas.DOWN);
                keyLeft = canvas.getKeyCode(Canvas.LEFT);
                keyRight = canvas.getKeyCode(Canvas.RIGHT);
                return;
            }

            if (platform == -1) {
                // Unrecognized platform: Nokia-style key codes
                keyUp = -1;
                keyDown = -2;
                keyLeft = -3;
                keyRight = -4;
                keyFire = -5;
                keyLeftSoft = -6;
                keyRightSoft = -7;
                keyBackspace = -8;
                keyClear = -10;
                return;
            }
        } else {
            // Nokia / Sony Ericsson / Samsung: Nokia-style key codes
            keyUp = -1;
            keyDown = -2;
            keyLeft = -3;
            keyRight = -4;
            keyFire = -5;
            keyLeftSoft = -6;
            keyRightSoft = -7;
            keyBackspace = -8;
            keyClear = -10;

            // keyEnd is assigned only for Sony Ericsson.
            if (platform != 1) {
                return;
            }

            // Sony Ericsson: one extra key code
            keyEnd = -11;
        }
    }

    /**
     * Detects the platform by examining the {@code microedition.platform}
     * system property, then falling back to reflection for Samsung,
     * Motorola, and Siemens devices, and finally checking soft-key names.
     *
     * @return the platform identifier.
     */
    private int detectPlatform() {
        // The property may be null. indexOf then throws, the catch below absorbs it, and detection
        // continues with the class probes.
        String platformName = System.getProperty("microedition.platform");

        try {
            if (platformName.indexOf("Nokia") != -1) {
                return 0;
            }

            if (platformName.indexOf("SonyEricsson") != -1) {
                return 1;
            }

            // Any occurrence of "rim" in any letter case counts, not only a whole word.
            if (platformName.toLowerCase().indexOf("rim") != -1
                    || platformName.toLowerCase().indexOf("blackberry") != -1) {
                return 6;
            }
        } catch (Throwable t) {
        }

        // The order decides ties. Property matches win over the class probes, and Samsung is
        // probed before Motorola.
        try {
            // Samsung: check for the vibration utility class
            Class.forName("com.samsung.util.Vibration");
            return 3;
        } catch (Throwable t2) {
            try {
                // Motorola: check for the vibrator class
                Class.forName("com.motorola.multimedia.Vibrator");
                return 2;
            } catch (Throwable t3) {
                try {
                    // Motorola: check for 3D effect class
                    Class.forName("com.motorola.graphics.j3d.Effect3D");
                    return 2;
                } catch (Throwable t4) {
                    try {
                        // Motorola: check for Lighting class
                        Class.forName("com.motorola.multimedia.Lighting");
                        return 2;
                    } catch (Throwable t5) {
                        try {
                            // Motorola: check for FunLight class
                            Class.forName("com.motorola.multimedia.FunLight");
                            return 2;
                        } catch (Throwable t6) {
                            // The next key code is tried only if getKeyName throws. If a name
                            // exists but lacks "SOFT", the remaining codes are skipped and the
                            // Siemens probe follows.
                            try {
                                // Motorola: detect via soft-key name
                                if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") > -1) {
                                    return 2;
                                }
                            } catch (Throwable t7) {
                                try {
                                    if (canvas.getKeyName(21).toUpperCase().indexOf("SOFT") > -1) {
                                        return 2;
                                    }
                                } catch (Throwable t8) {
                                    try {
                                        if (canvas.getKeyName(-20).toUpperCase().indexOf("SOFT") > -1) {
                                            return 2;
                                        }
                                    } catch (Throwable t9) {
                                    }
                                }
                            }

                            try {
                                // Siemens: presence of file system class
                                Class.forName("com.siemens.mp.io.File");
                                return 5;
                            } catch (Throwable t10) {
                                // None of the checks matched, so the Nokia-style fallback codes
                                // apply.
                                return -1;
                            }
                        }
                    }
                }
            }
        }
    }
}
