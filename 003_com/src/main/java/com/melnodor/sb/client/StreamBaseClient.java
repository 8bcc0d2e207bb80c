package com.melnodor.sb.client;

import com.tibco.ep.sb.product.util.SDKManager;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * The client side of the SDK.
 */
public final class StreamBaseClient {

    private StreamBaseClient() {
    }

    /**
     * @return the client's version line, from the product version data
     */
    public static String getVersion() {
        Properties pp = new SDKManager().getProductVersionProperties();
        return MessageFormat.format("StreamBase client {0}, build {1}", pp.get("publicversion"), pp.get("timestamp"));
    }
}
