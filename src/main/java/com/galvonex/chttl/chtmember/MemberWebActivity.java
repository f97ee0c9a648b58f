/*
 * Shows one of two web pages in a WebView. The intent extra "page" picks the forgotten-member-ID
 * URL (1, the default) or the forgotten-password URL (2), both read from the bundled asset
 * cht_service_config.json, and sets a matching action-bar title. Before loading, onCreate sets
 * zoom and wide-viewport options, disables caching, enables JavaScript and geolocation, removes
 * three named JavaScript interfaces, and clears the cache and all cookies. A WebChromeClient turns
 * page alert and confirm calls into native dialogs, and a WebViewClient reports main-frame load
 * errors. Back walks the WebView history and asks for confirmation before leaving.
 */
package com.galvonex.chttl.chtmember;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cht.chttl.test.chtPoint.R;

import java.io.InputStream;

import org.json.JSONObject;

public class MemberWebActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and later used by onKeyDown for history navigation.
     */
    WebView webView = null;
    /**
     * A value other than 1 or 2 matches no case in the switch, so pageUrl and pageTitle stay empty
     * strings.
     */
    private int pageType = 1;    //1 = forget member ID page, 2 = forget password page
    private String pageTitle = "";
    private String pageUrl = "";
    private ProgressDialog progressDialog = null;
    /**
     * Both URLs come from the config asset and become null if reading or parsing fails.
     */
    private String forgetIdUrl = "";
    private String forgetPwUrl = "";

    /**
     * Detaches three named JavaScript interfaces so page scripts cannot reach them if the WebView
     * registered them. removeJavascriptInterface exists from API 11, which is why the caller
     * checks the SDK level.
     */
    @TargetApi(11)
    private void removeJsInterfaces(){
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Copies pageTitle into the action bar, so it must run after the page-type switch has set the
     * title.
     */
    @TargetApi(11)
    private void initActionBar(){
        if (Build.VERSION.SDK_INT >= 11) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(pageTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the class simple name and the method name at index 2 of the current thread's stack
        // trace.
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        //get config info
        try {
            // Uses available() as the whole file size and fills the buffer with a single read().
            // Any exception lands in the catch, including a missing key thrown by getString.
            InputStream inputStream = getAssets().open("cht_service_config.json");
            int size = inputStream.available();
            byte[] buf = new byte[size];
            inputStream.read(buf);
            inputStream.close();

            // Decodes the bytes with the platform default charset.
            String json = new String(buf);
            JSONObject obj = new JSONObject(json);
            forgetIdUrl = obj.getString("server_url_forget_member_ID");
            forgetPwUrl = obj.getString("server_url_forget_member_PW");

        } catch (Exception e) {
            // Both URLs are nulled even if only one key was missing; the switch below turns the
            // selected one back into an empty string.
            forgetIdUrl = null;
            forgetPwUrl = null;
        }
        Log.d("ChtMember", String.format("[%s][%s]<server_url_forget_member_ID> %s <server_url_forget_member_PW> %s",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName(), forgetIdUrl, forgetPwUrl));

        //get type from calling intent
        Bundle bundle = null;
        // With no extras, pageType keeps its field default of 1. getInt also returns 1 when the
        // extras lack "page".
        if ((bundle = getIntent().getExtras()) != null){
            pageType = bundle.getInt("page", 1);
        }
        //Set Page Title and URL
        switch(pageType)     {
            case 1:{
                // A null or empty URL is normalised to "", so pageUrl is never null. For example,
                // a failed config load with page 1 gives pageUrl "" and loadUrl("").
                if(forgetIdUrl == null || forgetIdUrl.equalsIgnoreCase("")) {
                    forgetIdUrl = "";
                }
                pageUrl = forgetIdUrl;
                pageTitle = "忘記帳號";
                break;
            }
            case 2:{
                if(forgetPwUrl == null || forgetPwUrl.equalsIgnoreCase("")) {
                    forgetPwUrl = "";
                }
                pageUrl = forgetPwUrl;
                pageTitle = "忘記密碼";
                break;
            }
        }
        Log.d("ChtMember", String.format("[%s][%s]from bundle : <type>%d <page URL>%s",
                this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), pageType, pageUrl));

        //initial action bar
        initActionBar();
        // Must come after setContentView, because the view is looked up in that layout.
        webView = (WebView) findViewById(R.id.web_content);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // LOAD_NO_CACHE sends every load to the network, in line with the cache and cookie
        // clearing further down.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //Enable multi-screen settings
        webSettings.setUseWideViewPort(true);
        // Wide viewport together with overview mode opens the page zoomed out to fit the screen
        // width.
        webSettings.setLoadWithOverviewMode(true);
        //read current device density
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;
        Log.i("ChtMember", String.format("[%s][%s]<densityDpi>%d ",
                this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), density));
        // Only 120 dpi gets CLOSE and only 160 dpi gets MEDIUM. Every other density, including
        // 240, 320 and 480, ends up with FAR.
        if (density == 120) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if (density == 160) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (density == 240) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == 320) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == 480) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        //Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //Enable Location
        webSettings.setGeolocationEnabled(true);
        //remove exposed JS-functions provided by WebView
        if (Build.VERSION.SDK_INT >= 11) {
            // Reached only on API 11 and above, matching the platform level that
            // removeJavascriptInterface needs.
            removeJsInterfaces();
        }
        //Clear Cache/Cookie
        webView.clearCache(true);
        // CookieSyncManager must exist before CookieManager is used on older platforms. The
        // removals then drop the stored cookies, so each visit starts without an earlier session.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        //loading URL
        webView.loadUrl(pageUrl);
        //JS dialogs extend
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView this code handles the alert. The script waits until
            // result.confirm() runs, and because the dialog cannot be cancelled, its button is the
            // only way to continue.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MemberWebActivity.this)
                        .setMessage(message)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }

            // Same pattern with two buttons: OK calls confirm, so the page's confirm() returns
            // true, and Cancel calls cancel, so it returns false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MemberWebActivity.this)
                        .setMessage(message)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
        });
        //Set WebView Client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // This overload with WebResourceRequest is the one the platform calls from API 23. The
            // superclass call runs after any dialog is shown, and dismissing the dialog leaves the
            // user on the page.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself failing is a connection error; a failed image or script is not.
                if (request.isForMainFrame()) {
                    new AlertDialog.Builder(MemberWebActivity.this)
                            .setTitle("失敗")
                            .setMessage("連線發生錯誤！")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }

                super.onReceivedError(view, request, error);
            }

            // Returning false keeps every navigated link inside this WebView instead of handing it
            // to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            // Leaves the default in place, which cancels the load when certificate validation
            // fails.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Only the first Back press (repeat count 0) is handled here, and it is always consumed.
        // Held-key repeats and every other key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // If there is history, Back steps one page back; otherwise the user is asked before
            // the activity finishes.
            if(webView.canGoBack()) {
                webView.goBack();
            }
            else {
                // Cancel only dismisses the dialog and leaves the current page shown. The message
                // uses the title chosen in onCreate.
                new AlertDialog.Builder(this)
                        .setTitle("離開")
                        .setMessage("確定要離開 " + pageTitle + "？")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * onPause, onRestart, onResume, onStart and onStop only log through the same stack-trace
     * lookup as onCreate and then defer to the superclass.
     */
    @Override
    protected void onPause() {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),  Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onStop();
    }
}
