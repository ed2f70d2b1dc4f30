/*
 * Plain holder for one phone contact's parsed number details, its linked profile and validity.
 * type takes one of the PHONETYPE constants and starts as PHONETYPE_INVALID, with valid and
 * possiblyValid false until set.
 */
package com.galvolia.api;

public class GalvoliaPhoneContact {
    public static final int PHONETYPE_INVALID = -1;
    public static final int PHONETYPE_MAYBE = 0;
    public static final int PHONETYPE_VALID = 1;
    public static final int PHONETYPE_MOBILE = 2;
    public static final int PHONETYPE_FIXED = 3;
    public static final int PHONETYPE_TOLLFREE = 4;
    public static final int PHONETYPE_PREMIUM = 5;
    public static final int PHONETYPE_VOIP = 6;
    public static final int PHONETYPE_PRIVATE = 7;
    /**
     * Value 10 sits apart from the sequence 0 to 7 used by the other number types.
     */
    public static final int PHONETYPE_COUNTRY = 10;


    public GalvoliaProfile profile = null;
    public String name = null;
    public String country = null;
    public String phoneNumber = null;
    public String nationalNumber = null;
    public String formattedPhoneNumber = null;
    public String countryIsoCode = null;
    public int countryPhoneCode = 0;
    public boolean valid = false;
    public boolean possiblyValid = false;
    public int type = PHONETYPE_INVALID;


    public GalvoliaPhoneContact() {
    }

}
