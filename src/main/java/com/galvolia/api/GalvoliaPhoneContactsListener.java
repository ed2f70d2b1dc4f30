/*
 * Callbacks for phone contact changes; additions and deletions pass the affected numbers as
 * strings.
 */
package com.galvolia.api;

public interface GalvoliaPhoneContactsListener {

    public boolean Galvolia_onPhoneContactsChanged();
    public boolean Galvolia_onPhoneContactsAdded(String[] numberList);
    public boolean Galvolia_onPhoneContactsDeleted(String[] numberList);

}
