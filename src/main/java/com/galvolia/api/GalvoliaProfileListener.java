package com.galvolia.api;

/**
 * Listener for profile update callbacks.
 */
public interface GalvoliaProfileListener extends GalvoliaProfile.Listener{
}
