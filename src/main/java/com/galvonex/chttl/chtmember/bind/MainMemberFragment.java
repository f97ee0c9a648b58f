/*
 * Shows the member page and keeps it in step with the login and binding state held by
 * `MyApplication`. `onCreate` reads the point-query server address from a bundled JSON asset into
 * `serverUrl`, and `onCreateView` inflates the layout into `rootView`, wires the buttons and the
 * swipe gesture, then calls `refreshMemberState` to choose between the logged-in and logged-out
 * layouts. When an ID is bound but no point value is cached, `loadMemberPoint` starts a
 * `PointQueryTask` on the application's executor. That task calls `requestMemberPoint` in the
 * background and stores the result back into `MyApplication`; `refreshPointText` or
 * `refreshMemberState` later puts it on screen. Swiping down opens the login screen for request
 * code 1, and `onActivityResult` stops the spinner when it returns.
 */
package com.galvonex.chttl.chtmember.bind;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.chttl.chtmember.MainActivity;
import com.galvonex.chttl.chtmember.MemberBindBirthdayActivity;
import com.galvonex.chttl.chtmember.MemberBindPIDActivity;
import com.galvonex.chttl.chtmember.MemberBindPhoneActivity;
import com.galvonex.chttl.chtmember.MemberLoginActivity;
import com.galvonex.chttl.chtmember.MemberRegisterActivity;
import com.galvonex.chttl.chtmember.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import cht.chttl.test.chtPoint.R;

public class MainMemberFragment extends Fragment {

    /**
     * Non-null only while a point query is outstanding; `loadMemberPoint` checks it so a second
     * query is not started. It is cleared in `onPostExecute`, `onCancelled` and `onDestroy`.
     */
    private PointQueryTask pointQueryTask = null;
    /**
     * Dismissed and reset in `onDestroy` whenever it is non-null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Filled in `onCreate` from the asset key `server_url_qry_point`. It becomes null if the asset
     * cannot be read or parsed, and `requestMemberPoint` then reports missing configuration
     * instead of connecting.
     */
    private String serverUrl = "";
    private boolean loaded = false;
    /**
     * Assigned in `onCreateView`. `setLoginPicture` returns early while it is null, but
     * `refreshMemberState` and `refreshPointText` use it without a check, so they must run after
     * the view is inflated.
     */
    private View rootView = null;
    /**
     * Enabled only in the logged-in branch of `refreshMemberState`. Its spinner is stopped when
     * there is no network, when request 1 returns and in `onDestroy`.
     */
    SwipeRefreshLayout swipeRefresh = null;

    // constructor
    public MainMemberFragment(){
        // Logs the class name and a method name taken from the current thread's stack trace under
        // the shared log tag. The lifecycle methods below repeat this pattern.
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
    }

    /**
     * Factory method that only logs and returns a new instance with no arguments bundle, so the
     * fragment carries no per-instance configuration.
     */
    public static MainMemberFragment newInstance() {
        //　利用工廠方法來取得Fragment實體
        Log.i("ChtMember",String.format("[%s][%s]", "MainMemberFragment", Thread.currentThread().getStackTrace()[2].getMethodName()));

        return new MainMemberFragment();
    }
    /**
     * Result holder passed from the background query to `onPostExecute`. A `repCode` of -1 means
     * no server reply was parsed. Otherwise it holds the server's `rep` value, and `memberPoint`
     * is filled only when `rep` is 1.
     */
    private class QueryResult {
        int repCode;
        String message;
        String memberPoint;
        QueryResult() {
            repCode = -1;
            message = "";
            memberPoint = "";
        }
    }
    /**
     * Performs a blocking HTTP GET for the member's points and never throws, because every failure
     * is caught and folded into the result. `message` starts with a failure text and gets a reason
     * appended to it. For example, HTTP 500 gives repCode -1 and the default text followed by the
     * connection-error suffix with 500. It runs from `PointQueryTask.doInBackground`, off the UI
     * thread.
     */
    private QueryResult requestMemberPoint(String serialNumber) {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        QueryResult result = new QueryResult();
        result.repCode = -1;
        result.message = "點數資料讀取失敗";

        InputStreamReader isr = null;
        BufferedReader br = null;
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            // `serverUrl` is null when `onCreate` failed to load the config, and empty if the
            // config held an empty value; either way no connection is attempted.
            if (serverUrl!=null && !serverUrl.equalsIgnoreCase("")) {

                // The serial number is appended exactly as given and `pid` is left empty; for
                // example, base "…/q" with sn "A1" becomes "…/q?sn=A1&pid=".
                String strUrl = serverUrl + "?sn=" + serialNumber + "&pid=";

                Log.d("ChtMember",String.format("[%s][%s]<url>%s ",
                        getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), strUrl));

                URL url = new URL(strUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                // Both timeouts are 50 seconds, so a dead server can hold the background thread
                // for up to that long per phase.
                urlConnection.setReadTimeout(50000 /* 毫秒 */);
                urlConnection.setConnectTimeout(50000 /* 毫秒 */);

                // `getResponseCode` sends the request and blocks; a network failure throws here
                // and lands in the catch with repCode still -1.
                int nRspCode = urlConnection.getResponseCode();
                // Any non-200 status leaves repCode at -1 and adds the status code to the message.
                if (nRspCode != HttpURLConnection.HTTP_OK) {
                    Log.e("ChtMember",String.format("[%s][%s]HTTP Status code : %d",
                            getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), nRspCode));
                    result.message += String.format("，與伺服端連線錯誤 %d",nRspCode);
                } else {
                    // Lines are concatenated without separators, which is harmless for a JSON
                    // body.
                    StringBuffer buffer = new StringBuffer();
                    in = urlConnection.getInputStream();

                    isr = new InputStreamReader(in, "UTF-8");

                    br = new BufferedReader(isr);

                    // reading strings
                    String line;
                    while ((line = br.readLine()) != null) {
                        buffer.append(line);
                    }

                    // Cleaning up
                    br.close();
                    br = null;
                    isr.close();
                    isr = null;
                    in.close();
                    in = null;

                    String strContent = buffer.toString();

                    Log.d("ChtMember",String.format("[%s][%s]<伺服端回傳>%s ",
                            getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), strContent));

                    // 伺服端回傳JSON: rep, repmsg, mempnt
                    JSONObject json = new JSONObject(strContent);

                    // `getInt` and `getString` throw `JSONException` if a key is missing. Because
                    // `repCode` is assigned only after both reads succeed, a reply without `rep`
                    // or `repmsg` leaves repCode at -1.
                    int rep = json.getInt("rep");
                    String jMessage = json.getString("repmsg");
                    result.repCode = rep;
                    // For rep 0 the server message replaces the default text. For any other value,
                    // 1 included, it is appended after a full-width comma.
                    if (result.repCode==0) {
                        result.message = jMessage;
                    } else {
                        result.message += "，" + jMessage;
                    }

                    // Only rep 1 carries points. If `mempnt` is then missing, the exception
                    // reaches the catch with repCode already 1 and `memberPoint` still empty.
                    if(rep!=1) {
                        Log.e("ChtMember",String.format("[%s][%s]伺服端回傳結果 : <rep>%d <repmsg>%s",
                                getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), rep, jMessage));
                    } else {
                        result.memberPoint = json.getString("mempnt");
                        Log.d("ChtMember",String.format("[%s][%s]<member point>%s",
                                getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), result.memberPoint));
                    }
                }
            } else {
                Log.e("ChtMember",String.format("[%s][%s]客戶端無法讀取設定參數(伺服器位置)", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                result.message += "，客戶端無法讀取設定參數(伺服器位置)";
            }
        } catch (Exception ex) {
            // Catches URL, I/O and JSON errors alike and only appends a generic suffix, so callers
            // learn the exact cause only from the log.
            Log.e("ChtMember",String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex.getMessage()));
            ex.printStackTrace();
            result.message += "，例外發生";
        } finally {
            // Each close runs in its own try so that a failure in one does not skip the rest;
            // disconnect comes last, after the streams that depend on the connection.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception ex2) {
                Log.e("ChtMember",String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
            }
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (Exception ex2) {
                Log.e("ChtMember",String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex2) {
                Log.e("ChtMember",String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
            }
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception ex2) {
                Log.e("ChtMember",String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex2.getMessage()));
            }
        }
        return  result;
    }

    /**
     * One-shot background query bound to a serial number; a new instance is made for every load,
     * as `AsyncTask` instances cannot be re-executed.
     */
    public class PointQueryTask extends AsyncTask<Void, Void, QueryResult> {

        /**
         * Captured when the task is created so that `onPostExecute` can discard the result if a
         * different user is active by the time it returns.
         */
        private final String serialNumber;

        PointQueryTask(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        /**
         * Adds nothing before execution; there is no UI to show at start.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final QueryResult result) {

            // Runs on the UI thread. It clears the pending reference first so a later
            // `loadMemberPoint` can start again, then stores the point only when rep is 1 and the
            // application's current SN still matches (case-insensitively). It does not touch the
            // views itself.
            pointQueryTask = null;

            // 確認目前使用者
            if(result.repCode == 1 && ((MyApplication)getActivity().getApplication()).getSN().equalsIgnoreCase(serialNumber)) {
                // 更新點數
                ((MyApplication)getActivity().getApplication()).setPoint(result.memberPoint);
            }
        }

        /**
         * Called instead of `onPostExecute` after `cancel(true)` in `onDestroy`, so no result is
         * written to the application once the fragment is gone.
         */
        @Override
        protected void onCancelled() {
            pointQueryTask = null;
        }

        @Override
        protected QueryResult doInBackground(Void... params) {
            // Runs on the executor thread and delegates everything to `requestMemberPoint`, which
            // already converts failures into a result.
            return requestMemberPoint(serialNumber);
        }
    }

    /**
     * Starts at most one point query at a time and does nothing when no serial number is stored.
     * It uses the application's shared executor rather than the default serial `AsyncTask`
     * executor.
     */
    private void loadMemberPoint() {

        if(pointQueryTask==null) {

            String sn = ((MyApplication) getActivity().getApplication()).getSN();
            // `getSN` is assumed non-null here; an empty string means no account to query.
            if (!sn.isEmpty()) {
                pointQueryTask = new PointQueryTask(sn);

                pointQueryTask.executeOnExecutor(((MyApplication) getActivity().getApplication()).getExecutorService(), (Void) null);
            }
        }
    }

    /**
     * Rebuilds the member section from the values cached in `MyApplication`. A binding counts as
     * done when its stored string is non-empty. Needs `rootView` and `swipeRefresh` to be set by
     * `onCreateView` and the fragment to be attached.
     */
    public void refreshMemberState() {

        boolean isLogin = ((MyApplication)getActivity().getApplication()).hasLogined();
        boolean isBindBirthday = !((MyApplication)getActivity().getApplication()).getBirthday().isEmpty();
        boolean isBindPhone = !((MyApplication)getActivity().getApplication()).getPhone().isEmpty();
        boolean isBindPersonalID = !((MyApplication)getActivity().getApplication()).getPersonalID().isEmpty();

        Log.i("ChtMember",String.format("[%s][%s]<isLogin>%b <isBindBirthday>%b <isBindPhone>%b <isBindPersonalID>%b",
                getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(),
                isLogin, isBindBirthday, isBindPhone, isBindPersonalID));

        // The two layouts are toggled with INVISIBLE rather than GONE, so the hidden one still
        // takes its space in the layout.
        if(isLogin) {

            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.login_layout);
            layout.setVisibility(View.VISIBLE);
            layout = (ViewGroup) rootView.findViewById(R.id.logout_layout);
            layout.setVisibility(View.INVISIBLE);

            // Swipe-to-refresh re-runs login, so it is offered only to a logged-in member.
            swipeRefresh.setEnabled(true);

            // 會員帳號
            String memberID = ((MyApplication)getActivity().getApplication()).getMemberID();
            TextView txtView = (TextView) rootView.findViewById(R.id.txtMemberID);
            txtView.setText("會員帳號："+memberID);
            // 會員等級
            String memberType = ((MyApplication)getActivity().getApplication()).getMemberType();
            txtView = (TextView) rootView.findViewById(R.id.txtMemberType);
            // Maps type "0" and "1" to their two display labels; any other value shows an empty
            // label.
            txtView.setText(memberType.equals("0")?"普級會員":(memberType.equals("1")?"白金會員":""));
            // 會員壽星
            String birthday = ((MyApplication)getActivity().getApplication()).getBirthday();
            String birth = "";
            try {
                // Takes characters 5 and 6 as the month, so "1990-07-15" gives "07" followed by
                // the month and birthday-member label. A string shorter than 7 characters throws,
                // and the empty catch leaves the text blank.
                birth = birthday.substring(5, 7) + "月份" + " 會員壽星";
            } catch(Exception ex1) {}
            txtView = (TextView) rootView.findViewById(R.id.txtBirthday);
            txtView.setText(birth);
            // When no birthday is bound, the text is hidden and the bind button shown instead;
            // otherwise the reverse.
            if(isBindBirthday) {
                // 已綁定
                txtView = (TextView) rootView.findViewById(R.id.txtBirthday);
                txtView.setVisibility(View.VISIBLE);
                Button btn = (Button) rootView.findViewById(R.id.btnBindBirthday);
                btn.setVisibility(View.GONE);
            } else {
                // 未綁定
                txtView = (TextView) rootView.findViewById(R.id.txtBirthday);
                txtView.setVisibility(View.GONE);
                Button btn = (Button) rootView.findViewById(R.id.btnBindBirthday);
                btn.setVisibility(View.VISIBLE);
            }

            // The ID card, with its masked ID, VIP flag and point text, is shown only when a
            // personal ID is bound.
            if(isBindPersonalID) {
                // 已綁定
                CardView cardView = (CardView) rootView.findViewById(R.id.cardPersonalID);
                cardView.setVisibility(View.VISIBLE);
                Button btn = (Button) rootView.findViewById(R.id.btnBindPersonalID);
                btn.setVisibility(View.GONE);

                // 身分證ID
                String strPersonalID = ((MyApplication)getActivity().getApplication()).getPersonalID();
                String strPersonalID_View = "";
                // Chooses how many leading characters stay visible. Length 0–1 shows everything,
                // 2–4 keeps only the first character, and 5 or more masks the last four. For
                // example "X12345678" (9) gives "X1234****", "AB12" gives "A***" and "A" stays
                // "A".
                int nPlainSize, nMaskSize;
                int len = strPersonalID.length();
                if (len<=1) {
                    nPlainSize = len;
                    nMaskSize = 0;
                } else if(len>=5){
                    nPlainSize = len - 4;
                    nMaskSize = 4;
                } else {
                    nPlainSize = 1;
                    nMaskSize = len - 1;
                }
                for (int i = 0; i < nPlainSize; i++) {
                    strPersonalID_View += strPersonalID.charAt(i);
                }
                for (int i = 0; i < nMaskSize; i++) {
                    strPersonalID_View += "*";
                }
                txtView = (TextView) rootView.findViewById(R.id.txtPersonalID);
                txtView.setText("您的身分證證號："+strPersonalID_View);

                // VIP
                if(((MyApplication)getActivity().getApplication()).isVIP()) {
                    txtView = (TextView) rootView.findViewById(R.id.txtVIP);
                    txtView.setVisibility(View.VISIBLE);
                } else {
                    txtView = (TextView) rootView.findViewById(R.id.txtVIP);
                    txtView.setVisibility(View.GONE);
                }

                // 歡樂點
                String strPoint = ((MyApplication)getActivity().getApplication()).getPoint();
                // A cached point is shown directly. Otherwise a placeholder is shown and a query
                // is started; its result reaches the screen only through a later
                // `refreshPointText` or `refreshMemberState` call.
                if (!strPoint.isEmpty()) {
                    txtView = (TextView) rootView.findViewById(R.id.txtPoint);
                    txtView.setText("歡樂點 "+strPoint+"點");
                } else {
                    txtView = (TextView) rootView.findViewById(R.id.txtPoint);
                    txtView.setText("歡樂點     點");

                    // 進行點數的讀取
                    loadMemberPoint();
                }

            } else {
                // 未綁定
                CardView cardView = (CardView) rootView.findViewById(R.id.cardPersonalID);
                cardView.setVisibility(View.GONE);
                Button btn = (Button) rootView.findViewById(R.id.btnBindPersonalID);
                btn.setVisibility(View.VISIBLE);
            }

            // The phone card shows the stored number unmasked when it is bound; otherwise the card
            // is hidden and the bind button shown.
            if(isBindPhone) {
                // 已綁定
                CardView cardView = (CardView) rootView.findViewById(R.id.cardPhone);
                cardView.setVisibility(View.VISIBLE);

                Button btn = (Button) rootView.findViewById(R.id.btnBindPhone);
                btn.setVisibility(View.GONE);

                String phone = ((MyApplication)getActivity().getApplication()).getPhone();
                txtView = (TextView) rootView.findViewById(R.id.txtPhone);
                txtView.setText("手機號碼：" + phone);
            } else {
                // 未綁定
                CardView cardView = (CardView) rootView.findViewById(R.id.cardPhone);
                cardView.setVisibility(View.GONE);
                Button btn = (Button) rootView.findViewById(R.id.btnBindPhone);
                btn.setVisibility(View.VISIBLE);
            }

        } else {

            // Logged out: the logged-out layout is shown and swipe-to-refresh is disabled, since
            // there is no account to re-login.
            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.login_layout);
            layout.setVisibility(View.INVISIBLE);
            layout = (ViewGroup) rootView.findViewById(R.id.logout_layout);
            layout.setVisibility(View.VISIBLE);

            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * Repaints only the point text from the application cache, using the same wording as
     * `refreshMemberState` but without starting a query. Requires `rootView`.
     */
    public void refreshPointText() {

        String strPoint = ((MyApplication)getActivity().getApplication()).getPoint();
        if (!strPoint.isEmpty()) {
            TextView txtView = (TextView) rootView.findViewById(R.id.txtPoint);
            txtView.setText("歡樂點 "+strPoint+"點");
        } else {
            TextView txtView = (TextView) rootView.findViewById(R.id.txtPoint);
            txtView.setText("歡樂點     點");
        }
    }

    // 將Layout給Inflate出來，建立Fragment的畫面
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, wires every listener, applies the member state and the pictures, and
        // returns the view. Everything else that touches views depends on this having run.
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        // 利用LayoutInflater來Inflate由XML所設計好的Layout，取出View物件
        rootView = (View) inflater.inflate(
                R.layout.fragment_main_member, container, false);

        // Swipe
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        /*
		 * Sets up a listener that is invoked when the user
		 * performs a swipe-to-refresh gesture.
		 */
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    // A swipe re-runs login. Without a network, the spinner is stopped at once and
                    // a non-cancelable notice with a no-op OK button is shown.
                    @Override
                    public void onRefresh() {
                        if (!((MyApplication) getActivity().getApplication()).isNetworkAvailable()) {
                            swipeRefresh.setRefreshing(false);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("未開啟網路服務")
                                    .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false).create().show();
                        } else {
                            // If the stored member ID equals the automatic-authentication label,
                            // login_type 3 is used; otherwise 2. The request is made from the
                            // fragment with code 1 so that the result returns to this fragment's
                            // `onActivityResult`, which ends the spinner.
                            String strMemberID = ((MyApplication)getActivity().getApplication()).getMemberID();

                            Intent intent = new Intent();
                            intent.setClass(getActivity(), MemberLoginActivity.class);
                            Bundle bundle = new Bundle();
                            if (strMemberID.equalsIgnoreCase("( 自動認證 )")) {
                                bundle.putInt("login_type", 3);
                            } else {
                                bundle.putInt("login_type", 2);
                            }
                            bundle.putInt("display_type", 2);
                            bundle.putBoolean("close_after_fail", false); // 登入失敗後不關閉頁面
                            intent.putExtras(bundle);
                            MainMemberFragment.this.startActivityForResult(intent, 1);
                        }
                    }
                }
        );

        // 會員狀態的判斷
        refreshMemberState();

        // 將Button加入監聽
        Button button = (Button) rootView.findViewById(R.id.btnLogin);
        // The explicit login button uses login_type 1 with a plain `startActivity`, so no result
        // comes back here. It also checks the network first.
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!((MyApplication) getActivity().getApplication()).isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("未開啟網路服務")
                            .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false).create().show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MemberLoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("login_type", 1);
                    bundle.putBoolean("close_after_fail", false); // 登入失敗後不關閉頁面
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // 將Button加入監聽
        button = (Button) rootView.findViewById(R.id.btnRegister);
        // Registration, like each bind button below, shows the same no-network notice or else
        // launches its screen without waiting for a result.
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!((MyApplication) getActivity().getApplication()).isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("未開啟網路服務")
                            .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false).create().show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MemberRegisterActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 將Button加入監聽
        button = (Button) rootView.findViewById(R.id.btnBindBirthday);
        // Opens the birthday-binding screen.
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!((MyApplication) getActivity().getApplication()).isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("未開啟網路服務")
                            .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false).create().show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MemberBindBirthdayActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 將Button加入監聽
        button = (Button) rootView.findViewById(R.id.btnBindPersonalID);
        // Opens the personal-ID-binding screen.
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!((MyApplication) getActivity().getApplication()).isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("未開啟網路服務")
                            .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false).create().show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MemberBindPIDActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 將Button加入監聽
        button = (Button) rootView.findViewById(R.id.btnBindPhone);
        // Opens the phone-binding screen.
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!((MyApplication) getActivity().getApplication()).isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("未開啟網路服務")
                            .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false).create().show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MemberBindPhoneActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Hands navigation to the hosting activity, so this fragment must be attached to a
        // `MainActivity`, as the casts here require.
        button = (Button) rootView.findViewById(R.id.btnDevice);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                ((MainActivity)getActivity()).showDevicePage();
            }
        });

        // 將Imageview加入監聽
        ImageView imgView = (ImageView) rootView.findViewById(R.id.imgDefaultLoginPicture);
        // Both avatar images pass 1 to `selectLoginImage`, so tapping either the default or the
        // member picture has the same effect.
        imgView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                ((MainActivity)getActivity()).selectLoginImage(1);
            }
        });

        // 將Imageview加入監聽
        imgView = (ImageView) rootView.findViewById(R.id.imgMemberLoginPicture);
        imgView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                ((MainActivity)getActivity()).selectLoginImage(1);
            }
        });

        // A tap on the surrounding group passes 2 instead of 1. Afterwards `setLoginPicture`
        // receives the activity's current `loginPicture` and `loginBackground` fields.
        View parent = (View) rootView.findViewById(R.id.groupParent);
        parent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity)getActivity()).selectLoginImage(2);
            }
        });

        // 由MainActivity來決定背景圖和登入頭像
        setLoginPicture(((MainActivity) getActivity()).loginPicture, ((MainActivity) getActivity()).loginBackground);

        // 回傳取得的View給Activity
        return rootView;
    }

    /**
     * Handles only request code 1, the swipe-triggered login. It stops the spinner whatever the
     * result code is, then lets the superclass see the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("ChtMember",String.format("[%s][%s] 1st", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        switch (requestCode) {
            case 1:
                Log.i("ChtMember",String.format("[%s][%s] 2nd", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

                swipeRefresh.setRefreshing(false);

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * `onAttach`, `onDetach`, `onStart`, `onStop`, `onSaveInstanceState`, `onDestroyView`,
     * `onResume` and `onPause` only log and defer to the superclass.
     */
    @Override
    public void onAttach(Context activity) {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onAttach(activity);
    }

    /**
     * Loads the point-query address before any view exists. `getActivity` is usable here because
     * attachment precedes `onCreate`.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onCreate(savedInstanceState);

        // 取得伺服器位置
        try {
            // Sizes the buffer with `available()` and fills it with a single `read`, then decodes
            // it with the platform default charset.
            InputStream is = getActivity().getAssets().open("cht_service_config.json");
            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Convert the buffer into a string.
            String json = new String(buffer);

            JSONObject jo = new JSONObject(json);
            serverUrl = jo.getString("server_url_qry_point");

        } catch (Exception e) {  // Catch the read or parse exception
            // Any read or parse failure yields a null address, which `requestMemberPoint` later
            // reports as missing configuration.
            serverUrl = null;
        }

        Log.d("ChtMember",String.format("[%s][%s]<server_url_qry_point> %s",
                getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrl));
    }

    @Override
    public void onDetach() {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onDetach();
    }

    @Override
    public void onStart() {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        super.onPause();
    }

    /**
     * Stops the spinner, dismisses any dialog and cancels a pending query with interruption, so
     * `onCancelled` runs instead of `onPostExecute`. `swipeRefresh` is dereferenced without a
     * check, so this relies on `onCreateView` having run.
     */
    @Override
    public void onDestroy() {
        Log.i("ChtMember",String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        swipeRefresh.setRefreshing(false);

        // dismiss progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(pointQueryTask!=null) {
            pointQueryTask.cancel(true);
            pointQueryTask = null;
        }

        super.onDestroy();
    }

    // 進行頭像和背景的呈現
    public void setLoginPicture(Bitmap picture, BitmapDrawable background) {

        // Returns silently when called before `onCreateView` has inflated the view; `onCreateView`
        // applies the activity's pictures itself once the view exists.
        if (rootView==null) return;

        // A null picture shows the default avatar and clears the member image so the old bitmap is
        // not kept. A non-null picture swaps the visibility and displays it.
        if (picture==null) {
            ImageView imgView = (ImageView) rootView.findViewById(R.id.imgDefaultLoginPicture);
            imgView.setVisibility(View.VISIBLE);

            imgView = (ImageView) rootView.findViewById(R.id.imgMemberLoginPicture);
            imgView.setVisibility(View.INVISIBLE);

            imgView = (ImageView) rootView.findViewById(R.id.imgMemberLoginPicture);
            imgView.setImageDrawable(null);
        } else {
            ImageView imgView = (ImageView) rootView.findViewById(R.id.imgDefaultLoginPicture);
            imgView.setVisibility(View.INVISIBLE);

            imgView = (ImageView) rootView.findViewById(R.id.imgMemberLoginPicture);
            imgView.setVisibility(View.VISIBLE);

            imgView = (ImageView) rootView.findViewById(R.id.imgMemberLoginPicture);
            imgView.setImageBitmap(picture);
        }

        // 背景
        if (background==null) {
            // A null background falls back to the bundled `member_bg_01` drawable.
            ImageView imgView = (ImageView) rootView.findViewById(R.id.imgLoginBackground);
            imgView.setImageResource(R.drawable.member_bg_01);
        } else {
            ImageView imgView = (ImageView) rootView.findViewById(R.id.imgLoginBackground);
            imgView.setImageDrawable(background);
        }
    }
}
