/*
 * Bit flags, each a distinct power of two, so they combine with | and test with &. For example,
 * REQUIRED | FILTER is 12, and NONE sets no bit.
 */
package in.renroza.base.support;

public class FLAGS {
    public static final int NONE = 0;
    public static final int NOT_SYNCABLE = 1;
    public static final int NOT_VISIBLE = 2;
    public static final int REQUIRED = 4;
    public static final int FILTER = 8;
    public static final int VALIDATE = 16;
    public static final int UPLOAD_ONLY = 32;
    public static final int DOWNLOAD_ONLY = 64;
    public static final int LAZY_LOAD = 128;
    public static final int GROUP_BY = 256;
    public static final int NO_CHILD_SYNC = 512;
    public static final int OPTIONAL = 1024;
}
