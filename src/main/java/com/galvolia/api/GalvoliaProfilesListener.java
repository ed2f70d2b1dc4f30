package com.galvolia.api;

/**
 * Listener for receiving profile lifecycle and update callbacks.
 */
public interface GalvoliaProfilesListener extends Galvolia.ProfileListener {
}
