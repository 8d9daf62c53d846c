package app.license;

/**
 * One HTTP answer as OnlineLicense.httpGet/httpPost fill it: status stays 0 when the request never
 * got an answer, date is the Date header in epoch milliseconds (0 when absent), body stays null
 * unless something was read.
 */
public final class HttpResult {
    public int status;
    public long date;
    public String body;
}
