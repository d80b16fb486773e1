package com.xiaomi.adc;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The OAuth sign-in page: a WebView on the authorize URL in "_url". The page ends with a redirect
 * to the redirect_uri that URL names; its state must equal "_state". The result goes to callback
 * once, as MiAdcContainerActivity reads it: the code to onSuccess(code), an error or a wrong
 * state to onError(message), a refusal (error=access_denied) to onCancel().
 */
public class OauthLoginFragment extends Fragment {
    UpdateCallback callback;
    private boolean done;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String url = getArguments().getString("_url");
        final String state = getArguments().getString("_state");
        final String redirectUri = Uri.parse(url).getQueryParameter("redirect_uri");
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                if (redirectUri == null || !target.startsWith(redirectUri)) {
                    return false;
                }
                Uri redirect = Uri.parse(target);
                String code = redirect.getQueryParameter("code");
                String error = redirect.getQueryParameter("error");
                if (!state.equals(redirect.getQueryParameter("state"))) {
                    deliver(null, "oauth state mismatch");
                } else if ("access_denied".equals(error)) {
                    deliver(null, null);
                } else if (error != null || code == null) {
                    deliver(null, "oauth error: " + error + " " + redirect.getQueryParameter("error_description"));
                } else {
                    deliver(code, null);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    deliver(null, "oauth page error: " + error.getDescription());
                }
            }
        });
        webView.loadUrl(url);
        return webView;
    }

    /**
     * code set: signed in; message set: failed; neither: cancelled.
     */
    private void deliver(String code, String message) {
        if (done || callback == null) {
            return;
        }
        done = true;
        if (code != null) {
            callback.onSuccess(code);
        } else if (message != null) {
            callback.onError(message);
        } else {
            callback.onCancel();
        }
    }
}
