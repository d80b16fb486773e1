/*
 * Runs a checkout screen that takes an order and a callback id from the launching intent, shows
 * the payment choices, and reports the outcome to a listener kept in PayListenerRegistry under
 * that id. Choosing "ALIPAY" fetches pay info on the shared executor and calls the Alipay SDK's
 * PayTask through reflection. Choosing "WXMWEB" fetches a redirect URL and loads it in a hidden
 * WebView, which hands non-web schemes to other apps. An ALIPAY result of 9000, or a return to
 * onResume on the WXMWEB route, starts startOrderQuery, a short timer that polls the order-status
 * endpoint and ends in reportSuccess or a failure. The isPaying and payType fields carry the flow
 * across threads and lifecycle calls, and finish and onDestroy tear down the dialog, timer,
 * listener and log session.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.wali.gamecenter.report.ReportType;
import com.xiaomi.adc.log.LogCache;
import com.xiaomi.adc.log.LogSession;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;

public class MiAdcPayActivity extends Activity {
    /**
     * List view that renders the order's payment choices and calls back with the payment code the
     * user picked.
     */
    private MiAdcPayListView payListView;

    MiAdcOrder order;
    /**
     * Key into PayListenerRegistry for the caller's result listener; every success, failure and
     * destroy path looks the listener up by this id.
     */
    private long callbackId;
    /**
     * True from the moment a payment route starts until a result is delivered; while set, back
     * presses are ignored and onResume may start polling.
     */
    boolean isPaying;
    /**
     * Payment code the user picked, WXMWEB or ALIPAY; onResume polls only for WXMWEB, and
     * reportSuccess picks its report code from it.
     */
    String payType;
    /**
     * Built non-cancelable so the user cannot dismiss it mid-payment; finish dismisses it.
     */
    AlertDialog progressDialog;
    /**
     * Page used only by the WXMWEB route to run the redirect script.
     */
    WebView webView;
    /**
     * Created lazily by startOrderQuery; null means no poll is running, which keeps a second
     * onResume from starting a second timer.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "mi_adc_activity_paylist"));
        this.payListView =
                this.findViewById(ResourceHelper.getViewId(this,
                        "mi_adc_pay_list"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled exists only from KitKat, hence the version check;
            // debugging follows Config.isDebug.
            WebView.setWebContentsDebuggingEnabled(Config.isDebug());
        }
        webView = findViewById(ResourceHelper.getViewId(this, "empty_web_view"));
        progressDialog = new AlertDialog.Builder(this).setCancelable(false).create();
        // JavaScript must be on because the WXMWEB route navigates through an inline script rather
        // than a direct URL load.
        webView.getSettings().setJavaScriptEnabled(true);
        retrieveOrder();
        ReportManager.getInstance().report("payment_checkstand");
    }

    private void retrieveOrder() {
        this.order = this.getIntent().getParcelableExtra("order");
        // With no order there is nothing to pay for, so the page fails at once with sub-code 101.
        if (this.order == null) {
            final MiAdcError error = new MiAdcError(
                    103010,
                    101,
                    "got null order, payment failed"
            );
            AdcLogger.error("MiAdc", "got null order, payment failed");
            finishPayWithError(error);
            return;
        }
        // -1 is returned when the extra is absent, so a missing callback is handled the same as an
        // explicit -1 and fails with sub-code 102.
        this.callbackId = this.getIntent().getLongExtra("callback", -1);
        if (-1 == callbackId) {
            MiAdcError error = new MiAdcError(
                    103010,
                    102,
                    "no callback found, payment failed"
            );
            this.finishPayWithError(error);
            return;
        }
        // The listener runs the chosen route: it checks that the matching app is installed, shows
        // the progress dialog, records payType and starts the route; any other code fails the page
        // with sub-code 103.
        this.payListView.bindOrder(this.order, new MiAdcPayListener() {
            @Override
            public void onPaymentSelected(final String paymentCode) {
                AdcLogger.debug("MiAdc", "click payment \uff1a " + paymentCode);
                if (TextUtils.equals("WXMWEB", paymentCode)) {
                    ReportManager.getInstance().report("payment_checkstand",
                            "payment_type_choose_btn",
                            "AccountType_MI_JAR",
                            "WXAPP");
                    // getPackageInfo throws NameNotFoundException for a missing package, which
                    // leaves packageInfo null; a toast is shown and the page stays open so another
                    // method can be picked.
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (packageInfo == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MiAdcPayActivity.this,
                                        "\u672a\u5b89\u88c5\u5fae\u4fe1",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    progressDialog.setMessage("\u652f\u4ed8\u4e2d");
                    progressDialog.show();
                    payType = paymentCode;
                    MiAdcPayActivity.this.startPayWeChat();
                } else if (TextUtils.equals("ALIPAY", paymentCode)) {
                    ReportManager.getInstance().report("payment_checkstand",
                            "payment_type_choose_btn",
                            "AccountType_MI_JAR",
                            "ALIPAY");
                    // Same install check as the WXMWEB branch, against the package the ALIPAY
                    // route needs.
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (packageInfo == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MiAdcPayActivity.this,
                                        "\u672a\u5b89\u88c5\u652f\u4ed8\u5b9d",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    progressDialog.setMessage("\u652f\u4ed8\u4e2d");
                    progressDialog.show();
                    payType = paymentCode;
                    MiAdcPayActivity.this.startPayAli();
                } else {
                    final MiAdcError error = new MiAdcError(
                            103010,
                            103,
                            "no callback found, payment failed"
                    );
                    MiAdcPayActivity.this.finishPayWithError(error);
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the order under the same key the launching intent uses.
        outState.putParcelable("order", this.order);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the external app opened by the WXMWEB page lands here; that route has
        // no in-process result, so the order status is polled from the server instead.
        if (isPaying && TextUtils.equals(payType, "WXMWEB")) {
            startOrderQuery(order.orderId);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a payment is in progress; otherwise it ends the flow as canceled
        // with code 103017.
        if (!isPaying) {
            MiAdcError error = new MiAdcError(
                    103017,
                    "pay canceled by back press"
            );
            this.reportAndFinish(error);
        }
    }

    @Override
    public void finish() {
        // Dismissing the dialog keeps its window from outliving the activity, and cancelling the
        // timer stops further ticks from starting queries after the page is gone.
        super.finish();
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the page goes away before any result was delivered and the registry still returns a
        // listener for this id, the caller is told the payment failed.
        MiAdcPayResultListener listener = PayListenerRegistry.unregister(this.callbackId);
        if (listener != null) {
            AdcLogger.error("MiAdc", "PayResultFailed:103010");
            MiAdcError error = new MiAdcError(103010,
                    "payment page destroyed");
            listener.onPayFailed(error);
        }

        LogCache logCache = LogCache.getInstance();
        // Closes this app's "adc_pay" log session: it is marked closed and its key is removed from
        // the cache's session map.
        String appId = Long.toString(MiAdc.appId.longValue());
        LogSession session = logCache.getSession(appId, "adc_pay");
        if (session != null) {
            session.closed = true;
            logCache.sessions.remove(logCache.buildKey(appId, "adc_pay"));
        }
    }

    /**
     * Reports the error and finishes the payment as failed.
     *
     * @param error the error.
     */
    private void reportAndFinish(final MiAdcError error) {
        ReportManager.getInstance().report(error);
        this.finishPayWithError(error);
    }

    /**
     * Notifies the listener that the payment failed and finishes this page.
     *
     * @param error the error.
     */
    final void finishPayWithError(final MiAdcError error) {
        // Cleared before the UI post so onBackPressed and onResume see the flow as over right
        // away, even when called from a worker thread.
        this.isPaying = false;
        this.payType = null;
        AdcLogger.error("MiAdc", error.toString());
        // Callers include executor threads, so the listener call and finish run on the UI thread;
        // setResult(200) is sent here just as on success.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiAdcPayResultListener listener = PayListenerRegistry.unregister(callbackId);
                if (listener != null) {
                    AdcLogger.error("MiAdc", "PayResultFailed:" + error.errorCode);
                    listener.onPayFailed(error);
                }
                MiAdcPayActivity.this.setResult(200);
                MiAdcPayActivity.this.finish();
            }
        });
    }

    /**
     * start pay with ali.
     */
    private void startPayAli() {
        // Set before the background work so back presses are already ignored while pay info is
        // being fetched.
        this.isPaying = true;
        MiAdc.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ReportManager.getInstance().report(ReportType.PAY, 129);
                final AdcResult<PayInfo> infoAdcResult = OrderHelper.getPayInfo(
                        MiAdcPayActivity.this, order, "ALIPAY");
                // A failed pay-info fetch ends the page with that call's own error.
                if (infoAdcResult.hasError()) {
                    reportAndFinish(infoAdcResult.error);
                    return;
                }
                ReportManager.getInstance().report(ReportType.PAY, 3028);

                // an order info given as an alipays:// scheme is not supported
                String orderInfo = infoAdcResult.data.orderInfo;
                if (!TextUtils.isEmpty(orderInfo) && orderInfo.startsWith("alipays://")) {
                    finishPayWithError(new MiAdcError(103011,
                            "not supported ali scheme"));
                    return;
                }
                ReportManager.getInstance().report(ReportType.PAY, 101013);
                try {
                    // PayTask is reached by reflection, so the app builds without that SDK; a
                    // missing class or method, or anything thrown inside, lands in the catch below
                    // as 103012.
                    Class<?> payTaskClass = Class.forName("com.alipay.sdk.app.PayTask");
                    Constructor<?> payTaskConstructor = payTaskClass.getConstructor(Activity.class);
                    Object payTask = payTaskConstructor.newInstance(MiAdcPayActivity.this);
                    Method payMethod = payTaskClass.getMethod("pay", String.class, boolean.class);
                    // The returned string is parsed by AlipayResult to get the status code that
                    // decides the outcome.
                    String payResultString = (String) payMethod.invoke(payTask, orderInfo, true);
                    AdcLogger.debug("MiAdc", "result from com.alipay.sdk.app.PayTask :" + payResultString);
                    AlipayResult payResult = new AlipayResult(payResultString);
                    String resultStatus = payResult.resultStatus;
                    AdcLogger.debug("MiAdc", "got " + resultStatus);
                    // 9000 moves on to polling the server rather than ending on the client result;
                    // 6001 becomes a cancel (103013); any other status fails with 103014, and a
                    // null status throws into the catch.
                    if (resultStatus.equals("9000")) {
                        // pay succeed.
                        ReportManager.getInstance().report(ReportType.PAY, 3048);
                        startOrderQuery(order.orderId);
                    } else if (resultStatus.equals("6001")) {
                        MiAdcError error = new MiAdcError(
                                103013,
                                "ali pay canceled!"
                        );
                        reportAndFinish(error);
                    } else {
                        MiAdcError error = new MiAdcError(
                                103014,
                                resultStatus + payResult.toString());
                        reportAndFinish(error);
                    }
                } catch (Exception e) {
                    // something was wrong, we don't perform this type of payment
                    MiAdcError error = new MiAdcError(
                            103012,
                            "ali pay failed: " + AdcLogger
                                    .stackTraceToString(e));
                    reportAndFinish(error);
                }
            }
        });
    }

    private void startPayWeChat() {
        // Same order as the ALIPAY route: flag first, then the network call on the executor.
        this.isPaying = true;
        MiAdc.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ReportManager.getInstance().report(ReportType.PAY, 123);
                final AdcResult<PayInfo> infoAdcResult = OrderHelper.getPayInfo(
                        MiAdcPayActivity.this, order, "WXMWEB");
                if (infoAdcResult.hasError()) {
                    reportAndFinish(infoAdcResult.error);
                } else {
                    ReportManager.getInstance().report(ReportType.PAY, 101007);
                    // Both URLs arrive URL-encoded and are decoded before use.
                    String url = URLDecoder.decode(infoAdcResult.data.redirectUrl);
                    String baseUrl = URLDecoder.decode(infoAdcResult.data.baseUrl);
                    // An http base URL is moved to https; String.replace swaps every occurrence of
                    // the prefix, not only the leading one, and an empty or null base is left as
                    // is.
                    if (!TextUtils.isEmpty(baseUrl) && baseUrl.startsWith("http://")) {
                        baseUrl = baseUrl.replace("http://", "https://");
                    }

                    final String finalBaseUrl = baseUrl;
                    // WebView may only be touched on the UI thread, so the page load is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReportManager.getInstance().report(ReportType.PAY, 3016);
                            webView.setWebViewClient(new PayWebViewClient());
                            // The page is only a script that sets window.location to the redirect
                            // URL, so the navigation starts from a document whose base is
                            // finalBaseUrl.
                            String htmlText = "<script>\n" +
                                    "        window.location.href=\"" + url + "\";\n" +
                                    "    </script>";
                            webView.loadDataWithBaseURL(finalBaseUrl, htmlText, "text/html", "UTF-8", null);
                        }
                    });
                }
            }
        });

    }

    /**
     * Watches the WXMWEB page: non-web URLs are handed to other apps, and a main-frame load error
     * or an SSL error fails the payment with 103015.
     */
    public final class PayWebViewClient extends WebViewClient {

        PayWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdcLogger.debug("MiAdc", url);
            return shouldOpenExternal(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // WebResourceRequest is read only from Lollipop; a null request or an older version
            // makes the method return true, which stops that load.
            if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                AdcLogger.debug("MiAdc", url);
                return shouldOpenExternal(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // deprecated since API 23; errors are reported in
                // onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                return;
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
            AdcLogger.error("MiAdc", "request :" + failingUrl);
            AdcLogger.error("MiAdc", "error :" + description);
            MiAdcError error = new MiAdcError(103015, "receivedError");
            reportAndFinish(error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only the page itself failing ends the pay, not one of its images or scripts.
            if (!request.isForMainFrame()) {
                return;
            }
            AdcLogger.error("MiAdc", "request :" + request.getUrl());
            AdcLogger.error("MiAdc", "error :" + error.getDescription());
            MiAdcError errorWebView = new MiAdcError(103015, "receivedError");
            reportAndFinish(errorWebView);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default super implementation cancels the request, so the page never proceeds
            // past an SSL error, and the payment then fails.
            super.onReceivedSslError(view, handler, error);
            AdcLogger.error("MiAdc", "error : " + error.toString());
            MiAdcError errorWebView = new MiAdcError(103015, "onReceivedSslError");
            reportAndFinish(errorWebView);
        }

        private boolean shouldOpenExternal(String url) {
            AdcLogger.debug("MiAdc", url);
            // Anything not http: or https:, such as an app scheme, is opened with ACTION_VIEW and
            // kept out of the WebView by returning true; web URLs return false so the WebView
            // loads them itself.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MiAdcPayActivity.this.startActivity(intent);
                ReportManager.getInstance().report(ReportType.PAY, 101009);
                return true;
            }
            return false;
        }
    }

    private void startOrderQuery(final String orderId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reuses the progress dialog, already showing from the payment route, with a new
                // message.
                progressDialog.setMessage("\u6b63\u5728\u67e5\u8be2\u652f\u4ed8\u7ed3\u679c");
                if (null == countDownTimer) {
                    // Four-second window with one-second ticks; each tick starts one status query
                    // on the executor, so queries can overlap when the server is slow.
                    countDownTimer = new CountDownTimer(4 * 1000, 1 * 1000) {
                        // Holds the latest non-success status so the timeout error can say what
                        // the server last reported.
                        private QueryResult lastResult;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            AdcLogger.debug("MiAdc", "millisUntilFinished : " + millisUntilFinished);
                            MiAdc.getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    String url = Config.getServerUrl() + "/order-manager/order/v1/queryReceiptStatus";
                                    AdcLogger.debug("MiAdc", "queryOrderStatus: " + url);
                                    AdcResult<QueryResult> queryResult = null;
                                    MiAdcError queryError = null;
                                    // The POST body is the order's transaction data; each failing
                                    // step fills queryError: 103007 for no response, 103008 with
                                    // the HTTP status as sub-code, 103000 for an unparsable
                                    // result, or the helper's own error.
                                    AdcResult<String> transactionData = OrderHelper.getTransactionData(
                                            MiAdcPayActivity.this, orderId);
                                    if (!transactionData.hasError()) {
                                        AdcLogger.debug("MiAdc", "getTransactionData: " + transactionData.data);
                                        HttpRequest request = HttpRequest.create(url, HttpRequest.Method.POST,
                                                transactionData.data.getBytes(), null, true);
                                        HttpResponse response = new HttpClient().execute(request);
                                        if (response == null) {
                                            queryError = new MiAdcError(103007, "get transaction got null");
                                        } else if (response.statusCode != 200) {
                                            queryError = new MiAdcError(103008, response.statusCode,
                                                    "http get " + response.statusCode);
                                        } else {
                                            AdcResult<String> responseResult = OrderHelper.parseResponse(
                                                    response.body, "/order-manager/order/v1/queryReceiptStatus");
                                            if (!responseResult.hasError() && responseResult.data != null) {
                                                QueryResult parsed = QueryResult.parse(responseResult.data);
                                                if (parsed == null) {
                                                    queryError = new MiAdcError(103000,
                                                            "parse query result null " + responseResult.data);
                                                } else {
                                                    queryResult = new AdcResult<QueryResult>(parsed);
                                                }
                                            } else {
                                                queryError = responseResult.error;
                                            }
                                        }
                                    } else {
                                        queryError = transactionData.error;
                                    }
                                    // Folding success and error into one AdcResult lets the branch
                                    // below handle both the same way.
                                    if (queryResult == null) {
                                        queryResult = new AdcResult<QueryResult>(queryError);
                                    }

                                    if (!queryResult.hasError()) {
                                        // TRADE_SUCCESS ends the flow through reportSuccess; any
                                        // other status waits for the next tick, while a failed
                                        // query ends the page at once.
                                        if (TextUtils.equals(queryResult.data.tradeStatus,
                                                "TRADE_SUCCESS")) {
                                            // pay succeed
                                            reportSuccess();
                                            return;
                                        }
                                        AdcLogger.debug("MiAdc", orderId + ": "
                                                + queryResult.data.tradeStatus);
                                        lastResult = queryResult.data;
                                    } else {
                                        reportAndFinish(queryResult.error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            MiAdcError error;
                            // Reached when no tick saw TRADE_SUCCESS within four seconds; for
                            // order 42 whose last poll returned status S, the message is "orderId:
                            // 42, S", and with no successful poll it is "orderId: 42".
                            if (lastResult != null) {
                                error = new MiAdcError(103016,
                                        "orderId: " + orderId + ", " + lastResult.tradeStatus);
                            } else {
                                error = new MiAdcError(103016,
                                        "orderId: " + orderId);
                            }
                            reportAndFinish(error);
                            // Cleared so a later onResume can start a fresh poll.
                            countDownTimer = null;
                        }
                    };
                    countDownTimer.start();
                }
            }
        });
    }

    private void reportSuccess() {
        // The report code is 128 for WXMWEB and 130 otherwise.
        ReportManager.getInstance().report(ReportType.PAY,
                TextUtils.equals(this.payType, "WXMWEB") ? 128 : 130);
        // The listener is taken under the same callback id that onDestroy checks later.
        final MiAdcPayResultListener listener = PayListenerRegistry.unregister(this.callbackId);
        if (listener != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // State is reset on the UI thread, just before the listener hears of success
                    // and the page closes with result 200.
                    isPaying = false;
                    payType = null;
                    AdcLogger.error("MiAdc", "pay succeed : " + order.orderId);
                    AdcLogger.error("MiAdc", "PayResultSucceed");
                    listener.onPaySucceed(order.orderId);
                    MiAdcPayActivity.this.setResult(200);
                    MiAdcPayActivity.this.finish();
                }
            });
        }
    }

}
