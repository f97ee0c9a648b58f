/*
 * Runs a two-step form. It first asks a server to text a verification code to a phone number, then
 * sends that number, the received code and a personal ID to a second endpoint. onCreate reads both
 * endpoint URLs from a JSON asset, and the buttons wired in onCreateView start an AsyncTask on the
 * application's executor. Each task's background half makes a blocking HTTP GET and turns the JSON
 * reply into a ServerResult; its UI half updates the views or shows an error dialog. The
 * requestTask and bindTask fields act as in-flight guards and are cleared in onPostExecute,
 * onCancelled or onDestroy. A modal progress dialog covers each request, and a successful bind is
 * reported to the host activity, which must implement OnBindPersonalIdListener.
 */
package com.galvonex.chttl.chtmember.bind;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BindPidFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so the bind task null-checks it
     * before calling back.
     */
    private OnBindPersonalIdListener listener;
    private TextInputLayout phoneInput;
    private TextInputLayout securityCodeInput;
    private TextInputLayout personalIdInput;
    private Button requestCodeButton;
    private Button reRequestCodeButton;
    private Button bindButton;
    private Button cancelButton;

    /**
     * Non-null only while a code request is pending; requestSecurityCode ignores clicks while it
     * is set, so two requests cannot run at once.
     */
    private RequestSecurityCodeTask requestTask = null;
    /**
     * Non-null only while a bind request is pending; it guards bindPersonalId the same way.
     */
    private BindPersonalIdTask bindTask = null;
    /**
     * Kept from onCreateView so the tasks' UI callbacks can find the snackbar anchor view.
     */
    private View rootView = null;
    /**
     * At most one dialog is held here; showProgress dismisses the old one before showing a new
     * one, and onDestroy dismisses whatever is left.
     */
    private ProgressDialog progressDialog = null;

    /**
     * These URLs are set in onCreate(Bundle). They are null if the config could not be read, and an empty
     * string before it is read.
     */
    private String serverUrlRequestCode = "";
    private String serverUrlBind = "";
    /**
     * True between showProgress(true) and showProgress(false), and reported through isLoading.
     */
    private boolean loading = false;
    /**
     * Used only to choose between first-send and resend wording in the success snackbar.
     */
    private int requestCount = 0;

    /**
     * Callback to the host activity, invoked once per successful bind with the personal ID as the
     * user typed it.
     */
    public interface OnBindPersonalIdListener
    {
        void onPersonalIdBound(String personalId);
    }

    /**
     * Hides the soft keyboard from whichever view has focus; if nothing has focus, nothing
     * happens. Both tasks call it from onPreExecute.
     */
    private void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Validates the phone field and starts a RequestSecurityCodeTask; a click while a task is
     * pending does nothing.
     */
    private void requestSecurityCode()
    {
        if (requestTask == null)
        {
            // Reset errors.
            phoneInput.setError(null);
            phoneInput.setErrorEnabled(false);

            // Store values at the time of the request.
            String phoneNumber = phoneInput.getEditText().getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid phone number.
            if (TextUtils.isEmpty(phoneNumber))
            {
                // Only emptiness is checked, so any non-empty text is sent and is URL-encoded
                // later when the request URL is built.
                phoneInput.setError("手機號碼不可空白");
                focusView = phoneInput;
                cancel = true;
            }

            if (cancel)
            {
                // There was an error; don't send the request and focus the
                // form field with an error.
                focusView.requestFocus();
            }
            else
            {
                // Show a progress spinner, and kick off a background task to
                // request security code.
                requestTask = new RequestSecurityCodeTask(phoneNumber);
                // onPreExecute runs first on this thread and shows the progress dialog, then
                // doInBackground runs on the executor the application supplies.
                requestTask.executeOnExecutor(((MyApplication)getActivity().getApplication()).getExecutorService(), (Void) null);
            }
        }
    }

    /**
     * Validates the code and ID fields and starts a BindPersonalIdTask; the phone number is read
     * but not checked, because after a successful code request the field is disabled.
     */
    private void bindPersonalId()
    {
        if (bindTask == null)
        {
            // Reset errors.
            phoneInput.setError(null);
            phoneInput.setErrorEnabled(false);
            securityCodeInput.setError(null);
            securityCodeInput.setErrorEnabled(false);
            personalIdInput.setError(null);
            personalIdInput.setErrorEnabled(false);

            // Store values at the time of the request.
            String phoneNumber = phoneInput.getEditText().getText().toString();
            String securityCode = securityCodeInput.getEditText().getText().toString();
            String personalId = personalIdInput.getEditText().getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid security code.
            if (TextUtils.isEmpty(securityCode))
            {
                securityCodeInput.setError("驗證碼不可空白");
                focusView = securityCodeInput;
                cancel = true;
            }
            // Check for a valid personal id.
            else if (TextUtils.isEmpty(personalId))
            {
                personalIdInput.setError("身分證號不可空白");
                focusView = personalIdInput;
                cancel = true;
            }

            if (cancel)
            {
                // There was an error; don't send the request and focus the first
                // form field with an error.
                focusView.requestFocus();
            }
            else
            {
                // Show a progress spinner, and kick off a background task to
                // set personal id.
                bindTask = new BindPersonalIdTask(phoneNumber, securityCode, personalId);
                // Same executor as the code request; the progress dialog again blocks the form
                // until the task ends.
                bindTask.executeOnExecutor(((MyApplication)getActivity().getApplication()).getExecutorService(), (Void) null);
            }
        }
    }

    /**
     * A code of -1 means no usable server reply (config, HTTP or parse failure), and 0 is treated
     * as success by the tasks. Any other value is passed through from the server's "result" field,
     * with message holding the text shown to the user.
     */
    private class ServerResult
    {
        int code = -1;
        String message = "";
    }

    /**
     * Runs on a background thread and never throws. Every failure is folded into the returned
     * ServerResult, whose message starts with a fixed prefix and gains a suffix naming the
     * failure.
     */
    private ServerResult requestSecurityCodeFromServer(String serverUrl, String phoneNumber)
    {
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        ServerResult result = new ServerResult();
        result.code = -1;
        result.message = "要求簡訊認證碼失敗";
        // Connect and read limits are each 50 000 ms, that is 50 seconds, and the non-cancelable
        // progress dialog stays up until the call finishes.
        final int readTimeoutMilliseconds = 50000; // milliseconds
        final int connectTimeoutMilliseconds = 50000; // milliseconds
        HttpURLConnection urlConnection = null;
        InputStream urlStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try
        {
            // serverUrlRequestCode is null when the asset config failed to load in onCreate(Bundle), and
            // then no connection is attempted.
            if (serverUrlRequestCode != null && !serverUrlRequestCode.equalsIgnoreCase(""))
            {
                // 1. build the request URL
                String urlString = serverUrlRequestCode + "?sn=" + serverUrl + "&mobile=" + URLEncoder.encode(phoneNumber, "UTF-8");
                Log.d("ChtMember", String.format("[%s][%s]<url>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), urlString));

                // 2. create a URL connection from the URL object for this URL
                urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setReadTimeout(readTimeoutMilliseconds);
                urlConnection.setConnectTimeout(connectTimeoutMilliseconds);

                // 3. return the HTTP(MIME) status code
                final int statusCode = urlConnection.getResponseCode();
                // Any status other than 200 leaves code at -1 and appends the status, for example
                // 503, to the message.
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    StringBuffer jsonString = new StringBuffer();
                    urlStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(urlStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    // Lines are joined without their newlines; this does not change the JSON,
                    // since line breaks outside strings are only whitespace.
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        jsonString.append(line);
                    }
                    // Each reader is closed and nulled on the success path, so the finally block
                    // skips it.
                    bufferedReader.close();
                    bufferedReader = null;
                    inputStreamReader.close();
                    inputStreamReader = null;
                    urlStream.close();
                    urlStream = null;

                    String str = jsonString.toString();

                    // A body that is not a JSON object, or that lacks "result" or "repmsg", throws
                    // here before code is assigned, so the catch below returns code -1.
                    JSONObject json = new JSONObject(str);
                    int rep = json.getInt("result");
                    String repmsg = json.getString("repmsg");

                    // For example, a reply of result 3 with repmsg "X" yields code 3 and message
                    // equal to the fixed prefix, a full-width comma, then "X"; with result 0 the
                    // message is just repmsg.
                    result.code = rep;
                    if(result.code == 0)
                        result.message = repmsg;
                    else
                        result.message = result.message + "，" + repmsg;

                    if(rep != 0)
                    {
                        Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s",
                                getClass().getSimpleName(),
                                Thread.currentThread().getStackTrace()[2].getMethodName(),
                                rep, repmsg));
                        // Returning here still runs the finally block, and the result is the same
                        // object the final return would give.
                        return result;
                    }
                }
                else
                {
                    Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), statusCode));
                    result.message = result.message + String.format("，與伺服端連線錯誤 %d", statusCode);
                }
            }
            else
            {
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message = result.message + "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e)
        {
            // Covers encoding, URL, I/O and JSON errors alike; the code keeps whatever value was
            // set before the throw.
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            result.message = result.message + "，例外發生";
        }
        finally
        {
            // Each close sits in its own try so that a failure on one resource does not stop the
            // rest from being released.
            try
            {
                if(bufferedReader != null)
                    bufferedReader.close();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
            try
            {
                if(inputStreamReader != null)
                    inputStreamReader.close();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
            try
            {
                if(urlStream != null)
                    urlStream.close();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
            try
            {
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Runs one code request. The UI callbacks reset the in-flight guard, hide the progress dialog
     * and either switch the form to its second step or show an error dialog.
     */
    public class RequestSecurityCodeTask extends AsyncTask<Void, Void, ServerResult>
    {
        private final String serverUrl;
        private final String phoneNumber;

        RequestSecurityCodeTask(String phone)
        {
            // Read on the UI thread at construction, while the fragment is attached, so
            // doInBackground does not touch the activity for it.
            this.serverUrl = ((MyApplication)getActivity().getApplication()).getSN();
            this.phoneNumber = phone;
        }

        @Override
        protected ServerResult doInBackground(Void... params)
        {
            return requestSecurityCodeFromServer(serverUrl, phoneNumber);
        }

        @Override
        protected void onPostExecute(ServerResult result)
        {
            // invoke on the UI thread
            requestTask = null;
            showProgress(false, "");
            // On success the form shows all three inputs and swaps the request button for the
            // resend and bind buttons.
            if (result.code == 0)
            {
                // Counted only when a code was sent, so the resend wording follows an earlier send.
                requestCount += 1;
                phoneInput.setVisibility(View.VISIBLE);
                securityCodeInput.setVisibility(View.VISIBLE);
                personalIdInput.setVisibility(View.VISIBLE);
                requestCodeButton.setVisibility(View.GONE);
                reRequestCodeButton.setVisibility(View.VISIBLE);
                bindButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                phoneInput.getEditText().setTextColor(0xFF2196F3);
                // Disabling the field keeps the number that bindPersonalId later reads equal to
                // the one the code was sent to; the text is also recolored with a fixed opaque
                // ARGB value.
                phoneInput.getEditText().setEnabled(false);

                securityCodeInput.requestFocus();

                // For example, the first successful send makes requestCount 1 and shows first-send
                // wording; the second makes it 2 and shows resend wording.
                Snackbar snackbar = Snackbar.make(rootView.findViewById(R.id.snackbar_parent), (requestCount <= 1) ? "已發送驗證碼" : "已重新發送驗證碼", Snackbar.LENGTH_LONG).setAction("Action", null);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();
            }
            else
            {
                // The dialog shows the numeric code on one line and the assembled message on the
                // next, for example -1 after an HTTP or parse failure.
                String message = String.format("[錯誤代碼] %d", result.code);
                message += String.format("\n[錯誤說明] %s", result.message);
                // Not cancelable, so the user must press the single button; its handler is empty
                // and only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("設定身分證號失敗")
                        .setMessage(message)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        }

        @Override
        protected void onCancelled()
        {
            // invoke on the UI thread
            requestTask = null;
            showProgress(false, "");
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            hideKeyboard();
            showProgress(true, "請稍候......");
        }
    }

    /**
     * Same flow, timeouts, parsing and failure messages as requestSecurityCodeFromServer, with the
     * verification code and personal ID added as query parameters.
     */
    private ServerResult bindPersonalIdOnServer(String serverUrl, String phoneNumber, String securityCode, String personalId)
    {
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        ServerResult result = new ServerResult();
        result.code = -1;
        result.message = "設定身分證號失敗";
        final int readTimeoutMilliseconds = 50000; // milliseconds
        final int connectTimeoutMilliseconds = 50000; // milliseconds
        HttpURLConnection urlConnection = null;
        InputStream urlStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try
        {
            if (serverUrlBind != null && !serverUrlBind.equalsIgnoreCase(""))
            {
                // 1. build the request URL
                String urlString = serverUrlBind + "?sn=" + serverUrl + "&mobile=" + URLEncoder.encode(phoneNumber, "UTF-8") + "&vcode=" + URLEncoder.encode(securityCode, "UTF-8") + "&pid=" + URLEncoder.encode(personalId, "UTF-8");
                // The verification code and personal ID are kept out of the log.
                String loggedUrl = serverUrlBind + "?sn=" + serverUrl + "&mobile=" + URLEncoder.encode(phoneNumber, "UTF-8") + "&vcode=***&pid=***";
                Log.d("ChtMember", String.format("[%s][%s]<url>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), loggedUrl));

                // 2. create a URL connection from the URL object for this URL
                urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setReadTimeout(readTimeoutMilliseconds);
                urlConnection.setConnectTimeout(connectTimeoutMilliseconds);

                // 3. return the HTTP(MIME) status code
                final int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    StringBuffer jsonString = new StringBuffer();
                    urlStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(urlStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        jsonString.append(line);
                    }
                    bufferedReader.close();
                    bufferedReader = null;
                    inputStreamReader.close();
                    inputStreamReader = null;
                    urlStream.close();
                    urlStream = null;

                    String str = jsonString.toString();

                    // Missing keys or a non-object body throw before code is set, leaving -1 for
                    // the error dialog.
                    JSONObject json = new JSONObject(str);
                    int rep = json.getInt("result");
                    String repmsg = json.getString("repmsg");

                    result.code = rep;
                    if(result.code == 0)
                        result.message = repmsg;
                    else
                        result.message = result.message + "，" + repmsg;

                    if(rep != 0)
                    {
                        Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s",
                                getClass().getSimpleName(),
                                Thread.currentThread().getStackTrace()[2].getMethodName(),
                                rep, repmsg));
                        return result;
                    }
                }
                else
                {
                    Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), statusCode));
                    result.message = result.message + String.format("，與伺服端連線錯誤 %d", statusCode);
                }
            }
            else
            {
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message = result.message + "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e)
        {
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            result.message = result.message + "，例外發生";
        }
        finally
        {
            try
            {
                if(bufferedReader != null)
                    bufferedReader.close();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
            try
            {
                if(inputStreamReader != null)
                    inputStreamReader.close();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
            try
            {
                if(urlStream != null)
                    urlStream.close();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
            try
            {
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            catch (Exception e)
            {
                Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            }
        }
        return result;
    }

    /**
     * No arguments are attached; the endpoint URLs come from the asset read in onCreate.
     */
    public static BindPidFragment newInstance()
    {
        return new BindPidFragment();
    }

    /**
     * Records the state in loading, then either replaces any existing dialog with a fresh one
     * showing msg or dismisses the current one; calling hide with no dialog is harmless.
     */
    private void showProgress(boolean show, String msg)
    {
        loading = show;
        if (show)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Indeterminate and not cancelable, so the back key cannot close it while a request
            // runs.
            progressDialog = ProgressDialog.show(getActivity(), null, msg, true, false);
        }
        else
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Lets the host ask whether a request's progress dialog is currently showing.
     */
    public boolean isLoading()
    {
        return loading;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_member_bind_emome_pid, container, false);

        phoneInput = (TextInputLayout) rootView.findViewById(R.id.inputPhoneNumber);
        securityCodeInput = (TextInputLayout) rootView.findViewById(R.id.inputSecurityCode);
        personalIdInput = (TextInputLayout) rootView.findViewById(R.id.inputPersonalID);
        requestCodeButton = (Button) rootView.findViewById(R.id.btnRequestSecurityCode);
        requestCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestSecurityCode();
            }
        });
        reRequestCodeButton = (Button) rootView.findViewById(R.id.btnReRequestSecurityCode);
        reRequestCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestSecurityCode();
            }
        });
        bindButton = (Button) rootView.findViewById(R.id.btnBindEmomePersonalID);
        bindButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                bindPersonalId();
            }
        });
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hands cancel to the activity's own back handling instead of closing the fragment
                // directly.
                getActivity().onBackPressed();
            }
        });
        phoneInput.setVisibility(View.VISIBLE);
        // INVISIBLE keeps these inputs' space in the layout, while the hidden buttons use GONE and
        // take none.
        securityCodeInput.setVisibility(View.INVISIBLE);
        personalIdInput.setVisibility(View.INVISIBLE);
        requestCodeButton.setVisibility(View.VISIBLE);
        reRequestCodeButton.setVisibility(View.GONE);
        bindButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnBindPersonalIdListener)
        {
            listener = (OnBindPersonalIdListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnBindPersonalIDListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            InputStream is = getActivity().getAssets().open("cht_service_config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String s = new String(buffer);
            JSONObject json = new JSONObject(s);
            serverUrlRequestCode = json.getString("server_url_bind_pid_request_security_code");
            serverUrlBind = json.getString("server_url_bind_pid_emome");
        }
        catch (Exception e)
        {
            // Any failure, such as a missing asset, bad JSON or one missing key, nulls both URLs,
            // so each server call then returns the config-error message without connecting.
            serverUrlRequestCode = null;
            serverUrlBind = null;
        }

        Log.d("ChtMember", String.format("[%s][%s]<server_url_bind_pid_request_security_code> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlRequestCode));
        Log.d("ChtMember", String.format("[%s][%s]<server_url_bind_pid_emome> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlBind));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (requestTask != null)
        {
            requestTask.cancel(true);
            requestTask = null;
        }
        if (bindTask != null)
        {
            bindTask.cancel(true);
            bindTask = null;
        }
        super.onDestroy();
    }

    /**
     * Runs one bind request; on success it shows a snackbar and passes the personal ID to the
     * host, and on failure it shows the same error dialog layout as the code request.
     */
    public class BindPersonalIdTask extends AsyncTask<Void, Void, ServerResult>
    {
        private final String serverUrl;
        private final String phoneNumber;
        private final String securityCode;
        private final String personalId;

        BindPersonalIdTask(String phone, String code, String pid)
        {
            // Captured on the UI thread at construction, like the code task, so the background
            // half needs only its own fields.
            this.serverUrl = ((MyApplication)getActivity().getApplication()).getSN();
            this.phoneNumber = phone;
            this.securityCode = code;
            this.personalId = pid;
        }

        @Override
        protected ServerResult doInBackground(Void... params)
        {
            return bindPersonalIdOnServer(serverUrl, phoneNumber, securityCode, personalId);
        }

        @Override
        protected void onPostExecute(ServerResult result)
        {
            // invoke on the UI thread
            bindTask = null;
            showProgress(false, "");

            // On success the form is left as is; any further step is up to the listener.
            if (result.code == 0)
            {
                Snackbar snackbar = Snackbar.make(rootView.findViewById(R.id.snackbar_parent), "設定成功", Snackbar.LENGTH_LONG).setAction("Action", null);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();
                if (listener != null)
                    listener.onPersonalIdBound(personalId);
            }
            else
            {
                String message = String.format("[錯誤代碼] %d", result.code);
                message += String.format("\n[錯誤說明] %s", result.message);
                new AlertDialog.Builder(getActivity())
                        .setTitle("設定身分證號失敗")
                        .setMessage(message)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
        }

        @Override
        protected void onCancelled()
        {
            // invoke on the UI thread
            bindTask = null;
            showProgress(false, "");
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            hideKeyboard();
            showProgress(true, "請稍候......");
        }
    }
}
