package com.galvolia.api;

/**
 * Plain holder of file metadata shared with transfers; url and path are read by
 * GalvoliaFileTransfer.
 */
public class GalvoliaFile {
    public int type = 0;
    public int subtype = 0;
    public String url = null;
    public String path = null;
    public String name = null;
    public String mimeType = null;
    public long size = 0;
    public int progress = 0;
    public int source = 0;
    public int transferMode = 0;
    public long flags = 0;
    public long localflags = 0;
    public Object obj = null;

    /**
     * Does nothing; fields keep their values.
     */
    public void reset() {

    }

}
