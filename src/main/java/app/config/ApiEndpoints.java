package app.config;

/**
 * Server address and app credentials. Each value is a system property, so a run or a test can
 * point the app at another server; the defaults name the stand-in server on this machine.
 */
public class ApiEndpoints {

    public static String baseUrl() {
        return System.getProperty("pantv.baseUrl", "http://127.0.0.1:18080");
    }

    public static String appKey() {
        return System.getProperty("pantv.appKey", "pantv-tv");
    }

    public static String appSecret() {
        return System.getProperty("pantv.appSecret", "pantv-secret");
    }

    public static String userAgreementUrl() {
        return baseUrl() + "/agreement.html";
    }
}
