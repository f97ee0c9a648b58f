/*
 * Runs a two-step phone registration screen. First a background task asks a server for a
 * verification code for the entered phone number, using a URL read from a bundled JSON asset. On
 * success the form reveals the code and ID fields. A second task then sends the code, the ID, the
 * server-issued token and the device IP. On success it closes this screen and opens
 * MemberLoginActivity with an auto-login token. Each task field doubles as an in-flight guard, and
 * showProgress with isLoading keeps the user from leaving or starting another call while a request
 * runs.
 */
package com.galvonex.chttl.chtmember;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MemberRegisterActivity extends AppCompatActivity {
    private TextInputLayout phoneNumberLayout;
    private TextInputLayout securityCodeLayout;
    private TextInputLayout personalIdLayout;
    private Button requestCodeButton;
    private Button reRequestCodeButton;
    private Button registerButton;
    private Button cancelButton;
    /**
     * Non-null only while a code request is running; submitPhoneNumber returns early while it is
     * set, so repeated taps start no second request.
     */
    private SecurityCodeTask securityCodeTask = null;
    /**
     * Same guard for the registration request, checked by submitRegistration and cleared by
     * RegisterTask in onPostExecute or onCancelled.
     */
    private RegisterTask registerTask = null;
    /**
     * At most one dialog exists: showProgress dismisses any current one before creating a new one.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Both URLs are filled in onCreate and set to null if the config cannot be read; each request
     * method checks for null or empty before building its URL.
     */
    private String requestCodeUrl = "";
    private String registerUrl = "";
    private boolean isCht = false;
    /**
     * Set from the "token" field of a successful code response and copied into the RegisterTask
     * when registration is submitted.
     */
    private String securityToken = "";
    private String memberSn = "";
    /**
     * Set by a successful registration response and passed to the login activity as
     * "auto_login_token".
     */
    private String autoLoginToken = "";
    private TextView agreePolicyText;
    /**
     * Mirrors whether the progress dialog is up; onBackPressed ignores the back key while this is
     * true.
     */
    private boolean isLoading = false;
    /**
     * Counts successful code requests only. The first success shows the "sent" text and any later
     * one shows the "resent" text.
     */
    private int requestCount = 0;

    /**
     * resultCode stays -1 unless the server's "result" is parsed, so every early return reports
     * failure. message starts as a fixed failure prefix; reasons are appended after a full-width
     * comma, and on success it is replaced by the server text.
     */
    private class ApiResult {
        int resultCode = -1;
        String message = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the class name and a method name taken from the current thread's stack trace; the
        // same pattern is used for logging throughout.
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_register);
        setHomeButtonEnabled();

        // 讀取 cht_service_config 設定檔
        try {
            String jsonStr;

            // Reads the whole asset into one buffer, sized by available() and filled by a single
            // read, then parses it as JSON.
            InputStream stream = this.getAssets().open("cht_service_config.json");
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            jsonStr = new String(buffer);
            JSONObject rootObject = new JSONObject(jsonStr);
            // Both keys are required; a missing key makes getString throw, which lands in the
            // catch below.
            requestCodeUrl = rootObject.getString("server_url_register_request_security_code");
            registerUrl = rootObject.getString("server_url_register");
        }
        catch (Exception exception) {
            // Any failure here (missing asset, bad JSON, missing key) nulls both URLs. Both
            // requests then return the config-error message instead of opening a connection.
            requestCodeUrl = null;
            registerUrl = null;
        }
        Log.d("ChtMember", String.format("[%s][%s]<server_url_register_request_security_code> %s",
                this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[2].getMethodName(),
                requestCodeUrl));
        Log.d("ChtMember", String.format("[%s][%s]<server_url_register> %s",
                this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[2].getMethodName(),
                registerUrl));

        // 初始化控制項
        phoneNumberLayout = (TextInputLayout)findViewById(R.id.inputPhoneNumber);
        securityCodeLayout = (TextInputLayout)findViewById(R.id.inputSecurityCode);
        personalIdLayout = (TextInputLayout)findViewById(R.id.inputPersonalID);
        requestCodeButton = (Button)findViewById(R.id.btnRequestSecurityCode);
        // The initial button and the re-request button both go through submitPhoneNumber, so they
        // share the same guard and validation.
        requestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhoneNumber();
            }
        });
        reRequestCodeButton = (Button)findViewById(R.id.btnReRequestSecurityCode);
        reRequestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhoneNumber();
            }
        });
        registerButton = (Button)findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });
        cancelButton = (Button)findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Initial state is step one. INVISIBLE keeps layout space for the code and ID fields,
        // while GONE removes the hidden buttons from the layout.
        phoneNumberLayout.setVisibility(View.VISIBLE);
        securityCodeLayout.setVisibility(View.INVISIBLE);
        personalIdLayout.setVisibility(View.INVISIBLE);
        requestCodeButton.setVisibility(View.VISIBLE);
        reRequestCodeButton.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        agreePolicyText = (TextView)findViewById(R.id.agreePolicyID);
        // Html.fromHtml turns markup in the string resource into styled text, and
        // LinkMovementMethod makes any links in it clickable.
        agreePolicyText.setText(Html.fromHtml(getString(R.string.text_agreepolicy)));
        agreePolicyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (securityCodeTask != null) {
            // cancel(true) tries to interrupt the worker. Under the AsyncTask contract,
            // onCancelled then runs instead of onPostExecute, so the result handlers do not touch
            // views of a destroyed activity.
            securityCodeTask.cancel(true);
            securityCodeTask = null;
        }
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on a worker thread inside doInBackground. It sends one GET request with the phone
     * number as the "mobile" query parameter and turns every outcome into an ApiResult; it does
     * not throw. On success it also stores isCht and securityToken as a side effect.
     */
    private ApiResult requestSecurityCode(String phoneNumber) {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[2].getMethodName()));
        ApiResult result = new ApiResult();
        result.resultCode = -1;
        result.message = "要求簡訊認證碼失敗";
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        String responseContent;

        try {
            // Without a usable URL, it returns at once with resultCode -1 and the config-error
            // text appended.
            if (requestCodeUrl == null || requestCodeUrl.equalsIgnoreCase("")) {
                // 讀取設定檔異常(伺服器位置)
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message += "，客戶端無法讀取設定參數(伺服器位置)";
                return result;
            }
            // URLEncoder escapes the number. For example, "12 34" becomes "mobile=12+34", because
            // a space is encoded as a plus sign.
            String urlStr = requestCodeUrl
                    + "?mobile=" + URLEncoder.encode(phoneNumber, "UTF-8");
            Log.d("ChtMember", String.format("[%s][%s]<url>%s ",
                    this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    urlStr));

            URL url = new URL(urlStr);
            connection = (HttpURLConnection)url.openConnection();
            // Both timeouts are 50000 ms, so a stalled server can hold the progress dialog for
            // about 50 seconds in each phase.
            connection.setReadTimeout(50000 /* milliseconds */);
            connection.setConnectTimeout(50000 /* milliseconds */);

            // 取得伺服端回傳的結果
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 is read. For any other status, resultCode stays -1 and the status
            // number is appended to the message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer buffer = new StringBuffer();
                inputStream = connection.getInputStream();
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                // readLine drops line breaks and the lines are joined, which leaves JSON content
                // unchanged in meaning.
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                // Each stream is closed and its variable nulled, so the finally block does not
                // close it a second time.
                bufferedReader.close();
                bufferedReader = null;
                inputStreamReader.close();
                inputStreamReader = null;
                inputStream.close();
                inputStream = null;
                responseContent = buffer.toString();
                Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : %s",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        responseContent));
            }
            else {
                Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        responseCode));
                result.message += String.format("，與伺服端連線錯誤 %d", responseCode);
                return result;
            }

            // 取得註冊請求的回傳結果
            JSONObject jsonObject = new JSONObject(responseContent);
            // "result" and "repmsg" are both read before resultCode is assigned. If either is
            // missing, the JSON exception leaves resultCode at -1.
            int resultCode = jsonObject.getInt("result");
            String resultMessage = jsonObject.getString("repmsg");
            result.resultCode = resultCode;
            // For example, result 0 with repmsg "OK" gives message "OK". Result 3 with repmsg "X"
            // keeps resultCode 3 and gives the prefix plus "，X".
            if (resultCode == 0) {
                result.message = resultMessage;
            }
            else {
                result.message += "，" + resultMessage;
            }
            if (resultCode != 0) {
                Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        resultCode,
                        resultMessage));
                return result;
            }

            // 註冊請求成功時
            String isChtString = jsonObject.getString("isCHT");
            // Any case of "1" counts as true; any other value, including "0", gives false.
            isCht = isChtString.equalsIgnoreCase("1");
            // This token is what RegisterTask later sends as the "token" parameter.
            securityToken = jsonObject.getString("token");
            Log.d("ChtMember", String.format("[%s][%s]<isCHT>%b",
                    this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    isCht));
        }
        catch (Exception exception) {
            // Malformed URLs, I/O failures and JSON errors all end here. The marker is appended to
            // the message, and resultCode keeps whatever value it had reached.
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s",
                    this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    exception.getMessage()));
            exception.printStackTrace();
            result.message += "，例外發生";
        }
        finally
        {
            // Each release step has its own try, so a failure closing one stream still lets the
            // others close and the connection disconnect.
            if (bufferedReader != null) {try {bufferedReader.close();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
            if (inputStreamReader != null) {try {inputStreamReader.close();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
            if (inputStream != null) {try {inputStream.close();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
            if (connection != null) {try {connection.disconnect();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
        }
        return result;
    }

    /**
     * Same request, response and cleanup flow as requestSecurityCode, with four query parameters.
     * On success it stores memberSn and autoLoginToken for RegisterTask.onPostExecute to read.
     */
    private ApiResult registerMember(String verificationCode,
                                     String personalId,
                                     String token,
                                     String ip) {
        Log.i("ChtMember", String.format("[%s][%s]",
                this.getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[2].getMethodName()));
        ApiResult result = new ApiResult();
        result.resultCode = -1;
        result.message = "手機註冊失敗";
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        String responseContent;

        try {
            if (registerUrl == null || registerUrl.equalsIgnoreCase("")) {
                // 讀取設定檔異常(伺服器位置)
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message += "，客戶端無法讀取設定參數(伺服器位置)";
                return result;
            }
            // Each value is URL-encoded. A null argument makes URLEncoder.encode throw, and that
            // is reported through the catch as the exception marker with resultCode -1.
            String urlStr = registerUrl
                    + "?vcode=" + URLEncoder.encode(verificationCode, "UTF-8")
                    + "&pid=" + URLEncoder.encode(personalId, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + "&ip=" + URLEncoder.encode(ip, "UTF-8");
            // Only the base URL is logged, so the ID and token in the query string do not appear
            // in this log line.
            Log.d("ChtMember", String.format("[%s][%s]<url>%s ",
                    this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    registerUrl));

            URL url = new URL(urlStr);
            connection = (HttpURLConnection)url.openConnection();
            connection.setReadTimeout(50000 /* milliseconds */);
            connection.setConnectTimeout(50000 /* milliseconds */);

            // 取得伺服端回傳的結果
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer buffer = new StringBuffer();
                inputStream = connection.getInputStream();
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                bufferedReader.close();
                bufferedReader = null;
                inputStreamReader.close();
                inputStreamReader = null;
                inputStream.close();
                inputStream = null;
                responseContent = buffer.toString();
                Log.d("ChtMember", String.format("[%s][%s]伺服端回傳結果 : %s",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        responseContent));
            }
            else {
                // As in the code request, any status other than 200 gives resultCode -1 and the
                // status appended to the message.
                Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        responseCode));
                result.message += String.format("，與伺服端連線錯誤 %d", responseCode);
                return result;
            }

            // 取得註冊請求的回傳結果
            JSONObject jsonObject = new JSONObject(responseContent);
            // A missing "result" or "repmsg" throws before resultCode is assigned, so the caller
            // sees -1.
            int resultCode = jsonObject.getInt("result");
            String resultMessage = jsonObject.getString("repmsg");
            result.resultCode = resultCode;
            if (resultCode == 0) {
                result.message = resultMessage;
            }
            else {
                result.message += "，" + resultMessage;
            }
            if (resultCode != 0) {
                Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName(),
                        resultCode,
                        resultMessage));
                return result;
            }

            // 註冊請求成功時
            memberSn = jsonObject.getString("sn");
            autoLoginToken = jsonObject.getString("token");
            Log.d("ChtMember", String.format("[%s][%s]<sn>%s",
                    this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    memberSn));
        }
        catch (Exception exception) {
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s",
                    this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName(),
                    exception.getMessage()));
            exception.printStackTrace();
            result.message += "，例外發生";
        }
        finally
        {
            if (bufferedReader != null) {try {bufferedReader.close();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
            if (inputStreamReader != null) {try {inputStreamReader.close();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
            if (inputStream != null) {try {inputStream.close();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
            if (connection != null) {try {connection.disconnect();}catch (Exception e){Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));} }
        }
        return result;
    }

    /**
     * Must be called on the UI thread; the tasks call it from onPreExecute, onPostExecute and
     * onCancelled. isLoading is updated first so back-key handling matches the dialog state.
     */
    private void showProgress(final boolean show, final String message) {
        isLoading = show;
        if (show) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The dialog is indeterminate and not cancelable, so the user cannot dismiss it with
            // the back key; only showProgress(false, ...) removes it.
            progressDialog = ProgressDialog.show(
                    this, null, message, true, false);
        }
        else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHomeButtonEnabled() {
        // Turns on the up arrow in the action bar; onOptionsItemSelected handles taps on it by
        // finishing the activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void hideKeyboard() {
        // If no view has focus there is no window token to use, and the call does nothing.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Step one: it checks only that the phone field is not empty, then starts SecurityCodeTask. A
     * task still in flight makes this a no-op.
     */
    private void submitPhoneNumber() {
        if (securityCodeTask != null)
            return;

        // 重設錯誤訊息
        phoneNumberLayout.setError(null);
        phoneNumberLayout.setErrorEnabled(false);

        String phoneNumber = phoneNumberLayout.getEditText().getText().toString();
        boolean hasError = false;
        View focusView = null;
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumberLayout.setError("手機號碼不可空白");
            focusView = phoneNumberLayout;
            hasError = true;
        }
        if (hasError) {
            focusView.requestFocus();
        }
        else {
            securityCodeTask = new SecurityCodeTask(phoneNumber);
            // The task runs on the executor provided by MyApplication, not on AsyncTask's default
            // executor; the cast assumes the application object is a MyApplication. (Void) null
            // passes one null parameter, which doInBackground does not use.
            securityCodeTask.executeOnExecutor(((MyApplication)getApplication()).getExecutorService() , (Void) null);
        }
    }

    /**
     * Step two: the code field and the ID field must not be empty. Because of the else-if, when
     * both are empty only the code field shows an error.
     */
    private void submitRegistration() {
        if (registerTask != null)
            return;

        // 重設錯誤訊息
        phoneNumberLayout.setError(null);
        phoneNumberLayout.setErrorEnabled(false);
        securityCodeLayout.setError(null);
        securityCodeLayout.setErrorEnabled(false);
        personalIdLayout.setError(null);
        personalIdLayout.setErrorEnabled(false);

        // The phone number is read from the field that was disabled after the code was sent, so it
        // matches the number the code was sent to.
        String phoneNumber = phoneNumberLayout.getEditText().getText().toString();
        String securityCode = securityCodeLayout.getEditText().getText().toString();
        String personalId = personalIdLayout.getEditText().getText().toString();
        boolean hasError = false;
        View focusView = null;
        if (TextUtils.isEmpty(securityCode)) {
            securityCodeLayout.setError("驗證碼不可空白");
            focusView = securityCodeLayout;
            hasError = true;
        }
        else if (TextUtils.isEmpty(personalId)) {
            personalIdLayout.setError("身分證號不可空白");
            focusView = personalIdLayout;
            hasError = true;
        }
        if (hasError) {
            focusView.requestFocus();
        }
        else {
            // securityToken is copied at this moment. A later code request changes the field but
            // not the token inside this task.
            registerTask = new RegisterTask(phoneNumber, securityCode, personalId, securityToken);
            registerTask.executeOnExecutor(((MyApplication)getApplication()).getExecutorService(), (Void) null);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. Back closes the screen only when no request is
        // running, and otherwise it is ignored.
        if (!isLoading) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow only finishes this activity; other items go to the default handler.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread; doInBackground runs requestSecurityCode
     * on the executor thread.
     */
    public class SecurityCodeTask extends AsyncTask<Void, Void, ApiResult> {

        private final String phoneNumber;

        SecurityCodeTask(String phone) {
            phoneNumber = phone;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return requestSecurityCode(phoneNumber);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 1.隱藏鍵盤
            hideKeyboard();

            // 2.啟動載入圖示
            showProgress(true, "請稍候......");
        }

        @Override
        protected void onPostExecute(final ApiResult result) {
            // The field is cleared first so that a new request can start. The count rises only
            // when a code was sent, so the "resent" text follows an earlier successful send.
            securityCodeTask = null;
            showProgress(false, "");

            // A successful send switches the form to step two. The request button is swapped for
            // the re-request button, the code and ID fields appear, and the phone field is
            // disabled and recolored so the number cannot change before registering.
            if (result.resultCode == 0) {
                requestCount++;
                phoneNumberLayout.setVisibility(View.VISIBLE);
                securityCodeLayout.setVisibility(View.VISIBLE);
                personalIdLayout.setVisibility(View.VISIBLE);
                requestCodeButton.setVisibility(View.GONE);
                reRequestCodeButton.setVisibility(View.VISIBLE);
                registerButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                phoneNumberLayout.getEditText().setTextColor(0xFF2196F3);
                phoneNumberLayout.getEditText().setEnabled(false);
                securityCodeLayout.requestFocus();

                // Snackbar
                Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbar_parent), requestCount <= 1 ? "已發送驗證碼" : "已重新發送驗證碼", Snackbar.LENGTH_LONG).setAction("Action", null);
                // The support library's snackbar_text id reaches the message view so its text can
                // be centered.
                TextView tv = (TextView) (snackbar.getView()).findViewById(R.id.snackbar_text);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();
            }
            else {
                // Produces two lines: the code and the message. For example, an HTTP 500 gives -1
                // with the failure prefix followed by "，" and the status text.
                String errorMsg = String.format("[錯誤代碼] %d", result.resultCode) + String.format("\n[錯誤說明] %s", result.message);
                new AlertDialog.Builder(MemberRegisterActivity.this)
                        .setTitle("手機註冊失敗")
                        .setMessage(errorMsg)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setCancelable(false)
                        .create()
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel; it clears the guard and the dialog but
            // changes no form state.
            securityCodeTask = null;
            showProgress(false, "");
        }
    }

    /**
     * Holds the inputs captured at submit time, so edits made while the request runs do not change
     * what is sent.
     */
    public class RegisterTask extends AsyncTask<Void, Void, ApiResult> {

        private final String phoneNumber;
        private final String securityCode;
        private final String personalId;
        private final String registerToken;

        RegisterTask(String phone, String code, String id, String token) {
            phoneNumber = phone;
            securityCode = code;
            personalId =  id;
            registerToken = token;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            // The IP is looked up on the worker thread and sent as the "ip" parameter.
            String ip = ((MyApplication)getApplication()).getLocalIpAddress(true);
            return registerMember(securityCode, personalId, registerToken, ip);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 1.隱藏鍵盤
            hideKeyboard();

            // 2.啟動載入圖示
            showProgress(true, "請稍候......");
        }

        @Override
        protected void onPostExecute(final ApiResult result) {
            registerTask = null;
            showProgress(false, "");

            // On success it shows the snackbar, finishes this activity, and starts
            // MemberLoginActivity. finish only marks the activity to close, so startActivity
            // afterwards still runs from it.
            if (result.resultCode == 0) {
                // Snackbar
                Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbar_parent), "註冊成功", Snackbar.LENGTH_LONG).setAction("Action", null);
                TextView tv = (TextView) (snackbar.getView()).findViewById(R.id.snackbar_text);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();

                // 註冊成功，關閉註冊畫面
                finish();

                // 註冊成功，執行自動登入
                Log.d("ChtMember", String.format("[%s][%s]註冊成功，執行自動登入",
                        this.getClass().getSimpleName(),
                        Thread.currentThread().getStackTrace()[2].getMethodName()));

                // 啟動登入畫面
                Intent intent = new Intent();
                intent.setClass(MemberRegisterActivity.this, MemberLoginActivity.class);
                Bundle bundle = new Bundle();
                // The bundle carries the login type, a flag telling the login screen not to close
                // after a failure, the auto-login token from the registration response, and the
                // phone number as the member id.
                bundle.putInt("login_type", 2);
                bundle.putBoolean("close_after_fail", false);
                bundle.putString("auto_login_token", autoLoginToken);
                bundle.putString("login_member_id", phoneNumber);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else {
                // Failure leaves the form as it was, so the user can correct the code or ID and
                // submit again.
                String errorMsg = String.format("[錯誤代碼] %d", result.resultCode) + String.format("\n[錯誤說明] %s", result.message);
                new AlertDialog.Builder(MemberRegisterActivity.this)
                        .setTitle("手機註冊失敗")
                        .setMessage(errorMsg)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setCancelable(false)
                        .create()
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            // As in SecurityCodeTask, only the guard and the dialog are reset, so a later tap can
            // start a new registration.
            registerTask = null;
            showProgress(false, "");
        }
    }


}
