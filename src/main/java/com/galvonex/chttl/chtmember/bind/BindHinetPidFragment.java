/*
 * Collects three values in a form, checks that none is empty, and then sends them in a background
 * POST to a server whose address comes from a bundled JSON asset. submitBind starts a BindPidTask
 * on the application's executor, and bindPersonalId does the network call and turns every outcome
 * into a BindResult. onPostExecute then shows a snackbar and notifies the host activity on server
 * result 0, or an alert dialog otherwise. While a request is running, bindTask is non-null and
 * blocks resubmission, and binding plus progressDialog track the visible progress dialog.
 * onDestroy dismisses the dialog and cancels the task.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BindHinetPidFragment.OnBindPersonalIdListener} interface
 * to handle interaction events.
 * Use the {@link BindHinetPidFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BindHinetPidFragment extends Fragment {

    /**
     * Outcome of one bind attempt. resultCode stays -1 for every local failure and only takes the
     * server's "result" value once a JSON reply is parsed.
     */
    private class BindResult {
        int resultCode;
        String message;

        BindResult() {
            resultCode = -1;
            message = "";
        }
    }

    /**
     * Runs bindPersonalId off the UI thread, while onPreExecute, onPostExecute and onCancelled
     * update the UI and bindTask on the main thread.
     */
    public class BindPidTask extends AsyncTask<Void, Void, BindResult> {
        private final String url;
        private final String hinetId;
        private final String hinetPassword;
        private final String personalId;

        BindPidTask(String hinetId, String hinetPassword, String personalId) {
            // Needs the fragment to be attached when the task is built. Despite the field name,
            // this value is sent as the sn form field, and the request goes to serverUrl.
            this.url = ((MyApplication) getActivity().getApplication()).getSN();
            this.hinetId = hinetId;
            this.hinetPassword = hinetPassword;
            this.personalId = personalId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the keyboard and shows the non-cancelable progress dialog before the
            // background work starts, which also sets binding to true.
            hideKeyboard();
            showProgress(true, "請稍候......");
        }

        @Override
        protected BindResult doInBackground(Void... params) {
            return bindPersonalId(this.url, this.hinetId, this.hinetPassword, this.personalId); // try to send server
        }

        @Override
        protected void onCancelled() {
            // Clearing bindTask lets submitBind accept a new attempt after cancellation.
            bindTask = null;
            showProgress(false, "");
        }

        @Override
        protected void onPostExecute(final BindResult result) {
            // Cleared first so the user can retry straight after a failure dialog.
            bindTask = null;
            showProgress(false, "");
            // Only a parsed server reply with result 0 reaches this branch; a non-200 status, a
            // missing URL or any exception keeps -1.
            if (result.resultCode == 0) {
                Snackbar snackbar = Snackbar.make(rootView.findViewById(R.id.snackbar_parent),
                        "設定成功", Snackbar.LENGTH_LONG).setAction("Action", null);
                View group = snackbar.getView();
                // Looks up the snackbar's own text view by id so the message can be centered
                // horizontally.
                TextView textView = (TextView) group.findViewById(R.id.snackbar_text);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                snackbar.show();

                // The listener is null once the fragment has been detached, so a late result does
                // not reach a detached activity.
                if (listener != null) {
                    listener.onPersonalIdBound(personalId);
                }
            }
            else {
                // For example, a server reply of result 3 with repmsg "X" shows code 3 and the
                // default failure text joined to "X".
                String message = String.format("[錯誤代碼] %d", result.resultCode);
                message += String.format("\n[錯誤說明] %s", result.message);

                // The dialog is not cancelable, so the user must press the button, whose handler
                // does nothing beyond closing it.
                new AlertDialog.Builder(getActivity())
                        .setTitle("設定身分證號失敗")
                        .setMessage(message)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
    }

    private View rootView;
    private TextInputLayout hinetHnLayout;
    private TextInputLayout hinetPwLayout;
    private TextInputLayout personalIdLayout;
    private Button bindButton;
    private Button cancelButton;
    /**
     * Non-null from the start of a submit until the task finishes or is cancelled; submitBind uses
     * it as its guard against duplicates.
     */
    private BindPidTask bindTask = null;
    private ProgressDialog progressDialog = null;

    /**
     * Starts empty, and onCreate sets it from the config asset or to null when the asset or key
     * can't be read.
     */
    private String serverUrl = "";
    /**
     * True only while showProgress(true, ...) is in effect, which runs from onPreExecute until
     * completion or cancellation.
     */
    private boolean binding = false;

    private OnBindPersonalIdListener listener;

    private void hideKeyboard() {
        // Only when some view has focus
        View focus = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (focus != null) {

            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void submitBind() {
        // Ignores taps while a request is running.
        if (bindTask != null) {
            return;
        }

        // Reset errors.
        hinetHnLayout.setError(null);
        // Clears the previous errors so that only the current failure is shown.
        hinetHnLayout.setErrorEnabled(false);
        hinetPwLayout.setError(null);
        hinetPwLayout.setErrorEnabled(false);
        personalIdLayout.setError(null);
        personalIdLayout.setErrorEnabled(false);

        // Store values at the time of the bind attempt.
        String hinetId = hinetHnLayout.getEditText().getText().toString();
        String hinetPw = hinetPwLayout.getEditText().getText().toString();
        String personalId = personalIdLayout.getEditText().getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid hinet hn.
        if (TextUtils.isEmpty(hinetId)) {
            hinetHnLayout.setError("寬頻上網號碼(HN)不可空白");
            focusView = hinetHnLayout;
            cancel = true;
        }

        // Check for a valid hinet password.
        else if (TextUtils.isEmpty(hinetPw)) {
            hinetPwLayout.setError("寬頻上網密碼不可空白");
            focusView = hinetPwLayout;
            cancel = true;
        }

        // Check for a valid id number.
        else if (TextUtils.isEmpty(personalId)) {
            personalIdLayout.setError("身分證號不可空白");
            focusView = personalIdLayout;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt bind and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user bind attempt.
            bindTask = new BindPidTask(hinetId, hinetPw, personalId);
            // Runs on the application's executor instead of AsyncTask's default; the single null
            // argument is ignored by doInBackground.
            bindTask.executeOnExecutor(((MyApplication) getActivity().getApplication()).getExecutorService(),(Void)null);
        }
    }

    /**
     * Called on the background thread and never throws. It starts from code -1 with a default
     * failure message and appends the reason for each failure path: missing URL, HTTP status,
     * server message or exception.
     */
    private BindResult bindPersonalId(String sn, String hn, String pw, String personalId) {
        // Logs the class name and the method name taken from the current thread's stack trace.
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        BindResult result = new BindResult();
        result.resultCode = -1;
        result.message = "設定身分證號失敗";

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;

        try {
            // A null or empty serverUrl skips all network work and only appends the
            // missing-configuration text.
            if (this.serverUrl != null && !this.serverUrl.equalsIgnoreCase("")) {
                // Builds an application/x-www-form-urlencoded body: hn, hnpd and pid are
                // URL-encoded as UTF-8, and sn is inserted as given.
                String postData = "sn=" + sn + "&hn=" + URLEncoder.encode(hn, "UTF-8") + "&hnpd=" + URLEncoder.encode(pw, "UTF-8") + "&pid=" + URLEncoder.encode(personalId, "UTF-8");
                Log.d("ChtMember", String.format("[%s][%s]<url>%s ", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), this.serverUrl));

                // get response from server; the password and ID go in the POST body
                URL conURL = new URL(this.serverUrl);
                connection = (HttpURLConnection) conURL.openConnection();
                // Both the read and connect timeouts are 50000 ms, that is 50 seconds each.
                connection.setReadTimeout(50000);
                connection.setConnectTimeout(50000);
                // Enabling output makes HttpURLConnection send the request as a POST with the body
                // written below.
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(postData.getBytes("UTF-8"));
                outputStream.close();

                // Reading the status sends the request. Any status other than 200, including other
                // 2xx codes, is treated as failure and the code is appended to the message.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), status));
                    result.message += String.format("，與伺服端連線錯誤 %d", status);
                }
                else {
                    StringBuffer buffer = new StringBuffer();
                    inputStream = connection.getInputStream();
                    reader = new InputStreamReader(inputStream, "UTF-8");
                    bufferedReader = new BufferedReader(reader);

                    String line;
                    // Lines are joined without separators, which is harmless for a JSON body.
                    while ((line = bufferedReader.readLine()) != null) {
                        buffer.append(line);
                    }
                    // Each stream is closed and set to null so that the finally block does not
                    // close it a second time.
                    bufferedReader.close();
                    bufferedReader = null;
                    reader.close();
                    reader = null;
                    inputStream.close();
                    inputStream = null;

                    String serverResponse = buffer.toString();
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    // A reply missing "result" or "repmsg" throws JSONException before resultCode
                    // is set, so the catch path returns -1.
                    int rep = jsonObject.getInt("result");
                    String repmsg = jsonObject.getString("repmsg");

                    result.resultCode = rep;
                    // On success the server text replaces the default message; on failure it is
                    // appended after the default text.
                    if (rep == 0)
                        result.message = repmsg;
                    else
                        result.message = result.message + "，" + repmsg;

                    if (rep != 0) {
                        Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), rep, repmsg));
                    }
                }
            }
            else
            { // no available url
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message += "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e) {
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            result.message += "，例外發生";
        }
        finally {
            // Closes in reverse order of opening, each in its own try, so one failing close
            // doesn't skip the rest.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }

        return result;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public BindHinetPidFragment() {
        // Required empty public constructor
    }

    public static BindHinetPidFragment newInstance() {
        return new BindHinetPidFragment();
    }

    /**
     * Keeps at most one dialog: any existing one is dismissed before a new indeterminate,
     * non-cancelable one is shown. Needs an attached activity when show is true.
     */
    private void showProgress(boolean show, String message) {
        binding = show;
        if (show) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = ProgressDialog.show(getActivity(), null, message, true, false);
        }
        else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Returns true only while the progress dialog of a bind attempt is up.
     */
    public boolean isBinding() {
        return this.binding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_member_bind_hinet_pid, container, false);
        // Keeps the three input layouts so that submitBind can read their edit texts and set
        // errors on them.
        hinetHnLayout = (TextInputLayout) rootView.findViewById(R.id.inputHinetHN);
        hinetPwLayout = (TextInputLayout) rootView.findViewById(R.id.inputHinetPW);
        personalIdLayout = (TextInputLayout) rootView.findViewById(R.id.inputPersonalID);
        bindButton = (Button) rootView.findViewById(R.id.btnBindHinetPersonalID);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBind();
            }
        });
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hands control to the activity's back handling instead of closing the
                // fragment directly.
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnBindPersonalIdListener) {
            listener = (OnBindPersonalIdListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBindPersonalIDListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the bind server address from the bundled config asset before any view or request
        // exists.
        try {
            // read parameter
            InputStream is = getActivity().getAssets().open("cht_service_config.json");

            // The buffer size comes from available(), and the bytes are decoded with Android's
            // default charset, which is UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String paramString = new String(buffer);
            JSONObject jsonObject = new JSONObject(paramString);
            // A missing asset, bad JSON or missing key all set serverUrl to null, which
            // bindPersonalId treats as no address.
            serverUrl = jsonObject.getString("server_url_bind_pid_hinet");
        } catch (Exception e) {
            // no params
            serverUrl = null;
        }
        Log.d("ChtMember", String.format("[%s][%s]<server_url_bind_pid_hinet> %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrl));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means a task that ends later won't call a detached activity.
        listener = null;
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog so it is not left on screen after the fragment is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (bindTask != null) {
            // cancel(true) may interrupt the request, and AsyncTask then calls onCancelled instead
            // of onPostExecute.
            bindTask.cancel(true);
            bindTask = null;
        }
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnBindPersonalIdListener {
        /**
         * Receives the personal ID exactly as entered, and only after the server reports result 0.
         */
        void onPersonalIdBound(String personalId);
    }
}
