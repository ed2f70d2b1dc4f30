/*
 * Gives Galvolia.InitListener a top-level name in this package and adds nothing to it.
 */
package com.galvolia.api;

public interface GalvoliaInitListener extends Galvolia.InitListener {}
