/*
 * Subclass of GalvoliaMessageProperties that adds only a way to set mid to a fixed default; each
 * constructor passes its arguments unchanged to the matching parent constructor.
 */
package com.galvolia.api;

/**
 * Passes every constructor straight to GalvoliaMessageProperties.
 */
public class DefaultMessageProperties extends GalvoliaMessageProperties {

    public DefaultMessageProperties() {
    }

    public DefaultMessageProperties(String message, long id, long mid, int flag) {
        super(message, id, mid, flag);
    }

    public DefaultMessageProperties(long groupid) {
        super(groupid);
    }

    public DefaultMessageProperties(GalvoliaProfile user) {
        super(user);
    }

    public DefaultMessageProperties(String message) {
        super(message);
    }

    public DefaultMessageProperties(GalvoliaDateTime datetime) {
        super(datetime);
    }

    public DefaultMessageProperties(JNIAPI.JniMessageParams jmp) {super(jmp);}

    /**
     * Overwrites the inherited mid with the fixed value 123.
     */
    public void setDefaultMid() {
        mid = 123;
    }
}
