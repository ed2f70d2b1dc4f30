package com.galvolia.calls.api;

/**
 * Settings of the group-call screen shared by all participant tiles.
 */
public class GalvoliaGroupCallUiProperties {
    /** Whether a tap on a tile (outside admin mode) shows its controls. */
    public boolean participantControls = true;
}
