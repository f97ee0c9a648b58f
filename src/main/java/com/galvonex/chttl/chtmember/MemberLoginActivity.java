/*
 * Signs a member in by one of three routes chosen from the launching intent's extras, and reports
 * the outcome through setResult as RESULT_OK, RESULT_FIRST_USER or RESULT_CANCELED. onCreate first
 * loads five server URLs from a JSON asset, then either waits for the typed form (full login) or
 * at once starts a token-based automatic login or an IP-based SIM login. A full login chains three
 * requests in LoginTask: loginWithServerA1 fetches a token, postLogin sends the credentials with a
 * checksum to get an OTPW, and loginWithOtp exchanges both for the member profile. The request
 * methods run on a background thread and write into shared activity fields (token, otpw, sn, snId,
 * memberType and the other profile values). Each task's onPostExecute then reads those fields on
 * the UI thread and passes them to MyApplication.saveMemberInfo. At most one task of each kind
 * runs at a time, because each start method returns early while its task field is non-null.
 */
package com.galvonex.chttl.chtmember;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.util.HashUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 登入 activity<p></p>
 * 應用程式透過傳入 bundle 物件來決定執行何種類型的登入<p></p>
 * 傳入參數包括 : <br>
 * (1)login_type : <br>
 *  1 為完整登入、2 為自動登入、3 為 SIM 自動認證，未指定或其它值視同完整登入<br>
 *  其中完整登入為自行輸入會員帳號密碼進行登入<br>
 *  自動登入為透過儲存的 Token 取得會員資訊，不需輸入會員帳號密碼<br>
 *  SIM 自動認證為透過客戶端 IP 取得會員資訊<br>
 * (2)display_type : <br>
 *  1 為登入、2 為更新會員資訊，決定登入過程中顯示的提示訊息<p></p>
 * (3)close_after_fail : <br>
 * 是否在登入失敗後離開，若為 true，表示關閉登入畫面，否則登入失敗後提供登入頁面讓使用者可以再次輸入<br>
 * (4)auto_login_token : <br>
 * 自動登入使用的 Token，此為選擇性欄位而非必要欄位<br>
 * (5)login_member_id : <br>
 * 自動登入使用的會員帳號，此為選擇性欄位而非必要欄位<p></p>
 * 執行結果 : 登入成功為 RESULT_OK，登入失敗為 RESULT_FIRST_USER，取消為 RESULT_CANCELED
 */
public class MemberLoginActivity extends AppCompatActivity {
    /**
     * Log tag shared by every log call in this activity and its inner task classes.
     */
    private static final String TAG = "ChtMember";

    /** 完整登入 */
    private static final int LOGIN_TYPE_FULL = 1;
    /** 自動登入 */
    private static final int LOGIN_TYPE_AUTO = 2;
    /** SIM 自動認證 */
    private static final int LOGIN_TYPE_SIM = 3;

    /** 顯示為登入 */
    private static final int DISPLAY_TYPE_LOGIN = 1;
    /** 顯示為更新會員資訊 */
    private static final int DISPLAY_TYPE_REFRESH = 2;

    /**
     * Success value the request methods store in LoginResult.code. The A1, A3, auto and SIM
     * servers already send 0 for success. postLogin maps its server's 1 to this value, so
     * LoginTask can test every step the same way.
     */
    private static final int RESULT_CODE_NO_ERROR = 0;
    /**
     * Passed to both setConnectTimeout and setReadTimeout. A server that never answers therefore
     * fails only after these expire, for example 50 s trying to connect plus 50 s waiting for
     * data. A full login makes three requests in a row, so it can wait several times that long.
     */
    private static final int NETWORK_REQUEST_TIMEOUT_MILLISECOND = 50000;

    /**
     * 登入型態<p></p>
     * 此參數為登入的型態，詳細定義請參考 LOGIN_TYPE_FULL、LOGIN_TYPE_AUTO 及 LOGIN_TYPE_SIM<p></p>
     * 若沒有指定該參數，則視同下完整登入參數
     */
    private int loginType = LOGIN_TYPE_FULL;

    /**
     * 登入過程中畫面顯示的型態<p></p>
     * 詳細定義請參考 DISPLAY_TYPE_LOGIN 及 DISPLAY_TYPE_REFRESH
     */
    private int displayType = DISPLAY_TYPE_LOGIN;

    /**
     * 登入失敗後是否直接關閉<p></p>
     * 此參數為登入失敗後是否要直接關閉畫面，或者提供登入頁使用者重新輸入會員帳號密碼<br>
     * 在此定義下，若為 true，表示關閉登入畫面，否則登入失敗後提供登入頁面讓使用者可以再次輸入<p></p>
     * 若沒有指定該參數 close_after_fail，則視同下 true 的參數
     */
    private boolean closeAfterFail = true;

    /**
     * 自動登入的 Token 值<br>
     * 此參數為自動登入時指定的 Token 值<br>
     * 若沒有指定時，則會使用應用程式儲存的 Token
     */
    private String autoLoginToken = "";

    /**
     * 登入的會員帳號<br>
     * 此為選擇性欄位而非必要欄位<br>
     * 此參數僅在自動登入時使用，若沒有指定時，則會使用應用程式儲存的會員帳號
     */
    private String loginMemberId = "";

    /**
     * A1、A2、A3 伺服器進行登入
     */
    private LoginTask loginTask = null;

    /**
     * 自動登入伺服器進行登入
     */
    private AutoLoginTask autoLoginTask = null;

    /**
     * SIM 自動認證伺服器進行登入
     */
    private SimLoginTask simLoginTask = null;

    /**
     * Container for the member id and password inputs. It is hidden for auto and SIM logins, and
     * shown again only when those fail in login display mode without closing.
     */
    private View formView;
    /**
     * Wraps the member id EditText. attemptLogin reads the text through getEditText() and shows
     * validation errors on this layout.
     */
    private TextInputLayout memberIdLayout;
    /**
     * Wraps the password EditText; it is used like memberIdLayout for reading input and showing
     * the empty-field error.
     */
    private TextInputLayout passwordLayout;
    /**
     * The only progress dialog in use. showProgress dismisses any existing one before creating
     * another, and onDestroy dismisses whatever is left.
     */
    private ProgressDialog progressDialog = null;

    /**
     * All five server URLs come from the JSON asset in onCreate. They all become null together if
     * the asset or any single key cannot be read. Each request method then returns a configuration
     * error instead of connecting.
     */
    private String serverUrlA1 = "";
    private String serverUrlA2 = "";
    private String serverUrlA3 = "";
    private String serverUrlAutoLogin = "";
    private String serverUrlSimLogin = "";
    /**
     * Session token. loginWithServerA1 and loginAuto set it from the server and loginSim clears
     * it. LoginTask reads it for the checksum and the A3 request, and every successful task passes
     * it to saveMemberInfo. It is written on the background thread and read in onPostExecute on
     * the UI thread.
     */
    private String token = "";
    /**
     * One-time password from postLogin; only the following loginWithOtp call in the same LoginTask
     * run reads it.
     */
    private String otpw = "";
    /**
     * Member serial returned by the A3, auto and SIM servers; the snId field below is always
     * derived from it by sha1Hex.
     */
    private String sn = "";
    /**
     * Lowercase hex SHA-1 of sn, always 40 characters, or empty if hashing threw.
     */
    private String snId = "";
    /**
     * Member type string from the server. Only LoginTask checks it: "99" means not a member and
     * blocks the save. The auto and SIM tasks save any value.
     */
    private String memberType = "";
    /**
     * True only when the server's "vip" string is exactly "1"; any other value, including "true",
     * gives false.
     */
    private boolean isVip = false;
    /**
     * These profile values are overwritten only by a success response. A failed or skipped step
     * leaves whatever an earlier step or earlier attempt stored.
     */
    private String birthday = "";
    /**
     * Point balance kept as the string the server returned; it is not parsed here.
     */
    private String point = "";
    private String personalId = "";
    private String mobile = "";
    /**
     * True only when the server's "mobiletype" string is exactly "1".
     */
    private boolean isBindPhone4G = false;

    /**
     * 是否正在進行登入
     */
    private boolean loginInProgress = false;

    /**
     * The annotation lets the version-guarded call below use a Honeycomb-level API without a lint
     * error on older targets.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // On API 11 and above the action bar shows an Up arrow. Tapping it reaches
        // onOptionsItemSelected as android.R.id.home, which cancels the login.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Hides the soft keyboard before the progress dialog appears; the window token comes from
     * whatever view currently has focus.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left alone.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows or hides the modal progress dialog and records the same flag in loginInProgress, which
     * onBackPressed checks. The message is used only when show is true.
     */
    private void showProgress(boolean show, String message) {
        loginInProgress = show;

        // Any dialog still on screen is dismissed first, so repeated calls never stack two
        // dialogs.
        if (show) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // No title, indeterminate spinner, and not cancelable, so the user cannot dismiss it
            // with Back while a request runs.
            progressDialog = ProgressDialog.show(this, null, message, true, false);
        }
        else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Validates the typed credentials and starts a LoginTask. It does nothing while a previous
     * LoginTask is still set, so repeated taps on the button cannot start a second login.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Clears errors from the previous attempt so that a field fixed by the user no longer
        // shows the old message.
        memberIdLayout.setError(null);
        memberIdLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);

        String memberId = memberIdLayout.getEditText().getText().toString();
        String password = passwordLayout.getEditText().getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only the first empty field is flagged. When both are empty, only the member id error
        // appears, and the password is checked on the next tap.
        if (TextUtils.isEmpty(memberId)) {
            memberIdLayout.setError("會員帳號不可空白");
            focusView = memberIdLayout;
            cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            passwordLayout.setError("密碼不可空白");
            focusView = passwordLayout;
            cancel = true;
        }

        // On a validation error no request is sent and focus moves to the field that needs input.
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            loginTask = new LoginTask(memberId, password);
            // Runs on the executor supplied by MyApplication rather than AsyncTask's default
            // serial executor. The single (Void) null fills the varargs parameter that
            // doInBackground ignores.
            loginTask.executeOnExecutor(((MyApplication)getApplication()).getExecutorService(), (Void) null);
        }
    }

    /**
     * 開始進行自動登入作業
     */
    private void startAutoLogin() {
        // Same duplicate guard as attemptLogin; the field is cleared again in onPostExecute,
        // onCancelled or onDestroy.
        if (autoLoginTask != null) {
            return;
        }

        autoLoginTask = new AutoLoginTask();
        autoLoginTask.executeOnExecutor(((MyApplication)getApplication()).getExecutorService(), (Void) null);
    }

    /**
     * 開始進行 SIM 自動認證作業
     */
    private void startSimLogin() {
        // Duplicate guard for the SIM task, cleared the same way as the other task fields.
        if (simLoginTask != null) {
            return;
        }

        simLoginTask = new SimLoginTask();
        simLoginTask.executeOnExecutor(((MyApplication)getApplication()).getExecutorService(), (Void) null);
    }

    /**
     * Back closes the screen with RESULT_CANCELED only in full login mode while no progress is
     * shown. In auto or SIM mode Back is ignored entirely, even after a failure has revealed the
     * form, because loginType keeps its value. The Up button still closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (loginType != LOGIN_TYPE_AUTO && loginType != LOGIN_TYPE_SIM && !loginInProgress) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    }

    /**
     * Loads configuration, reads the launch extras, chooses the login mode, wires the form, and
     * for auto or SIM mode starts the background login at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getStackTrace()[2] is used here and in every log line below to put the current method's
        // name into the message.
        Log.i(TAG, String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_login);
        setupActionBar();

        // 讀取 cht_service_config.json 檔案內容
        try {
            // Reads the whole asset into a buffer sized by available() and decodes it with the
            // platform default charset before parsing.
            InputStream is = getAssets().open("cht_service_config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String jsonString = new String(buffer);

            // getString throws when a key is absent. The catch below then nulls all five URLs, so
            // one missing key disables every login route.
            JSONObject jObject = new JSONObject(jsonString);
            serverUrlA1 = jObject.getString("server_url_login_A1");
            serverUrlA2 = jObject.getString("server_url_login_A2");
            serverUrlA3 = jObject.getString("server_url_login_A3");
            serverUrlAutoLogin = jObject.getString("server_url_login_auto");
            serverUrlSimLogin = jObject.getString("server_url_login_SIMbased");
        }
        catch (Exception e) {
            serverUrlA1 = null;
            serverUrlA2 = null;
            serverUrlA3 = null;
            serverUrlAutoLogin = null;
            serverUrlSimLogin = null;
        }

        // After a configuration failure these lines log "null" for each URL.
        Log.d(TAG, String.format("[%s][%s]<server_url_login_A1> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlA1));
        Log.d(TAG, String.format("[%s][%s]<server_url_login_A2> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlA2));
        Log.d(TAG, String.format("[%s][%s]<server_url_login_A3> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlA3));
        Log.d(TAG, String.format("[%s][%s]<server_url_login_auto> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlAutoLogin));
        Log.d(TAG, String.format("[%s][%s]<server_url_login_SIMbased> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlSimLogin));

        // Without extras, the defaults apply: full login, login display, close after failure, and
        // no token or member id.
        loginType = LOGIN_TYPE_FULL;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default applies only when the key is absent. An unknown value such as 7 is kept
            // here and turned into LOGIN_TYPE_FULL further down.
            loginType = extras.getInt("login_type", LOGIN_TYPE_FULL);
            displayType = extras.getInt("display_type", DISPLAY_TYPE_LOGIN);
            // Unlike the other fields, this default is true. A caller that omits it has the screen
            // close on the first failure instead of offering the form again.
            closeAfterFail = extras.getBoolean("close_after_fail", true);

            // Bundle.getString returns null for an absent key. It is turned into "" so that the
            // isEmpty checks in AutoLoginTask and the masked log line cannot throw.
            autoLoginToken = extras.getString("auto_login_token");
            if (autoLoginToken == null) {
                autoLoginToken = "";
            }

            // Normalized the same way as the token so the AutoLoginTask constructor can test it
            // with isEmpty.
            loginMemberId = extras.getString("login_member_id");
            if (loginMemberId == null) {
                loginMemberId = "";
            }
        }

        // Token 不寫入記錄，僅標示是否有傳入
        Log.i(TAG, String.format("[%s][%s]from bundle : <login type>%s <display type>%s <autoLoginToken>%s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), (loginType == LOGIN_TYPE_FULL) ? "full" : ((loginType == LOGIN_TYPE_AUTO) ? "auto" : ((loginType == LOGIN_TYPE_SIM) ? "sim" : "")), (displayType == DISPLAY_TYPE_LOGIN) ? "login" : ((displayType == DISPLAY_TYPE_REFRESH) ? "refresh" : ""), autoLoginToken.isEmpty() ? "" : "***"));

        // Auto and SIM modes start with the form and action bar hidden, so only the progress
        // dialog is visible until their task finishes.
        formView = findViewById(R.id.input_form);
        if (loginType == LOGIN_TYPE_AUTO) {
            formView.setVisibility(View.GONE);
            getSupportActionBar().hide();
        }
        else if (loginType == LOGIN_TYPE_SIM) {
            formView.setVisibility(View.GONE);
            getSupportActionBar().hide();
        }
        else {
            // Any login_type other than 2 or 3 ends up here, so loginType always holds one of the
            // three constants after this point.
            loginType = LOGIN_TYPE_FULL;
        }

        memberIdLayout = (TextInputLayout) findViewById(R.id.inputMemberID);
        passwordLayout = (TextInputLayout) findViewById(R.id.inputMemberPW);
        // The password field is looked up by its own id, separately from passwordLayout, only so
        // the editor action listener can be attached to it.
        EditText passwordEdit = (EditText) findViewById(R.id.editMemberPW);

        // Returns true for the R.id.login action or IME_NULL, which marks those editor actions as
        // handled. Every other action gets false and the keyboard's default handling.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    return true;
                }
                return false;
            }
        });

        // The sign-in button is the only control that calls attemptLogin.
        Button signInButton = (Button) findViewById(R.id.btnLogin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Registration replaces this screen. It starts MemberRegisterActivity and then closes this
        // activity with RESULT_CANCELED, so the caller sees a cancel, not a login.
        Button registerButton = (Button) findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MemberLoginActivity.this, MemberRegisterActivity.class);
                startActivity(intent);
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });

        // Opens MemberWebActivity with page 1 for a forgotten member id. This screen stays open
        // underneath, so the user can return and log in.
        TextView forgetMemberIdText = (TextView) findViewById(R.id.txtForgetMemberID);
        forgetMemberIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MemberLoginActivity.this, MemberWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("page", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Same as the forgotten-id link but with page 2, for a forgotten password.
        TextView forgetPasswordText = (TextView) findViewById(R.id.txtForgetMemberPW);
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MemberLoginActivity.this, MemberWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("page", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Started last, after every view and listener is set up. The failure paths of these tasks
        // can then safely show formView and the action bar.
        if (loginType == LOGIN_TYPE_AUTO) {
            startAutoLogin();
        }
        else if (loginType == LOGIN_TYPE_SIM) {
            startSimLogin();
        }
    }


    /**
     * Outcome of one login step. A code of -1 with an empty message means failure until a request
     * method overwrites it. Request methods extend the message with reasons as they go, and
     * onPostExecute shows both fields in its dialog.
     */
    private class LoginResult {
        public int code;
        public String message;

        public LoginResult() {
            code = -1;
            message = "";
        }
    }

    /**
     * 讀取登入 A1 伺服器取得 Token
     *
     * @return 執行結果
     */
    private LoginResult loginWithServerA1()
    {
        Log.i(TAG, String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        // The code starts at -1, so every path that never parses a server reply returns a failure.
        // The message starts with the step label, which later reasons are appended to.
        LoginResult response = new LoginResult();
        response.code = -1;
        response.message = "失敗(A1)";

        HttpURLConnection urlConnection = null;
        int httpStatusCode = 0;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            // Covers both a null URL, left by a failed config read, and an empty one;
            // equalsIgnoreCase("") is the same as isEmpty here.
            if (serverUrlA1 != null && !serverUrlA1.equalsIgnoreCase("")) {
                String urlString = serverUrlA1;
                Log.d(TAG, String.format("[%s][%s]<url>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), urlString));

                // A plain GET with no query string; this step sends nothing about the member and
                // only obtains a token.
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);
                urlConnection.setConnectTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);

                // The assignment inside the test keeps the status code, so the else branch can
                // include it in the message, for example "失敗(A1)，與伺服端連線錯誤 500".
                if ((httpStatusCode = urlConnection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                    // readLine drops line breaks, so a multi-line JSON reply is joined into one
                    // line. The parser accepts this because JSON ignores whitespace between
                    // tokens.
                    StringBuffer strBuf = new StringBuffer();
                    inputStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputStreamReader);
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        strBuf.append(currentLine);
                    }

                    // Each stream is closed and then set to null so that the finally block skips
                    // it. After an exception mid-read, finally closes whatever is still non-null.
                    reader.close();
                    reader = null;
                    inputStreamReader.close();
                    inputStreamReader = null;
                    inputStream.close();
                    inputStream = null;

                    String strResponse = strBuf.toString();
                    Log.d(TAG, String.format("[%s][%s]<伺服端回傳>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), strResponse));

                    JSONObject jObject = new JSONObject(strResponse);
                    int result = jObject.getInt("result");
                    String repMessage = jObject.getString("repmsg");

                    // 存入回傳結果
                    response.code = result;
                    // On success the message is the server's repmsg alone. On failure it is
                    // appended to the label, so result 3 with repmsg "X" gives code 3 and message
                    // "失敗(A1)，X".
                    response.message = (result == RESULT_CODE_NO_ERROR) ? repMessage : (response.message + "，" + repMessage);

                    if (result != RESULT_CODE_NO_ERROR) {
                        Log.e(TAG, String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), result, repMessage));
                    }
                    else {
                        // The token is written to the activity field, not into the result.
                        // LoginTask reads it from the field for the checksum and for the A3
                        // request.
                        token = jObject.getString("token");
                        Log.d(TAG, String.format("[%s][%s]<token>%s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), "***"));
                    }
                } else {
                    // For a non-200 status the code stays -1, so LoginTask stops the chain and
                    // shows -1 with the status in the message.
                    Log.e(TAG, String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), httpStatusCode));
                    response.message += String.format("，與伺服端連線錯誤 %d", httpStatusCode);
                }
            } else {
                // 讀不到A1位置，回傳錯誤
                Log.e(TAG, String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                response.message += "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e) {
            Log.e(TAG, String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            response.message += "，例外發生";
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }

        return response;
    }

    /**
     * 登入 A2 伺服器以會員帳號密碼進行認證，取得 OTPW
     *
     * @return 執行結果
     */
    private LoginResult postLogin(String siteId, String authToken, String memberId, String password, String checkSum) {
        Log.i(TAG, String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        // Starts as a failure labelled A2. Only a server result of 1 turns this into
        // RESULT_CODE_NO_ERROR.
        LoginResult response = new LoginResult();
        response.code = -1;
        response.message = "失敗(A2)";

        HttpURLConnection urlConnection = null;
        int httpStatusCode = 0;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter writer = null;

        try {
            if (serverUrlA2 != null && !serverUrlA2.equalsIgnoreCase("")) {
                String urlString = serverUrlA2;
                // The member id and password are URL-encoded as UTF-8 so that &, = or non-ASCII
                // characters cannot break the form body. The site id, token and checksum are
                // inserted as they are.
                String encodedMemberId = URLEncoder.encode(memberId, "UTF-8");
                // Form-encoded body with type=json so the reply can be parsed as JSON; chsm
                // carries the checksum that LoginTask computed from the same values.
                String postData = "siteid=" + siteId + "&authtoken=" + authToken + "&uid=" + encodedMemberId + "&pw=" + URLEncoder.encode(password, "UTF-8") + "&type=json&chsm=" + checkSum;
                // 記錄時隱藏通行碼與密碼
                String logPostData = "siteid=" + siteId + "&authtoken=***&uid=" + encodedMemberId + "&pw=***&type=json&chsm=" + checkSum;
                // Only the masked copy is logged. The member id appears in its encoded form, while
                // the token and password are replaced by ***.
                Log.d(TAG, String.format("[%s][%s]<url>%s <post>%s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), urlString, logPostData));

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);
                urlConnection.setConnectTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);

                // Enabling output makes HttpURLConnection send a POST instead of the default GET.
                urlConnection.setDoOutput(true);
                // The length is the character count of postData. It matches the UTF-8 byte count
                // only while every character is ASCII, which the URL-encoding guarantees for the
                // id and password.
                urlConnection.setFixedLengthStreamingMode(postData.length());

                // The body must be written and its streams closed before getResponseCode, because
                // that call is what completes the request.
                outputStream = urlConnection.getOutputStream();
                outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                writer = new BufferedWriter(outputStreamWriter);
                writer.write(postData);
                writer.flush();

                writer.close();
                writer = null;
                outputStreamWriter.close();
                outputStreamWriter = null;
                outputStream.close();
                outputStream = null;

                // The reply is read the same way as in loginWithServerA1. This server sends no
                // repmsg, so the message comes from the table below.
                if ((httpStatusCode = urlConnection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                    StringBuffer strBuf = new StringBuffer();
                    inputStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputStreamReader);
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        strBuf.append(currentLine);
                    }

                    reader.close();
                    reader = null;
                    inputStreamReader.close();
                    inputStreamReader = null;
                    inputStream.close();
                    inputStream = null;

                    String strResponse = strBuf.toString();
                    Log.d(TAG, String.format("[%s][%s]<伺服端回傳>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), strResponse));

                    JSONObject jObject = new JSONObject(strResponse);
                    // This server uses 1 for success, unlike the other servers' 0. Any other
                    // value, for example -93, keeps that code and gives the message "失敗(A2) :
                    // 認證帳號密碼失敗". An unlisted value such as -5 gives "失敗(A2) : -5".
                    int result = jObject.getInt("result");
                    // 存入回傳結果
                    response.code = result;

                    // "result" : 1：資料正確。
                    // "result" : -91：資料輸入錯誤。
                    // "result" : -92：檢查碼錯誤。
                    // "result" : -93：認證帳號密碼失敗。
                    // "result" : -94：IP 錯誤。
                    // "result" : -95：登入通行碼無效。
                    // "result" : -96：登入通行碼超過期限。
                    // "result" : -99：其它錯誤。
                    if (result != 1) {
                        Log.e(TAG, String.format("[%s][%s] 伺服端回傳結果 : <rep>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), result));
                        if (result == -91)
                            response.message += " : 資料輸入錯誤";
                        else if (result == -92)
                            response.message += " : 檢查碼錯誤";
                        else if (result == -93)
                            response.message += " : 認證帳號密碼失敗";
                        else if (result == -94)
                            response.message += " : IP錯誤";
                        else if (result == -95)
                            response.message += " : 登入通行碼無效";
                        else if (result == -96)
                            response.message += " : 登入通行碼超過期限";
                        else if (result == -99)
                            response.message += " : 其它錯誤";
                        else
                            response.message += " : " + result;
                    }
                    else {
                        // Remapped to 0 so that LoginTask's single RESULT_CODE_NO_ERROR test
                        // decides whether to continue to A3.
                        response.code = RESULT_CODE_NO_ERROR;
                        response.message = "認證成功";
                        // The OTPW goes into the activity field for the next step and is logged
                        // only as ***.
                        otpw = jObject.getString("otpw");
                        Log.i(TAG, String.format("[%s][%s] 伺服端回傳結果 : <mUserOTPW>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), "***"));
                    }
                } else {
                    Log.e(TAG, String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), httpStatusCode));
                    // The HTTP status is appended with the same wording the other request methods
                    // use.
                    response.message += String.format("，與伺服端連線錯誤 %d", httpStatusCode);
                }
            } else {
                // 讀不到A2位置，回傳錯誤
                Log.e(TAG, String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                response.message += "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e) {
            Log.e(TAG, String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            response.message += "，例外發生";
        }
        finally {
            // Cleans up the output side first and then the input side, each close guarded on its
            // own as in the other request methods.
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }

        return response;
    }

    /**
     * 以 Token 及 OTPW 登入 A3 伺服器取得會員資訊
     *
     * @return 執行結果
     */
    private LoginResult loginWithOtp(String token, String otpw)
    {
        Log.i(TAG, String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        // The parameters token and otpw shadow the fields of the same name; LoginTask passes the
        // field values in.
        LoginResult response = new LoginResult();
        response.code = -1;
        response.message = "失敗(A3)";

        HttpURLConnection urlConnection = null;
        int httpStatusCode = 0;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            if (serverUrlA3 != null && !serverUrlA3.equalsIgnoreCase("")) {
                // The token and OTPW are appended to the query string without encoding, together
                // with the app's version code from MyApplication.getVersionCode().
                String urlString = serverUrlA3 + "?token=" + token + "&otpw=" + otpw + "&vinfo=" + ((MyApplication)getApplication()).getVersionCode();
                // 網址含有 Token 及 OTPW，僅記錄伺服器位置
                Log.d(TAG, String.format("[%s][%s]<url>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlA3));

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);
                urlConnection.setConnectTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);

                // Reads the reply and builds the result in the same way as loginWithServerA1.
                if ((httpStatusCode = urlConnection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                    StringBuffer strBuf = new StringBuffer();
                    inputStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputStreamReader);
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        strBuf.append(currentLine);
                    }

                    reader.close();
                    reader = null;
                    inputStreamReader.close();
                    inputStreamReader = null;
                    inputStream.close();
                    inputStream = null;

                    String strResponse = strBuf.toString();
                    Log.d(TAG, String.format("[%s][%s]<伺服端回傳>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), strResponse));

                    JSONObject jObject = new JSONObject(strResponse);
                    int result = jObject.getInt("result");
                    String repMessage = jObject.getString("repmsg");

                    // 存入回傳結果
                    response.code = result;
                    response.message = (result == RESULT_CODE_NO_ERROR) ? repMessage : (response.message + "，" + repMessage);

                    if (result != RESULT_CODE_NO_ERROR) {
                        Log.e(TAG, String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), result, repMessage));
                    }
                    else {
                        // On success every profile field is filled from the reply. Any missing key
                        // throws, which the catch turns into "，例外發生" with the code already set.
                        sn = jObject.getString("sn");
                        // snId is recomputed from the new sn on every success, so the two never
                        // disagree after this point.
                        snId = sha1Hex(sn);
                        memberType = jObject.getString("type");
                        // Compared as a string, so only "1" counts; a numeric 1 in the JSON is
                        // still read as "1" by getString.
                        isVip = (jObject.getString("vip").equals("1")) ? true : false;
                        birthday = jObject.getString("birthday");
                        point = jObject.getString("point");
                        personalId = jObject.getString("pid");
                        mobile = jObject.getString("mobile");
                        isBindPhone4G = (jObject.getString("mobiletype").equals("1")) ? true : false;

                        Log.d(TAG, String.format("[%s][%s]<sn>%s <snid>%s <MemberType>%s <IsVip>%b <Birthday>%s <Point>%s <PersonalID>%s <Phone>%s <IsBindPhone_4G>%b", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), sn, snId, memberType, isVip, birthday, point, personalId, mobile, isBindPhone4G));
                    }
                } else {
                    Log.e(TAG, String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), httpStatusCode));
                    response.message += String.format("，與伺服端連線錯誤 %d", httpStatusCode);
                }
            } else {
                // 讀不到A3位置，回傳錯誤
                Log.e(TAG, String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                response.message += "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e) {
            Log.e(TAG, String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            response.message += "，例外發生";
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }

        return response;
    }

    /**
     * 以儲存的 Token 登入自動登入伺服器
     *
     * @return 執行結果
     */
    private LoginResult loginAuto(String token) {
        Log.i(TAG, String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        // Starts as a failure labelled 自動登入 (automatic login). The token may be empty if neither
        // the caller nor MyApplication had one; the request is still sent.
        LoginResult response = new LoginResult();
        response.code = -1;
        response.message = "失敗(自動登入)";

        HttpURLConnection urlConnection = null;
        int httpStatusCode = 0;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            if (serverUrlAutoLogin != null && !serverUrlAutoLogin.equalsIgnoreCase("")) {
                // Only the token and the version code are sent; the member id is resolved
                // separately in AutoLoginTask and never reaches this server.
                String urlString = serverUrlAutoLogin + "?token=" + token + "&vinfo=" + ((MyApplication)getApplication()).getVersionCode();
                // 網址含有 Token，僅記錄伺服器位置
                Log.d(TAG, String.format("[%s][%s]<url>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrlAutoLogin));

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);
                urlConnection.setConnectTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);

                if ((httpStatusCode = urlConnection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                    StringBuffer strBuf = new StringBuffer();
                    inputStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputStreamReader);
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        strBuf.append(currentLine);
                    }

                    reader.close();
                    reader = null;
                    inputStreamReader.close();
                    inputStreamReader = null;
                    inputStream.close();
                    inputStream = null;

                    // The log line that follows masks the token by rewriting the "token" string
                    // value with a regular expression before printing the whole reply.
                    String strResponse = strBuf.toString();
                    // 記錄時隱藏 Token
                    Log.e(TAG, String.format("[%s][%s]伺服端回傳結果 : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), strResponse.replaceAll("\"token\"\\s*:\\s*\"[^\"]*\"", "\"token\":\"***\"")));

                    // Success is result 0, as with A1 and A3. The message is built the same way,
                    // here with the label "失敗(自動登入)".
                    JSONObject jObject = new JSONObject(strResponse);
                    int result = jObject.getInt("result");
                    String repMessage = jObject.getString("repmsg");

                    // 存入回傳結果
                    response.code = result;
                    response.message = (result == RESULT_CODE_NO_ERROR) ? repMessage : (response.message + "，" + repMessage);

                    if (result != RESULT_CODE_NO_ERROR) {
                        Log.e(TAG, String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), result, repMessage));
                    }
                    else {
                        // The auto-login reply carries the same profile fields as the A3 reply,
                        // plus a token.
                        sn = jObject.getString("sn");
                        snId = sha1Hex(sn);
                        memberType = jObject.getString("type");
                        isVip = (jObject.getString("vip").equals("1")) ? true : false;
                        birthday = jObject.getString("birthday");
                        point = jObject.getString("point");
                        // this.token is needed because the parameter shadows the field. The
                        // server's new token replaces the stored one and is what AutoLoginTask
                        // later saves.
                        this.token = jObject.getString("token");
                        personalId = jObject.getString("pid");
                        mobile = jObject.getString("mobile");
                        isBindPhone4G = (jObject.getString("mobiletype").equals("1")) ? true : false;

                        Log.d(TAG, String.format("[%s][%s]<sn>%s <snid>%s <MemberType>%s <IsVip>%b <Birthday>%s <Point>%s <PersonalID>%s <Phone>%s <IsBindPhone_4G>%b", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), sn, snId, memberType, isVip, birthday, point, personalId, mobile, isBindPhone4G));
                        Log.d(TAG, String.format("[%s][%s]<token>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), "***"));
                    }
                } else {
                    Log.e(TAG, String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), httpStatusCode));
                    response.message += String.format("，與伺服端連線錯誤 %d", httpStatusCode);
                }
            } else {
                // 讀不到自動登入伺服器位置，回傳錯誤
                Log.e(TAG, String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                response.message += "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e) {
            // Logs e.toString() rather than getMessage(), so the exception class name appears even
            // when the message is null.
            Log.e(TAG, String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.toString()));
            e.printStackTrace();
            response.message += "，例外發生";
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }

        return response;
    }

    /**
     * 以客戶端 IP 登入 SIM 自動認證伺服器
     *
     * @return 執行結果
     */
    private LoginResult loginSim(String clientIP) {
        Log.i(TAG, String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        LoginResult response = new LoginResult();
        response.code = -1;
        // Starts as a failure labelled 自動認證 (automatic authentication).
        response.message = "失敗(自動認證)";

        HttpURLConnection urlConnection = null;
        int httpStatusCode = 0;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            if (serverUrlSimLogin != null && !serverUrlSimLogin.equalsIgnoreCase("")) {
                // The client IP and version code are the only identity sent. Unlike the token
                // URLs, the full URL is logged because it holds no token.
                String urlString = serverUrlSimLogin + "?ip=" + clientIP + "&vinfo=" + ((MyApplication)getApplication()).getVersionCode();
                Log.d(TAG, String.format("[%s][%s]<url>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), urlString));

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);
                urlConnection.setConnectTimeout(NETWORK_REQUEST_TIMEOUT_MILLISECOND);

                if ((httpStatusCode = urlConnection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                    StringBuffer strBuf = new StringBuffer();
                    inputStream = urlConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputStreamReader);
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        strBuf.append(currentLine);
                    }

                    reader.close();
                    reader = null;
                    inputStreamReader.close();
                    inputStreamReader = null;
                    inputStream.close();
                    inputStream = null;

                    // The raw reply is not logged here, unlike the other request methods.
                    String strResponse = strBuf.toString();

                    JSONObject jObject = new JSONObject(strResponse);
                    int result = jObject.getInt("result");
                    String repMessage = jObject.getString("repmsg");

                    // 存入回傳結果
                    response.code = result;
                    // Success is result 0, and the message is built the same way as in the other
                    // GET steps.
                    response.message = (result == RESULT_CODE_NO_ERROR) ? repMessage : (response.message + "，" + repMessage);

                    if (result != RESULT_CODE_NO_ERROR) {
                        Log.e(TAG, String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), result, repMessage));
                    }
                    else {
                        sn = jObject.getString("sn");
                        snId = sha1Hex(sn);
                        memberType = jObject.getString("type");
                        isVip = (jObject.getString("vip").equals("1")) ? true : false;
                        birthday = jObject.getString("birthday");
                        point = jObject.getString("point");
                        // SIM authentication returns no token, so the field is cleared.
                        // saveMemberInfo then receives "" instead of a token left over from an
                        // earlier login.
                        token = "";
                        personalId = jObject.getString("pid");
                        mobile = jObject.getString("mobile");
                        isBindPhone4G = (jObject.getString("mobiletype").equals("1")) ? true : false;

                        Log.d(TAG, String.format("[%s][%s]<sn>%s <snid>%s <MemberType>%s <IsVip>%b <Birthday>%s <Point>%s <PersonalID>%s <Phone>%s <IsBindPhone_4G>%b", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), sn, snId, memberType, isVip, birthday, point, personalId, mobile, isBindPhone4G));
                    }
                } else {
                    Log.e(TAG, String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), httpStatusCode));
                    response.message += String.format("，與伺服端連線錯誤 %d", httpStatusCode);
                }
            } else {
                // 讀不到 SIM 自動認證伺服器位置，回傳錯誤
                Log.e(TAG, String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                response.message += "，客戶端無法讀取設定參數(伺服器位置)";
            }
        }
        catch (Exception e) {
            Log.e(TAG, String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
            e.printStackTrace();
            response.message += "，例外發生";
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }

        return response;
    }

    /**
     * Returns the lowercase hex SHA-1 of the input, or "" if hashing fails; it never returns null.
     */
    private String sha1Hex(String input) {
        MessageDigest messageDigest;
        String digestString = "";

        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 maps each character to exactly one byte, so input.length() equals the
            // byte count. A character outside Latin-1 becomes '?' and is hashed as that byte.
            messageDigest.update(input.getBytes("iso-8859-1"), 0, input.length());
            byte[] sha1Hash = messageDigest.digest();
            digestString = bytesToHex(sha1Hash);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            digestString = "";
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            digestString = "";
        }

        return digestString;
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. For example, 20 SHA-1
     * bytes become 40 characters.
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = {
                '0','1','2','3',
                '4','5','6','7',
                '8','9','a','b',
                'c','d','e','f' };
        // m is the write position and advances by one per digit, two per byte.
        char[] hexChars = new char[bytes.length * 2];
        int v;
        int m = 0;

        for ( int j = 0; j < bytes.length; j++ ) {
            // 先輸出高 4 位元，再輸出低 4 位元
            v = (bytes[j] >>> 4) & 0xf;
            // The first pass writes the high digit and then loads the low nibble, and the second
            // pass writes it. For 0xAB that is 'a' then 'b'.
            for(int i = 0; i < 2; ++i) {
                hexChars[m++] = hexArray[v];
                v = bytes[j] & 0xf;
            }
        }
        return new String(hexChars);
    }

    /**
     * 以會員帳號密碼進行完整登入的 Task
     */
    public class LoginTask extends AsyncTask<Void, Void, LoginResult> {
        /**
         * The id and password are captured at the time of the tap, so editing the fields while the
         * task runs does not change what is sent.
         */
        private final String memberId;
        private final String password;

        LoginTask(String id, String pw) {
            memberId = id;
            password = pw;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The keyboard is hidden before the modal dialog appears, while a focused view still
            // provides the window token.
            hideKeyboard();
            showProgress(true, "登入中，請稍候......");
        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            // Each step runs only if the previous one returned RESULT_CODE_NO_ERROR. The first
            // failing step's result is returned unchanged, so its label (A1, A2 or A3) tells which
            // step failed.
            LoginResult upladResult = loginWithServerA1();
            if (upladResult.code == RESULT_CODE_NO_ERROR) {
                // Fixed site id sent in the A2 form. The key on the next line is never sent and is
                // only mixed into the checksum.
                String siteId = "YOUR_SITE_ID";
                String checkSumKey = "YOUR_CHECKSUM_KEY";
                // The checksum input is the raw, unencoded values in this exact order: site id,
                // the A1 token just stored in the field, member id, password, key. Changing the
                // order changes the hash.
                String preCheckSum = siteId + token + memberId + password + checkSumKey;
                // The checksum comes from HashUtil.md5 and is sent as chsm. The A2 server answers
                // -92 when it does not match.
                String checkSum = HashUtil.md5(preCheckSum);
                Log.d(TAG, String.format("[%s][%s]afterMD5 : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), checkSum));
                upladResult = postLogin(siteId, token, memberId, password, checkSum);
                if (upladResult.code == RESULT_CODE_NO_ERROR) {
                    // Reads the token and otpw fields that the two earlier steps stored on this
                    // same background thread.
                    upladResult = loginWithOtp(token, otpw);
                }
            }

            return upladResult;
        }

        @Override
        protected void onPostExecute(final LoginResult result) {
            // Runs on the UI thread. Clearing the field first lets attemptLogin start a new
            // attempt after the dialog is dismissed.
            loginTask = null;
            showProgress(false, "");

            // Any failure shows a dialog such as "[錯誤代碼] -93" with the step's message. If
            // closeAfterFail is false, OK only dismisses it and the form stays open for another
            // try.
            if (result.code != RESULT_CODE_NO_ERROR) {
                String message = String.format("[錯誤代碼] %d", result.code);
                message += String.format("\n[錯誤說明] %s", result.message);

                // setCancelable(false) means only the button can close it, so the close-or-stay
                // decision in onClick always runs.
                AlertDialog.Builder builder = new AlertDialog.Builder(MemberLoginActivity.this).setTitle("認證失敗").setMessage(message).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (closeAfterFail) {
                            setResult(Activity.RESULT_FIRST_USER, getIntent());
                            finish();
                        }
                    }
                }).setCancelable(false);

                builder.create().show();
            }
            else if (memberType.equalsIgnoreCase("99")) {
                String message = String.format("[錯誤說明] %s", "帳號為非會員");
                AlertDialog.Builder builder = new AlertDialog.Builder(MemberLoginActivity.this).setTitle("認證失敗").setMessage(message).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (closeAfterFail) {
                            setResult(Activity.RESULT_FIRST_USER, getIntent());
                            finish();
                        }
                    }
                }).setCancelable(false);

                builder.create().show();
            }
            else {
                // Only DISPLAY_TYPE_LOGIN sends "broadcast_login". Any other display type,
                // including an unknown one, sends the refresh broadcast name.
                String actionBroadcastName = (displayType == DISPLAY_TYPE_LOGIN) ? "broadcast_login" : "broadcast_refresh_member_info";
                ((MyApplication) getApplication()).saveMemberInfo(token, sn, snId, memberId, memberType, isVip, birthday, personalId, mobile, point, isBindPhone4G, actionBroadcastName);

                // Finishes only after saveMemberInfo has been called, so the caller sees RESULT_OK
                // with the member data already handed over.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        }

        /**
         * Runs instead of onPostExecute when the task was cancelled, for example from onDestroy;
         * the screen closes as a cancel.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            showProgress(false, "");

            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    }

    /**
     * Token-based login that shows no form. On success it closes with RESULT_OK; on failure it
     * logs out, closes, or offers the form, depending on displayType and closeAfterFail.
     */
    public class AutoLoginTask extends AsyncTask<Void, Void, LoginResult> {
        /**
         * Resolved once in the constructor, so the id saved on success is the one chosen when the
         * task was created.
         */
        private final String memberId;

        /**
         * 決定自動登入使用的會員帳號<br>
         * 有傳入 login_member_id 時使用該會員帳號，否則使用應用程式儲存的會員帳號
         */
        AutoLoginTask() {
            // Runs on the UI thread inside startAutoLogin. A member id passed by the caller wins
            // over the id stored in the application.
            if (!loginMemberId.isEmpty()) {
                // 若有傳入登入的會員帳號，則使用該會員帳號
                memberId = loginMemberId;
            }
            else {
                // 沒有傳入登入的會員帳號，則使用預存會員帳號
                memberId = ((MyApplication) getApplication()).getMemberID();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wording follows displayType. An unrecognized display type gets the plain "please
            // wait" text.
            if (displayType == DISPLAY_TYPE_LOGIN) {
                showProgress(true, "登入中，請稍候......");
            }
            else if (displayType == DISPLAY_TYPE_REFRESH) {
                showProgress(true, "資訊更新中，請稍候......");
            }
            else {
                showProgress(true, "請稍候......");
            }
        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            // The caller's auto_login_token wins. Otherwise the token stored in MyApplication is
            // used, and an empty one is still sent to the server.
            String storeToken = "";

            if (!autoLoginToken.isEmpty()) {
                // 若有傳入登入 Token，則使用該 Token
                storeToken = autoLoginToken;
            }
            else {
                // 沒有傳入登入 Token，則使用應用程式儲存的 Token
                storeToken = ((MyApplication) getApplication()).getMemberToken();
            }

            LoginResult uploadResult = loginAuto(storeToken);

            return uploadResult;
        }

        @Override
        protected void onPostExecute(final LoginResult result) {
            autoLoginTask = null;
            showProgress(false, "");

            // Saves the server's new token along with the member id chosen in the constructor. The
            // broadcast name is chosen as in LoginTask.
            if (result.code == RESULT_CODE_NO_ERROR) {
                // 自動登入成功
                String actionBroadcastName = (displayType == DISPLAY_TYPE_LOGIN) ? "broadcast_login" : "broadcast_refresh_member_info";
                ((MyApplication) getApplication()).saveMemberInfo(token, sn, snId, memberId, memberType, isVip, birthday, personalId, mobile, point, isBindPhone4G, actionBroadcastName);

                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
            else {
                // 自動登入失敗
                if (displayType == DISPLAY_TYPE_LOGIN) {
                    // 畫面為登入，自動登入失敗時先登出
                    ((MyApplication)getApplication()).logout();

                    // In login display mode the member is logged out before this check, so every
                    // failure here clears the session whether the screen closes or not.
                    if (closeAfterFail) {
                        // 登入失敗後，是否直接關閉登入畫面
                        setResult(Activity.RESULT_FIRST_USER, getIntent());
                        finish();
                    }
                    else {
                        // Shows the error code and message. Choosing "重新登入" (log in again) reveals
                        // the form and action bar for a manual full login on this same screen.
                        String message = String.format("[錯誤代碼] %d", result.code);
                        message += String.format("\n[錯誤說明] %s", result.message);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MemberLoginActivity.this)
                                .setTitle("認證失敗，是否重新登入?")
                                .setMessage(message)
                                .setPositiveButton("重新登入", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the form and action bar change; loginType stays
                                        // LOGIN_TYPE_AUTO, so Back stays disabled while Up still
                                        // cancels.
                                        formView.setVisibility(View.VISIBLE);
                                        getSupportActionBar().show();
                                    }
                                })
                                .setNegativeButton("登出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "登出" (log out) closes the screen as a failure; the
                                        // logout has already been done above.
                                        setResult(Activity.RESULT_FIRST_USER, getIntent());
                                        finish();
                                    }
                                })
                                .setCancelable(false);

                        builder.create().show();
                    }
                }
                else {
                    // 畫面為更新會員資訊
                    String message = String.format("[錯誤代碼] %d", result.code);
                    // In refresh mode the dialog shows only the code, no logout happens, and OK
                    // always closes with RESULT_FIRST_USER, whatever closeAfterFail says.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MemberLoginActivity.this).setTitle("更新資訊失敗").setMessage(message).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_FIRST_USER, getIntent());
                            finish();
                        }
                    }).setCancelable(false);

                    builder.create().show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            autoLoginTask = null;
            showProgress(false, "");

            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    }

    public class SimLoginTask extends AsyncTask<Void, Void, LoginResult> {
        /**
         * Saved in place of a member id, because SIM authentication has no typed account.
         */
        private final String authLabel = "( 自動認證 )";

        SimLoginTask() {
        }

        @Override
        protected void onPreExecute() {
            // Chooses the progress text by displayType, the same way AutoLoginTask does.
            super.onPreExecute();
            if (displayType == DISPLAY_TYPE_LOGIN) {
                showProgress(true, "登入中，請稍候......");
            }
            else if (displayType == DISPLAY_TYPE_REFRESH) {
                showProgress(true, "資訊更新中，請稍候......");
            }
            else {
                showProgress(true, "請稍候......");
            }
        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            // If no client IP is available, the task fails at once with code -1 and no request is
            // sent.
            String clientIP = ((MyApplication) getApplication()).getLocalIpAddress(false);
            LoginResult uploadResult;
            if (clientIP.isEmpty()) {
                Log.i(TAG, String.format("[%s][%s]Task Error : 無法取得客戶端 IP", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                uploadResult = new LoginResult();
                uploadResult.code = -1;
                uploadResult.message = "無法取得客戶端 IP";
            }
            else {
                uploadResult = loginSim(clientIP);
            }

            return uploadResult;
        }

        @Override
        protected void onPostExecute(final LoginResult result) {
            simLoginTask = null;
            showProgress(false, "");

            // Saves with an empty token (cleared by loginSim) and authLabel as the member id.
            if (result.code == RESULT_CODE_NO_ERROR) {
                // 自動認證成功
                String actionBroadcastName = (displayType == DISPLAY_TYPE_LOGIN) ? "broadcast_login" : "broadcast_refresh_member_info";
                ((MyApplication) getApplication()).saveMemberInfo(token, sn, snId, authLabel, memberType, isVip, birthday, personalId, mobile, point, isBindPhone4G, actionBroadcastName);

                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
            else {
                // 自動認證失敗
                if (displayType == DISPLAY_TYPE_LOGIN) {
                    // 畫面為登入
                    if (closeAfterFail) {
                        // 登入失敗後，是否直接關閉登入畫面
                        setResult(Activity.RESULT_FIRST_USER, getIntent());
                        finish();
                    }
                    else {
                        // With closeAfterFail false, the form appears directly with no error
                        // dialog, so the user sees no reason for the failure.
                        formView.setVisibility(View.VISIBLE);
                        getSupportActionBar().show();
                    }
                }
                else {
                    // 畫面為更新會員資訊
                    String message = String.format("[錯誤代碼] %d", result.code);
                    // Refresh mode shows only the code and always closes with RESULT_FIRST_USER,
                    // as in AutoLoginTask.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MemberLoginActivity.this).setTitle("更新資訊失敗").setMessage(message).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_FIRST_USER, getIntent());
                            finish();
                        }
                    }).setCancelable(false);

                    builder.create().show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Same cancel handling as the other tasks: clear the field, hide the dialog, and close
            // as a cancel.
            simLoginTask = null;
            showProgress(false, "");

            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fragment_main_point_info, menu);

        // Returning true displays the inflated menu; its point_info_item is handled in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, so no progress window outlives the
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // cancel(true) interrupts any running task so that its onPostExecute, which calls finish
        // and setResult, is skipped. The field is nulled here as well as in onCancelled.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }

        if (autoLoginTask != null) {
            autoLoginTask.cancel(true);
            autoLoginTask = null;
        }

        if (simLoginTask != null) {
            simLoginTask.cancel(true);
            simLoginTask = null;
        }

        super.onDestroy();
    }

    /**
     * Up cancels the login and closes the screen. The info item opens MemberLoginDescActivity and
     * leaves this screen open. Other items go to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionReturn = false;
        switch(item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                actionReturn = true;
                break;
            case R.id.point_info_item:
                Intent intent = new Intent();
                intent.setClass(this, MemberLoginDescActivity.class);
                startActivity(intent);
                actionReturn = true;
                break;
            default:
                actionReturn = super.onOptionsItemSelected(item);
        }

        return actionReturn;
    }
}
