/*
 * Lets the user pick a birthday and sends it to a server whose URL is read from a bundled JSON
 * asset. onCreate loads that URL and opens a date picker fragment. onDateChosen formats the date
 * and starts BirthdayBindTask on the application's executor. The task shows a blocking progress
 * dialog, calls sendBindRequest off the main thread with the application's SN, and either stores
 * the birthday, sends a local broadcast and finishes, or shows an error dialog that finishes on
 * OK. While the request runs, bindTask is non-null and loading is true; onDestroy cancels the task
 * and dismisses the dialog.
 */
package com.galvonex.chttl.chtmember;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.bind.DatePickerDialogFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class MemberBindBirthdayActivity extends AppCompatActivity implements DatePickerDialogFragment.DatePickerCallback {

    /**
     * Holds one request outcome; resultCode starts at -1 and only a parsed server result of 0
     * counts as success in onPostExecute.
     */
    private class ResultInfo {
        int resultCode = -1;
        String message = "";
    }

    /**
     * Non-null only from onDateChosen until onPostExecute, onCancelled or onDestroy clears it;
     * showBirthdayPicker checks it.
     */
    private BirthdayBindTask bindTask = null;
    private ProgressDialog progressDialog = null;
    /**
     * Empty by default, and null when the config asset could not be read or parsed.
     */
    private String serverUrl = "";
    /**
     * Mirrors whether the progress dialog is showing, so onBackPressed can ignore back during a
     * request.
     */
    private boolean loading = false;

    /**
     * Runs on the task's worker thread and returns a ResultInfo rather than throwing. It sends a
     * request with 50-second timeouts, reads the body as UTF-8 with line breaks dropped, then
     * parses JSON fields "result" and "repmsg". The message starts as a generic failure text, and
     * each failure path appends its reason after a full-width comma. For example, HTTP 500 yields
     * resultCode -1 and that text plus a connection-error note with 500.
     */
    private ResultInfo sendBindRequest(String sn, String birthday) {
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        ResultInfo ri = new ResultInfo();
        ri.resultCode = -1;
        ri.message = "設定生日失敗";
        HttpURLConnection conn = null;
        InputStream isCn = null;
        InputStreamReader read = null;
        BufferedReader bufReader = null;
        try {
            // Covers both the null from a failed config load and the empty default.
            if (serverUrl != null && !serverUrl.equalsIgnoreCase("")) {
                // sn and birthday are appended as they are, e.g. a birthday of 1990/05/07 gives
                // "...?sn=<sn>&mbd=1990/05/07".
                final String url = serverUrl + "?sn=" + sn + "&mbd=" + birthday;
                Log.d("ChtMember", String.format("[%s][%s]<url>%s ", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), url));
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setReadTimeout(50000);
                conn.setConnectTimeout(50000);
                // Getting the status code performs the request; connect or read failures throw
                // into the catch with resultCode still -1.
                int httpCode = conn.getResponseCode();
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    StringBuffer sb = new StringBuffer();
                    isCn = conn.getInputStream();
                    read = new InputStreamReader(isCn, "UTF-8");
                    bufReader = new BufferedReader(read);
                    String lineBuff = null;
                    while ((lineBuff = bufReader.readLine()) != null) {
                        sb.append(lineBuff);
                    }
                    // Streams are closed and nulled on the normal path, so the finally block only
                    // closes those left open by an exception.
                    bufReader.close();
                    bufReader = null;
                    read.close();
                    read = null;
                    isCn.close();
                    isCn = null;

                    final String data = sb.toString();
                    JSONObject jobj = new JSONObject(data);
                    // A missing or mistyped key throws before resultCode is assigned, so the
                    // result stays -1 with the exception note appended.
                    int resultCode = jobj.getInt("result");
                    String msg = jobj.getString("repmsg");
                    ri.resultCode = resultCode;
                    // On success the server's message replaces the failure text; otherwise it is
                    // appended to it.
                    ri.message = (resultCode == 0) ? msg : ri.message + "，" + msg;
                    if (resultCode != 0) {
                        Log.e("ChtMember", String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), resultCode, msg));
                    }
                } else {
                    Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), httpCode));
                    ri.message = ri.message + String.format("，與伺服端連線錯誤 %d", httpCode);
                }
            } else {
                Log.e("ChtMember", String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                ri.message = ri.message + "，客戶端無法讀取設定參數(伺服器位置)";
            }
        } catch (Exception e) {
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            ri.message = ri.message + "，例外發生";
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (read != null) {
                try {
                    read.close();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (isCn != null) {
                try {
                    isCn.close();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }
        return ri;
    }

    /**
     * loading is set first so back presses are blocked as soon as a request begins. Showing
     * replaces any existing dialog, so at most one is held. The dialog is indeterminate and not
     * cancelable.
     */
    private void showProgress(boolean show, String msg) {
        loading = show;
        if (show) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = ProgressDialog.show(this, null, msg, true, false);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private void showBirthdayPicker() {
        // Opens the picker only when no bind request is in flight.
        if (bindTask == null) {
            // 顯示生日選單
            final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
            fragment.show(getSupportFragmentManager(), "Birthday Picker");
        }
    }

    /**
     * month goes straight into Calendar.set, which counts months from 0. For example, (1990, 4, 7)
     * formats as "1990/05/07", the form sent as mbd and stored on success.
     */
    @Override
    public void onDateChosen(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String bday = sdf.format(calendar.getTime());
        Log.i("ChtMember", String.format("[%s][%s]<birthday>%s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), bday));

        bindTask = new BirthdayBindTask(bday);
        // Runs on the application's executor service instead of AsyncTask's default executor.
        bindTask.executeOnExecutor(((MyApplication) getApplication()).getExecutorService(), (Void) null);
    }

    /**
     * Dismissing the picker closes the screen without binding.
     */
    @Override
    public void onDialogCancelled() {
        finish();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, and doInBackground on an executor
     * thread.
     */
    public class BirthdayBindTask extends AsyncTask<Void, Integer, ResultInfo> {
        private final String birthday;

        BirthdayBindTask(String birthday) {
            this.birthday = birthday;
        }

        @Override
        protected ResultInfo doInBackground(Void... params) {
            // The SN is read from the application when the task runs, not when the date is chosen.
            final String sn = ((MyApplication) getApplication()).getSN();
            return sendBindRequest(sn, birthday);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, "請稍候......");
        }

        @Override
        protected void onPostExecute(final ResultInfo ri) {
            // Clearing the task and the dialog first leaves the activity idle before it finishes
            // or shows the error dialog.
            bindTask = null;
            showProgress(false, "");
            if (ri.resultCode == 0) {
                // 把生日存起來
                ((MyApplication)getApplication()).setBirthday(birthday);

                // 發送 broadcast
                final Intent intent = new Intent("broadcast_bind_birthday_success");
                // Other components registered for this action learn that the birthday was bound;
                // the birthday is stored before the broadcast goes out.
                android.support.v4.content.LocalBroadcastManager.getInstance(MemberBindBirthdayActivity.this).sendBroadcast(intent);

                // 綁定成功 直接 finish
                finish();
            } else {
                // 有錯誤訊息時顯示給使用者看
                String msg = String.format("[錯誤代碼] %d", ri.resultCode);
                // Shows the code and the accumulated reason, e.g. "-1" and the failure text plus
                // the connection-error note.
                msg += String.format("\n[錯誤說明] %s", ri.message);

                AlertDialog.Builder builder = new AlertDialog.Builder(MemberBindBirthdayActivity.this);
                // Because the dialog is not cancelable, OK is the only way out, and it finishes
                // the activity.
                builder.setTitle("設定生日失敗").setMessage(msg).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).create().show();
            }
        }

        /**
         * Called instead of onPostExecute after cancel, so nothing is stored or broadcast.
         */
        @Override
        protected void onCancelled() {
            bindTask = null;
            showProgress(false, "");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in progress.
        if (!loading) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ChtMember", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_bind_birthday);

        // 從 assets 讀入伺服器位置設定
        try {
            // Reads the asset into a buffer sized by available() and decodes it with the platform
            // default charset. Any failure, such as a missing file, bad JSON or a missing key,
            // leaves serverUrl null; sendBindRequest then reports this to the user.
            final AssetManager am = getAssets();
            InputStream is = am.open("cht_service_config.json");
            int sz = is.available();
            byte[] buffer = new byte[sz];
            is.read(buffer);
            is.close();
            String configs = new String(buffer);
            JSONObject jobj = new JSONObject(configs);
            serverUrl = jobj.getString("server_url_bind_birthday");
        } catch (Exception e) {
            serverUrl = null;
        }
        Log.d("ChtMember", String.format("[%s][%s]<server_url_bind_birthday> %s", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrl));

        // The picker opens every time onCreate runs.
        showBirthdayPicker();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (bindTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the destroyed
            // activity is not finished twice and shows no dialog.
            bindTask.cancel(true);
            bindTask = null;
        }
        super.onDestroy();
    }

}
