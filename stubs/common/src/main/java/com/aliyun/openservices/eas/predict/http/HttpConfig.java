package com.aliyun.openservices.eas.predict.http;

/**
 * Stand-in for the PAI-EAS SDK (not served by the registry): connection settings of a PredictClient.
 */
public class HttpConfig {
    private int readTimeoutMillis = 5000;

    public int getReadTimeout() {
        return readTimeoutMillis;
    }
}
