/*
 * Stand-in for the zkteco ID card reader SDK's record of a foreign permanent resident card
 * (type 2), filled from one card record line (see IDCardReader). Missing fields read as "".
 */
package com.zkteco.android.biometric.module.idcard.meta;

import java.util.Base64;
import java.util.Map;

public class IDPRPCardInfo {
    private final Map<String, String> f;

    public IDPRPCardInfo(Map<String, String> fields) {
        f = fields;
    }

    private String s(String key) {
        return f.getOrDefault(key, "");
    }

    public String getCnName() { return s("cnName"); }
    public String getEnName() { return s("enName"); }
    public String getCountry() { return s("country"); }
    public String getCountryCode() { return s("countryCode"); }
    public String getBirth() { return s("birth"); }
    public String getId() { return s("id"); }
    public String getValidityTime() { return s("validity"); }
    public byte[] getPhoto() { return Base64.getDecoder().decode(s("photo")); }
    public int getPhotolength() { return getPhoto().length; }
}
