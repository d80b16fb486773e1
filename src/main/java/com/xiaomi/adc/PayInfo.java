package com.xiaomi.adc;

/**
 * What a pay channel needs to start paying an order, as the order server hands it out.
 */
public class PayInfo {
    /**
     * ALIPAY: the signed order string given to PayTask.
     */
    String orderInfo;

    /**
     * WXMWEB: the URL-encoded H5 pay URL the cashier's WebView is sent to.
     */
    String redirectUrl;

    /**
     * WXMWEB: the URL-encoded base URL (the referer) the redirect page is loaded with.
     */
    String baseUrl;
}
