package com.dravevel.android.jingxin.ui;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Key-code decoding of the keyboard scanner: what the ticket gate makes of each key, with and without Shift. */
public class ScannerTest {
    @Test
    public void keysDecodeToTheCharactersOfACode() {
        int[] keys = {KEYCODE_0, KEYCODE_5, KEYCODE_9, KEYCODE_A, KEYCODE_Z, KEYCODE_EQUALS, KEYCODE_PLUS, KEYCODE_SLASH,
                KEYCODE_MINUS, KEYCODE_PERIOD, KEYCODE_COMMA, KEYCODE_SEMICOLON, KEYCODE_SPACE, KEYCODE_SHIFT_LEFT};
        StringBuilder plain = new StringBuilder(), shifted = new StringBuilder();
        for (int key : keys) {
            plain.append(Scanner.keyCodeToChar(key, false));
            shifted.append(Scanner.keyCodeToChar(key, true));
        }
        assertEquals("059az=+/-.,; ", plain.toString());
        assertEquals(")%(AZ++?_><: ", shifted.toString());
    }
}
