/*
 * Stand-in for the zkteco ID card reader SDK's record of a resident ID card (type 1) or a
 * Hong Kong/Macao/Taiwan residence permit (type 3), filled from one card record line (see
 * IDCardReader). Missing fields read as "" (visaTimes 0, no photo).
 */
package com.zkteco.android.biometric.module.idcard.meta;

import java.util.Base64;
import java.util.Map;

public class IDCardInfo {
    private final Map<String, String> f;

    public IDCardInfo(Map<String, String> fields) {
        f = fields;
    }

    private String s(String key) {
        return f.getOrDefault(key, "");
    }

    public String getName() { return s("name"); }
    public String getSex() { return s("sex"); }
    public String getNation() { return s("nation"); }
    public String getBirth() { return s("birth"); }
    public String getAddress() { return s("address"); }
    public String getId() { return s("id"); }
    public String getDepart() { return s("depart"); }
    public String getValidityTime() { return s("validity"); }
    public String getPassNum() { return s("passNum"); }
    public int getVisaTimes() { return s("visaTimes").isEmpty() ? 0 : Integer.parseInt(s("visaTimes")); }
    public byte[] getPhoto() { return Base64.getDecoder().decode(s("photo")); }
    public int getPhotolength() { return getPhoto().length; }
}
