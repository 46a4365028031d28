/*
 * Maps Android key codes from a scanner in keyboard mode to the characters a US layout types, one
 * key at a time.
 */
package com.dravevel.android.jingxin.ui;

import android.view.KeyEvent;

/**
 * 扫码枪（USB 键盘模式）按键码转字符。调用方逐个按键转换，Shift(59) 作用于下一个按键，
 * 回车结束一个条码。
 */
public class Scanner {

    public static String keyCodeToChar(int keyCode, boolean isShiftPressed) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            int i = keyCode - KeyEvent.KEYCODE_0;
            // Example: KEYCODE_2 gives "2", or "@" with Shift, because the shifted string is
            // indexed by the digit 0 to 9.
            return String.valueOf(isShiftPressed ? ")!@#$%^&*(".charAt(i) : (char) ('0' + i));
        }
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Relies on KEYCODE_A to KEYCODE_Z being consecutive; KEYCODE_Q with Shift gives "Q".
            char c = (char) ((isShiftPressed ? 'A' : 'a') + keyCode - KeyEvent.KEYCODE_A);
            return String.valueOf(c);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_EQUALS:
                return isShiftPressed ? "+" : "=";
            case KeyEvent.KEYCODE_PLUS:
                // The dedicated plus key gives "+" whatever the Shift state.
                return "+";
            case KeyEvent.KEYCODE_SLASH:
                return isShiftPressed ? "?" : "/";
            case KeyEvent.KEYCODE_MINUS:
                return isShiftPressed ? "_" : "-";
            case KeyEvent.KEYCODE_PERIOD:
                return isShiftPressed ? ">" : ".";
            case KeyEvent.KEYCODE_COMMA:
                return isShiftPressed ? "<" : ",";
            case KeyEvent.KEYCODE_SEMICOLON:
                return isShiftPressed ? ":" : ";";
            case KeyEvent.KEYCODE_SPACE:
                return " ";
            default:
                return "";  // Shift 等其它按键不产生字符
        }
    }
}
