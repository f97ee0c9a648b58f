/*
 * Binds a mobile number to the member account in two steps: the user first requests an SMS code,
 * then submits that code to be verified and bound. The code-request reply from the server sets
 * isCht and token, and these choose the second step's endpoint, extra form fields and validation.
 * The bind button stays hidden until a code request succeeds, so the second step always follows at
 * least one successful first step. Each network call runs in an AsyncTask on the application's
 * executor while a non-cancelable progress dialog is shown. The task fields keep at most one
 * request and one bind running. A successful bind stores the phone in the application, sends a
 * local broadcast and closes the screen.
 */
package com.galvonex.chttl.chtmember;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 綁定手機門號畫面。
 */
public class MemberBindPhoneActivity extends AppCompatActivity {

    /**
     * The phone field is visible from the start. The security-code field appears after a code is
     * sent, and the password and personal-ID fields appear only when the server reports the cht
     * type.
     */
    private TextInputLayout phoneLayout;
    private TextInputLayout securityCodeLayout;
    private TextInputLayout memberPasswordLayout;
    private TextInputLayout personalIdLayout;

    /**
     * The first-request button is swapped for the resend button after the first success. Both call
     * startRequestCodeTask.
     */
    private Button requestCodeButton;
    private Button reRequestCodeButton;
    private Button bindButton;
    private Button cancelButton;

    /**
     * A non-null value means a task of that kind is in flight. The start methods do nothing while
     * it is set, and the task clears it on completion or cancellation, as does onDestroy.
     */
    private RequestCodeTask requestCodeTask = null;
    private BindVerifyTask bindTask = null;

    /**
     * Holds at most one dialog, because showProgress dismisses any existing one before creating
     * another.
     */
    private ProgressDialog progressDialog = null;

    /**
     * These are filled from the asset config in onCreate, or set to null if it cannot be read.
     * With a null or empty URL, each network method fails without opening a connection.
     */
    private String requestCodeUrl = "";
    private String chtBindUrl = "";
    private String otherBindUrl = "";

    /**
     * Written by requestSecurityCode only after a reply with result 0. A later failed request
     * leaves the earlier values in place, and the bind step uses them.
     */
    private boolean isCht = false;
    private String token = "";

    private String pendingToken = "";
    private String pendingSn = "";
    /**
     * Mirrors whether the progress dialog is up. onBackPressed uses it to ignore Back during a
     * network call.
     */
    private boolean isLoading = false;

    /**
     * Counts only successful code requests. It selects between the first-send and resend snackbar
     * text.
     */
    private int requestCount = 0;


    /**
     * code is the server's "result" value, where 0 means success. It stays -1 when no reply was
     * parsed. message is repmsg on success, or the operation's base text with details appended
     * after "，".
     */
    private class ApiResult {
        int code = -1;
        String message = "";
    }


    /**
     * 在menu被選擇時被呼叫。
     * @param item 選擇到的功能操作項目。
     * @return 回傳值。true或false。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id comes from the up arrow enabled by enableHomeButton. Any other item falls
        // through to the default handling.
        boolean retval = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }


    /**
     * 要求簡訊認證碼(單位)
     * @return 作業結果
     */
    private ApiResult requestSecurityCode(String serialNumber, String phoneNumber) {
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        // Starts as a failure so every early exit reports one. For example, an HTTP 500 leaves
        // code -1 and message "要求簡訊認證碼失敗，與伺服端連線錯誤 500".
        ApiResult result = new ApiResult();
        result.code = -1;
        result.message = "要求簡訊認證碼失敗";



        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;


        try
        {
            // 檢查URL位址
            if (requestCodeUrl == null || requestCodeUrl.equalsIgnoreCase("")) {
                // The URL is null when the config failed to load, or empty when the key held an
                // empty string. No connection has been opened yet, so the finally block has
                // nothing to release.
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message += "，客戶端無法讀取設定參數(伺服器位置)";
                return result;
            }

            // 開始要求簡訊認證碼
            String urlString = requestCodeUrl + "?sn=" + serialNumber + "&mobile=" + URLEncoder.encode(phoneNumber, "UTF-8");
            // This is a GET with sn and mobile as query parameters. The phone number is UTF-8
            // percent-encoded so characters such as '+' or spaces survive in the query.
            Log.d("ChtMember", String.format("[%s][%s]<url>%s ", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), urlString));
            URL url = new URL(urlString);

            // openConnection does not contact the server. The request is sent when getResponseCode
            // runs. Both timeouts are 50000 ms, so a dead server can hold the progress dialog for
            // about 50 s per phase.
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(50000);
            conn.setConnectTimeout(50000);

            // 檢查 HTTP Status code
            int status = conn.getResponseCode();

            // Only HTTP 200 is parsed. Any other status keeps code -1 and appends the status
            // number to the message.
            if (status == HttpURLConnection.HTTP_OK) {
                // Lines are joined without separators, which drops the line breaks but leaves JSON
                // parseable.
                StringBuffer sb = new StringBuffer();

                is = conn.getInputStream();
                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                // Each stream is closed in reader-to-stream order and nulled, so the finally block
                // does not close it a second time.
                br.close();
                br = null;
                isr.close();
                isr = null;
                is.close();
                is = null;

                String allText = sb.toString();
                // 自allText擷取JSON字串，解析 Response 內容
                JSONObject jsonObject = new JSONObject(allText);
                // A missing "result" or "repmsg" key throws JSONException before result.code is
                // assigned. The catch below then reports code -1 with "例外發生".
                int rep = jsonObject.getInt("result");
                String repmsg = jsonObject.getString("repmsg");

                result.code = rep;
                // For example, rep 3 with repmsg "X" gives "要求簡訊認證碼失敗，X", while rep 0 gives just
                // repmsg, which the caller does not show on success.
                result.message = (rep == 0 ? repmsg : result.message + "，" + repmsg);

                // Returning here skips reading "type" and "token". The finally block still
                // releases the connection.
                if (rep != 0) {
                    Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), rep, repmsg));
                    return result;
                    // 流程完畢。
                }


                // "type" is matched case-insensitively against "cht", and any other value selects
                // the other-carrier path. result.code is already 0 here, so a JSONException from a
                // missing "type" or "token" key is caught with code still 0.
                isCht = jsonObject.getString("type").equalsIgnoreCase("cht");
                token =  jsonObject.getString("token");

                // These fields are written on the background thread. AsyncTask makes
                // doInBackground's writes visible to onPostExecute, where showResult reads isCht.
                Log.d("ChtMember", String.format("[%s][%s]<isCHT>%b", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), isCht));

            }
            else {
                Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), status));
                result.message += String.format("，與伺服端連線錯誤 %d", status); // 回報失敗訊息
            }
        }
        catch (Exception ex) {
            // This catches a malformed URL, I/O or timeout errors, and JSON errors. The message
            // gains "，例外發生", and code keeps whatever value was set before the throw.
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex.getMessage()));
            ex.printStackTrace();
            result.message += "，例外發生";
        }
        finally {
            // Each resource still non-null is closed in its own try, so a failure closing one does
            // not skip the rest. The connection is disconnected last.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
        }

        // Reached after a success, a non-200 status or a caught exception. The server-error and
        // missing-URL cases return earlier.
        return result;
    }


    /**
     * 設定(其它)門號
     * @return 作業結果
     */
    private ApiResult bindOtherCarrier(String serialNumber, String phoneNumber, String securityCode, String token) {
        // Has the same request, read, parse and cleanup sequence as requestSecurityCode, but adds
        // vcode and token to the GET query. On success it only returns the result and updates no
        // fields.
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        ApiResult result = new ApiResult();
        result.code = -1;
        // The base failure text is the prefix for every error path below.
        result.message = "設定(其它)門號失敗";



        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try
        {
            // 檢查URL位址
            if (otherBindUrl == null || otherBindUrl.equalsIgnoreCase("")) {
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message += "，客戶端無法讀取設定參數(伺服器位置)";
                return result;
            }

            // 開始設定門號
            String urlString = otherBindUrl + "?sn=" + serialNumber + "&mobile=" + URLEncoder.encode(phoneNumber, "UTF-8") + "&vcode=" + URLEncoder.encode(securityCode, "UTF-8") + "&token=" + token;
            // Only the base URL is logged here, not the query carrying the phone, code and token.
            Log.d("ChtMember", String.format("[%s][%s]<url>%s ", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), otherBindUrl));
            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(50000);
            conn.setConnectTimeout(50000);

            // 檢查 HTTP Status code
            int status = conn.getResponseCode();

            // A non-200 status keeps code -1, and the status is appended to the message in the
            // else branch.
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuffer sb = new StringBuffer();

                is = conn.getInputStream();
                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                br = null;
                isr.close();
                isr = null;
                is.close();
                is = null;

                String allText = sb.toString();

                // 自allText擷取JSON字串，解析 Response 內容
                JSONObject jsonObject = new JSONObject(allText);
                // A reply with result 0 needs only "result" and "repmsg"; no other keys are read.
                int rep = jsonObject.getInt("result");
                String repmsg = jsonObject.getString("repmsg");

                result.code = rep;
                // On failure the server text follows the base message, for example "設定(其它)門號失敗，X".
                result.message = (rep == 0 ? repmsg : result.message + "，" + repmsg);

                if (rep != 0) {
                    Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), rep, repmsg));
                    return result;
                    // 流程完畢。
                }
            }
            else {
                Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), status));
                result.message += String.format("，與伺服端連線錯誤 %d", status); // 回報失敗訊息
            }
        }
        catch (Exception ex) {
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex.getMessage()));
            ex.printStackTrace();
            result.message += "，例外發生";
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
        }

        // Reached after success, a non-200 status or a caught exception.
        return result;
    }


    /**
     * 設定(中華電信)門號
     * @return 作業結果
     */
    private ApiResult bindChtPhone(String serialNumber, String memberPassword, String phoneNumber, String personalId, String securityCode, String token) {
        // Unlike the other two calls, this one sends its parameters in a form-encoded POST body.
        // The URL therefore carries no query, and the password and personal ID stay out of it.
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        ApiResult result = new ApiResult();
        result.code = -1;
        // The base failure text is the prefix for every error path below.
        result.message = "設定(中華電信)門號失敗";


        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try
        {
            // 檢查URL位址
            if (chtBindUrl == null || chtBindUrl.equalsIgnoreCase("")) {
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message += "，客戶端無法讀取設定參數(伺服器位置)";
                return result;
            }

            // 開始設定門號
            String postData = "sn=" + serialNumber + "&snpd=" + URLEncoder.encode(memberPassword, "UTF-8") + "&mobile=" + URLEncoder.encode(phoneNumber, "UTF-8") + "&pid=" + URLEncoder.encode(personalId, "UTF-8") + "&vcode=" + URLEncoder.encode(securityCode, "UTF-8") + "&token=" + token;
            // Only the endpoint is logged, not the body with the password and ID.
            Log.d("ChtMember", String.format("[%s][%s]<url>%s ", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), chtBindUrl));
            // The URL is used as configured, because all parameters travel in postData.
            URL url = new URL(chtBindUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(50000);
            conn.setConnectTimeout(50000);
            // 會員密碼與身分證號放在 POST 內容
            conn.setDoOutput(true);
            // Asking for the output stream with doOutput enabled turns the request into a POST.
            // The body is the UTF-8 bytes of postData.
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes("UTF-8"));
            // The body is closed before getResponseCode, which completes the send and reads the
            // status.
            os.close();

            // 檢查 HTTP Status code
            int status = conn.getResponseCode();

            // The response is read and parsed only for HTTP 200.
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuffer sb = new StringBuffer();

                is = conn.getInputStream();
                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                br = null;
                isr.close();
                isr = null;
                is.close();
                is = null;

                String allText = sb.toString();

                // 自allText擷取JSON字串，解析 Response 內容
                JSONObject jsonObject = new JSONObject(allText);
                int rep = jsonObject.getInt("result");
                String repmsg = jsonObject.getString("repmsg");

                result.code = rep;
                // For example, rep 5 with repmsg "X" gives "設定(中華電信)門號失敗，X".
                result.message = (rep == 0 ? repmsg : result.message + "，" + repmsg);

                if (rep != 0) {
                    Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), rep, repmsg));
                    return result;
                    // 流程完畢。
                }
            }
            else {
                Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), status));
                result.message += String.format("，與伺服端連線錯誤 %d", status); // 回報失敗訊息
            }
        }
        catch (Exception ex) {
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex.getMessage()));
            ex.printStackTrace();
            result.message += "，例外發生";
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex2) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
                }
            }
        }

        // Reached after success, a non-200 status or a caught exception.
        return result;
    }



    /**
     * 顯示進度對話盒
     * @param show 是否顯示
     * @param text 提示文字
     */
    private void showProgress (boolean show, String text)
    {
        // isLoading is updated first, so Back is blocked for exactly as long as the dialog is
        // requested to be shown.
        isLoading = show;
        if (show) {

            // An older dialog is dismissed first, so dialogs never stack.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The dialog is indeterminate and not cancelable. Back cannot close it; only
            // showProgress(false) or onDestroy can.
            progressDialog = ProgressDialog.show(this, null, text, true, false);
        }
        else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * 啟用HomeButton;啟用android.R.id.home。
     */
    @TargetApi(11)
    private void enableHomeButton() {
        // The version check wraps the call that shows the up arrow, whose taps reach
        // onOptionsItemSelected as android.R.id.home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * 隱藏鍵盤
     */
    private void hideKeyboard() {
        // Without a focused view there is no window token, so nothing is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * 要求簡訊認證碼(非同步作業)
     */
    public class RequestCodeTask extends AsyncTask<Void, Void, ApiResult> {

        /**
         * The initializer runs when startRequestCodeTask constructs the task on the main thread,
         * so the serial number is read there and not on the background thread.
         */
        private final String serialNumber = ((MyApplication) getApplication()).getSN();
        private final String phoneNumber;

        /**
         * The phone number is kept exactly as typed; only the empty case was rejected before
         * construction.
         */
        RequestCodeTask(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 隱藏鍵盤
            hideKeyboard();

            // 顯示進度對話盒
            showProgress(true, "請稍候......");
        }

        @Override
        protected ApiResult doInBackground(Void... params) {

            // doInBackground runs on the executor thread, so only the network call happens here
            // and all view work waits for onPostExecute.
            return performRequest(params);
        }

        @Override
        protected void onPostExecute(final ApiResult result) {

            // Runs on the main thread, and only if the task was not cancelled.
            showResult(result);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel. It clears the guard and closes the
            // dialog.
            requestCodeTask = null;

            // 關閉進度對話盒
            showProgress(false, "");
        }


        protected ApiResult performRequest (Void... params) {
            // Reads requestCodeUrl and writes isCht and token on this background thread.
            return requestSecurityCode(serialNumber, phoneNumber);
        }


        protected void showResult (ApiResult result) {

            // The guard is cleared first, so the resend button can start a new task as soon as the
            // dialog closes.
            requestCodeTask = null;

            // 關閉進度對話盒
            showProgress(false, "");

            // 顯示作業結果
            if (result.code == 0) {
                // 只計算成功發送的次數
                requestCount ++;

                // Switches the form to step two: code entry, resend, bind and cancel.
                phoneLayout.setVisibility(View.VISIBLE);
                securityCodeLayout.setVisibility(View.VISIBLE);
                // The extra fields are shown only for the cht type. INVISIBLE keeps their space in
                // the layout.
                if (isCht) {
                    memberPasswordLayout.setVisibility(View.VISIBLE);
                    personalIdLayout.setVisibility(View.VISIBLE);
                }
                else {
                    memberPasswordLayout.setVisibility(View.INVISIBLE);
                    personalIdLayout.setVisibility(View.INVISIBLE);
                }
                requestCodeButton.setVisibility(View.GONE);
                reRequestCodeButton.setVisibility(View.VISIBLE);
                bindButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                // The phone field is recoloured and disabled, so the number bound later is the one
                // the code was sent to. A resend reuses the same text.
                phoneLayout.getEditText().setTextColor(0xFF2196F3);
                phoneLayout.getEditText().setEnabled(false);

                securityCodeLayout.requestFocus();

                // For example, the first success gives requestCount 1 and "已發送驗證碼", and the second
                // gives 2 and "已重新發送驗證碼".
                String msg = requestCount <= 1 ? "已發送驗證碼" : "已重新發送驗證碼";

                // The layout must contain R.id.snackbar_parent for the snackbar to find a parent.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbar_parent), msg, Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                View snackbarView = snackbar.getView();
                // R.id.snackbar_text is the design library's id for the snackbar's message view,
                // used here to centre the text.
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();
            }
            else {
                // For example, code -1 with "要求簡訊認證碼失敗，例外發生" shows two lines. The form is left as
                // it was, so the user can try again.
                String msg = String.format("[錯誤代碼] %d", result.code) + String.format("\n[錯誤說明] %s", result.message);
                new AlertDialog.Builder(MemberBindPhoneActivity.this)
                        .setTitle("設定手機號碼失敗")
                        .setMessage(msg)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            // The button only closes the dialog, and setCancelable(false) makes
                            // pressing it the only way out.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }

    }


    /**
     * 發送認證資料(非同步作業)
     */
    public class BindVerifyTask extends AsyncTask<Void, Void, ApiResult> {

        /**
         * The inputs are captured at construction on the main thread, so edits made during the
         * network call do not change what is sent.
         */
        private final String phoneNumber;
        private final String securityCode;
        private final String memberPassword;
        private final String personalId;
        private final String serialNumber;

        BindVerifyTask(String phoneNumber, String securityCode, String memberPassword, String personalId) {
            this.phoneNumber = phoneNumber;
            this.securityCode = securityCode;
            this.memberPassword = memberPassword;
            this.personalId = personalId;
            // The serial number is read in the constructor on the main thread.
            serialNumber = ((MyApplication) getApplication()).getSN();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 隱藏鍵盤
            hideKeyboard();

            // 顯示進度對話盒
            showProgress(true, "請稍候......");
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            // Runs on the executor thread and returns the chosen endpoint's result.
            return performBind(params);
        }

        @Override
        protected void onPostExecute(final ApiResult result) {

            showResult(result);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, clearing the guard and the dialog.
            bindTask = null;

            // 關閉進度對話盒
            showProgress(false, "");
        }


        protected ApiResult performBind (Void... params) {
            // isCht and token come from the last successful code request. For the other-carrier
            // path, the password and ID are collected but not sent.
            return isCht ? bindChtPhone(serialNumber ,memberPassword, phoneNumber, personalId, securityCode, token) : bindOtherCarrier(serialNumber, phoneNumber, securityCode, token);
        }


        protected void showResult (ApiResult result) {

            // The guard is cleared before the result is shown, so a failed bind can be retried.
            bindTask = null;

            // 關閉進度對話盒
            showProgress(false, "");




            // 顯示作業結果
            if (result.code == 0) {

                // The snackbar is shown just before finish, so it may be visible only briefly.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbar_parent), "設定成功", Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                View snackbarView = snackbar.getView();
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();

                ((MyApplication) getApplication()).setPhone(phoneNumber);

                // Receivers registered in this process for the "broadcast_bind_phone_success"
                // action are told the bind succeeded. The new number is already stored in the
                // application.
                Intent intent = new Intent("broadcast_bind_phone_success");
                LocalBroadcastManager.getInstance(MemberBindPhoneActivity.this).sendBroadcast(intent);


                // Closes the screen only on success; failures keep the form for correction.
                finish();

            }
            else {
                // The failure dialog has the same format as the request step's. The entered code
                // and fields stay in place.
                String msg = String.format("[錯誤代碼] %d", result.code) + String.format("\n[錯誤說明] %s", result.message);
                new AlertDialog.Builder(MemberBindPhoneActivity.this)
                        .setTitle("設定手機號碼失敗")
                        .setMessage(msg)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }

    }


    /**
     * Back鍵被按下去時，決定作業流程。
     */
    @Override
    public void onBackPressed() {
        // Back does nothing while a task holds the progress dialog. Otherwise it closes the
        // screen.
        if (!isLoading) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs entry, then loads endpoints, wires the buttons and sets the step-one layout.
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onCreate(savedInstanceState);
        // The layout must define every view id looked up below, or the casts and listener calls
        // fail.
        setContentView(R.layout.activity_member_bind_phone);

        // 啟用超連結android.R.id.home
        enableHomeButton();

        // 載入設定參數

        // 取得JSON設定檔
        try {
            // The config is an app asset, read once per creation of this screen.
            InputStream inputStream = getAssets().open("cht_service_config.json");

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // new String(buffer) uses the platform default charset, which is UTF-8 on Android.
            String json = new String(buffer);
            JSONObject jsonObject = new JSONObject(json);

            // A missing key throws JSONException, so all three URLs end up null even if earlier
            // keys were read.
            requestCodeUrl = jsonObject.getString("server_url_bind_phone_request_security_code");
            chtBindUrl = jsonObject.getString("server_url_bind_phone_cht");
            otherBindUrl = jsonObject.getString("server_url_bind_phone_other");
        }
        catch (Exception ex) {
            // null makes each network method fail fast with the "客戶端無法讀取設定參數" message instead of
            // connecting.
            requestCodeUrl = null;
            chtBindUrl = null;
            otherBindUrl = null;
        }

        Log.d("ChtMember", String.format("[%s][%s]<server_url_bind_phone_request_security_code> %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), requestCodeUrl));
        Log.d("ChtMember", String.format("[%s][%s]<server_url_bind_phone_cht> %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), chtBindUrl));
        Log.d("ChtMember", String.format("[%s][%s]<server_url_bind_phone_other> %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), otherBindUrl));


        // 建立控制項參考
        phoneLayout = (TextInputLayout) findViewById(R.id.inputPhoneNumber);
        securityCodeLayout = (TextInputLayout) findViewById(R.id.inputSecurityCode);
        memberPasswordLayout = (TextInputLayout) findViewById(R.id.inputMemberPW);
        personalIdLayout = (TextInputLayout) findViewById(R.id.inputPersonalID);

        requestCodeButton = (Button) findViewById(R.id.btnRequestSecurityCode);
        // The first-request and resend buttons share the same start method, so both pass the same
        // guard and validation.
        requestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRequestCodeTask();
            }
        });

        reRequestCodeButton = (Button) findViewById(R.id.btnReRequestSecurityCode);
        reRequestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRequestCodeTask();
            }
        });

        bindButton = (Button) findViewById(R.id.btnBindPhone);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBindTask();
            }
        });



        // Cancel closes the screen directly. During a task, the modal progress dialog covers it.
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Step one shows only the phone field, the request button and cancel. Step two is set up
        // in RequestCodeTask.showResult.
        phoneLayout.setVisibility(View.VISIBLE);
        securityCodeLayout.setVisibility(View.INVISIBLE);
        memberPasswordLayout.setVisibility(View.INVISIBLE);
        personalIdLayout.setVisibility(View.INVISIBLE);
        requestCodeButton.setVisibility(View.VISIBLE);
        reRequestCodeButton.setVisibility(View.GONE);
        bindButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);

    }


    /**
     * 開始執行"要求簡訊認證碼"操作
     */
    private void startRequestCodeTask() {

        // A tap while a request is running is ignored.
        if (requestCodeTask == null) {
            // 重設輸入內容檢核錯誤訊息提示
            phoneLayout.setError(null);
            // Clears the error from a previous attempt before validating again.
            phoneLayout.setErrorEnabled(false);

            // 取得輸入內容
            String phoneNumber = phoneLayout.getEditText().getText().toString();

            // 檢核輸入內容
            boolean cancel = false;
            View focusView = null;
            // Only emptiness is checked here; the server judges the number's format.
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneLayout.setError("手機號碼不可空白");
                focusView = phoneLayout;
                cancel = true;
            }

            // focusView is set whenever cancel is true, so requestFocus never runs on null.
            if (cancel) {
                // There was an error; focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // The task is built on the main thread, where its serial-number initializer runs.
                requestCodeTask = new RequestCodeTask(phoneNumber);

                // The application's executor is used instead of AsyncTask's default, with a single
                // null Void argument that the task ignores.
                requestCodeTask.executeOnExecutor(((MyApplication) getApplication()).getExecutorService(), (Void) null);
            }
        }
    }


    /**
     * 開始執行"發送認證資料"操作
     */
    private void startBindTask() {

        // A tap while a bind is running is ignored.
        if (bindTask == null) {
            // 重設輸入內容檢核錯誤訊息提示
            phoneLayout.setError(null);
            // All four error messages are cleared, so only errors from this attempt remain.
            phoneLayout.setErrorEnabled(false);
            securityCodeLayout.setError(null);
            securityCodeLayout.setErrorEnabled(false);
            memberPasswordLayout.setError(null);
            memberPasswordLayout.setErrorEnabled(false);
            personalIdLayout.setError(null);
            personalIdLayout.setErrorEnabled(false);

            // 取得輸入內容
            String phoneNumber = phoneLayout.getEditText().getText().toString();
            String securityCode = securityCodeLayout.getEditText().getText().toString();
            String memberPassword = memberPasswordLayout.getEditText().getText().toString();
            String personalId = personalIdLayout.getEditText().getText().toString();

            // 檢核輸入內容
            boolean cancel = false;
            View focusView = null;
            // Checks run in order and stop at the first failure. For example, an empty code and an
            // empty password flag only the code. The password and ID are required only for the cht
            // type.
            if (TextUtils.isEmpty(securityCode)) {
                securityCodeLayout.setError("驗證碼不可空白");
                focusView = securityCodeLayout;
                cancel = true;
            }
            else if (isCht &&TextUtils.isEmpty(memberPassword)) {
                memberPasswordLayout.setError("會員密碼不可空白");
                focusView = memberPasswordLayout;
                cancel = true;
            }
            else if (isCht &&TextUtils.isEmpty(personalId)) {
                personalIdLayout.setError("身分證號不可空白");
                focusView = personalIdLayout;
                cancel = true;
            }

            // focusView is non-null whenever cancel is true.
            if (cancel) {
                // There was an error; focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // The phone is not validated again because step two locked the field to the number
                // the code was sent to.
                bindTask = new BindVerifyTask(phoneNumber, securityCode, memberPassword, personalId);

                // Runs on the same application executor as the code request.
                bindTask.executeOnExecutor(((MyApplication) getApplication()).getExecutorService(), (Void) null);
            }
        }
    }



    @Override
    protected void onDestroy() {

        // 關閉進度對話盒
        if (progressDialog != null) {
            // The dialog is dismissed before the window goes away.
            progressDialog.dismiss();
            progressDialog = null;
        }

        // 取消背景執行
        if (requestCodeTask != null) {
            // cancel(true) asks for the worker thread to be interrupted and prevents
            // onPostExecute, so no view updates reach the destroyed screen. onCancelled then finds
            // the dialog already gone.
            requestCodeTask.cancel(true);
            requestCodeTask = null;
        }

        // 取消背景執行
        if (bindTask != null) {
            // The bind task is cancelled the same way, so a late result neither finishes nor
            // broadcasts.
            bindTask.cancel(true);
            bindTask = null;
        }

        // Called last, after this screen's dialog and tasks are released.
        super.onDestroy();
    }


}
