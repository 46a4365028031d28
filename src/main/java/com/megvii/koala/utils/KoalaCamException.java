/*
 * Carries an integer error code and a description, both set after construction, and reports them
 * together through getMessage.
 */
package com.megvii.koala.utils;

/**
 * KoalaCam 错误：code 为错误码，description 为错误描述
 */
public class KoalaCamException extends Exception {

    private int code;
    private String description;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getMessage() {
        // Example: code -10000 with no description set gives "-10000: null".
        return code + ": " + description;
    }
}
