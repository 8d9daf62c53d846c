package app.license;

/**
 * Outcome of OnlineLicense.parseLicenseList: code 0 this device is listed, 1 the verified list
 * lacks it, 2 nothing could be verified; cert, device and signature of the matching entry, and the
 * list's signed updatedAt.
 */
public final class LicenseResult {
    public int code;
    public String cert;
    public String device;
    public String signature;
    public long updatedAt;
}
