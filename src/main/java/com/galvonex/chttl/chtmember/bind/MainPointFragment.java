/*
 * Shows a bound member's point balance and a short list of recent point transactions, fetched over
 * HTTPS from a server whose trust is limited to three certificates bundled as assets. onCreate
 * reads the certificate file names and base URL from an asset config file. onCreateView picks a
 * bound or unbound layout from the personal ID. A swipe or onFragmentShown calls loadPoints, which
 * runs requestJson on the application's executor through DownloadWebpageTask, and updateView
 * renders the result on the main thread. downloadTask, pointsLoaded and jsonResult are shared
 * between these steps and keep at most one request running at a time.
 */
package com.galvonex.chttl.chtmember.bind;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.MainActivity;
import com.galvonex.chttl.chtmember.MemberBindPIDActivity;
import com.galvonex.chttl.chtmember.MyApplication;
import com.galvonex.chttl.chtmember.PointDescActivity;
import com.galvonex.chttl.chtmember.PointDetailActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the MainActivity callback so the activity can report when this page is shown or
 * hidden; onFragmentShown drives the first automatic load for each created view.
 */
public class MainPointFragment extends Fragment
implements MainActivity.MainActivityCallback {
    private ProgressDialog progressDialog = null;
    private View rootView;
    /**
     * True once a response with rep "1" has been rendered; reset in onCreateView so each new view
     * loads again.
     */
    private boolean pointsLoaded = false;
    /**
     * loadPoints appends "sn=...&pid=..." straight after this value, so it must already end with
     * the query separator.
     */
    private String serverUrlPoint;

    /**
     * Asset file names of the server, public and root certificates; these and serverUrlPoint stay
     * null if the config asset cannot be read in onCreate.
     */
    private String serverCertificateFile;
    private String publicCertificateFile;
    private String rootCertificateFile;

    /**
     * Null until the bound layout has been inflated; onFragmentShown checks it before starting the
     * spinner.
     */
    SwipeRefreshLayout swipeRefresh = null;

    LinearLayout descLayout;
    LinearLayout contentLayout;

    /**
     * Raw body of the last response that parsed as JSON, handed to PointDetailActivity; a later
     * failed request leaves the earlier body in place.
     */
    private String jsonResult;

    public static MainPointFragment newInstance() {
        return new MainPointFragment();
    }

    /**
     * Non-null while a request is running; loadPoints and onFragmentShown return early while it is
     * set, and updateView clears it.
     */
    DownloadWebpageTask downloadTask = null;
    /**
     * Runs on the background thread and returns a JSONObject in every path: the parsed body on
     * success, otherwise rep -1 for a body under 10 characters, -2 for unparsable JSON, -3 for a
     * non-200 status and -4 for any exception. updateView treats everything except rep "1" as a
     * failure and shows repmsg.
     */
    private JSONObject requestJson(String url) {
        JSONObject resultJson = null;
        InputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader bufReader = null;
        HttpsURLConnection conn = null;

        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // getActivity() is called off the main thread; if the fragment has been detached it
            // returns null, and the resulting exception ends in the rep -4 branch.
            InputStream serverCaInput = getActivity().getAssets().open(serverCertificateFile);
            Certificate ca_server;
            try {
                ca_server = cf.generateCertificate(serverCaInput);
            } finally {
                serverCaInput.close();
            }

            InputStream publicCaInput = getActivity().getAssets().open(publicCertificateFile);
            Certificate ca_public;
            try {
                ca_public = cf.generateCertificate(publicCaInput);
            } finally {
                publicCaInput.close();
            }

            InputStream rootCaInput = getActivity().getAssets().open(rootCertificateFile);
            Certificate ca_root;
            try {
                ca_root = cf.generateCertificate(rootCaInput);
            } finally {
                rootCaInput.close();
            }

// Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null arguments creates an empty store, which must happen before any
            // setCertificateEntry call.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("root", ca_root);
            keyStore.setCertificateEntry("public", ca_public);
            keyStore.setCertificateEntry("cht", ca_server);

// Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // With this store the trust manager accepts only chains ending in the three
            // certificates above, not the device's system CAs.
            tmf.init(keyStore);

// Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            // Replaces the process-wide default, so this connection and every HttpsURLConnection
            // opened later in the app use this socket factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

            URL url_new = new URL(url);
            conn = (HttpsURLConnection) url_new.openConnection();
            // Each limit is 60 seconds; a timeout throws and is reported as rep -4.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // Sends the GET request and blocks until the status line arrives.
            int response = conn.getResponseCode();
            String serverMsg = "";

            if (response == 200) {
                is = conn.getInputStream();

                isReader = new InputStreamReader(is, "UTF-8");

                bufReader = new BufferedReader(isReader);

                String line = "";

                // readLine drops line terminators, so the lines are joined without newlines, which
                // JSON parsing tolerates.
                while ((line = bufReader.readLine()) != null) {
                    serverMsg += line;
                }

                bufReader.close();

                isReader.close();

                is.close();

                conn.disconnect();

                Log.d("MainPointFragment", "serverResponseString="+serverMsg);

                // For example, a body of "{}" is only 2 characters and becomes rep -1 without any
                // parse attempt.
                if (serverMsg.length() < 10) {
                    Log.d("MainPointFragment", "readString.length() < 10");
                    resultJson = new JSONObject();
                    resultJson.put("rep", "-1");
                    resultJson.put("repmsg", "取得資料失敗!");
                } else {
                    try {
                        resultJson = new JSONObject(serverMsg);
                        // Stored only after a successful parse, whatever rep value the server
                        // sent.
                        jsonResult = serverMsg;
                    } catch (Exception Ex) {
                        Log.d("MainPointFragment", "JSON parse error="+Ex.toString());
                        resultJson = new JSONObject();
                        resultJson.put("rep", "-2");
                        resultJson.put("repmsg", "資料解析失敗!");
                    }
                }
            } else {
                // The second getResponseCode call returns the status already read, without another
                // request.
                Log.e("MainPointFragment", "HttpsURLConnection ResponseCode=" + conn.getResponseCode());

                conn.disconnect();

                resultJson = new JSONObject();
                resultJson.put("rep", "-3");
                resultJson.put("repmsg", "連接伺服器失敗!");
            }
        } catch (Exception e) {
            // Each close is wrapped on its own so that one failing close does not skip the rest.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception Ex) {}
            }

            if (isReader != null) {
                try {
                    isReader.close();
                } catch (Exception Ex) {}
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception Ex) {}
            }

            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception Ex) {}
            }

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            Log.d("MainPointFragment", e.toString());

            e.printStackTrace();

            resultJson = new JSONObject();

            // put with a literal key and string value will not fail here, but it declares the
            // checked JSONException, so the try is needed.
            try {
                resultJson.put("rep", "-4");
                resultJson.put("repmsg", "連接伺服器錯誤!");
            } catch (Exception Ex) {
                ;
            }
        }

        return resultJson;
    }

    /**
     * Called from a swipe and from onFragmentShown; it only shows the "downloading" text and
     * starts the task, and the spinner is stopped later in updateView.
     */
    public void loadPoints() {
        Log.d("MainPointFragment", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        if (downloadTask != null) {
            Log.d("MainPointFragment", String.format("[%s][%s] mDownloadWebpageTask != null", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
            return;
        }

        MyApplication aPP = (MyApplication)getActivity().getApplication();
        String pid = aPP.getPersonalID();

        // Only a bound member is queried; with an empty pid nothing is started.
        if (pid.length() > 0) {
            descLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
            descTextView.setText("資料下載中...");

            String sn = aPP.getSN();
            // For example, base "B?" with sn "A1" and pid "X9" gives "B?sn=A1&pid=X9"; the values
            // are appended as they are, without URL encoding.
            String url = serverUrlPoint+"sn="+sn+"&pid="+pid;

            downloadTask = new DownloadWebpageTask();
            // Runs on the application's shared ExecutorService instead of AsyncTask's default
            // serial executor.
            downloadTask.executeOnExecutor(((MyApplication) getActivity().getApplication()).getExecutorService(), url);
        }
    }

    /**
     * Raw AsyncTask: params[0] carries the URL string and the result is the JSONObject from
     * requestJson.
     */
    private class DownloadWebpageTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestJson((String)params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so updateView may touch the views directly.
            updateView((JSONObject)result);
        }

        protected void updateView(JSONObject json) {
            // Cleared first, so a later loadPoints can start even if rendering below throws.
            downloadTask = null;

            swipeRefresh.setRefreshing(false);

            try {
                // getString throws if a key is missing, and that path shows the generic message in
                // the catch below; each failure object from requestJson does carry a rep key.
                if (json.getString("rep").equalsIgnoreCase("1")) {
                    descLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                    TextView textView = (TextView) rootView.findViewById(R.id.mempnt);
                    textView.setText(json.getString("mempnt") + " 點");

                    MyApplication aPP = (MyApplication) getActivity().getApplication();
                    // The balance is also stored on the application object, not only displayed.
                    aPP.setPoint(json.getString("mempnt"));

                    textView = (TextView) rootView.findViewById(R.id.exprpnt);
                    textView.setText(json.getString("exprpnt") + " 點");

                    JSONArray jsonArray = json.getJSONArray("pointlist");
                    JSONObject jsonObject;

                    if (jsonArray.length() > 0) {
                        List<String> txdateList = new ArrayList<String>();
                        List<String> txamtList = new ArrayList<String>();
                        List<String> cmpNameList = new ArrayList<String>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);

                            txdateList.add(jsonObject.getString("txdate"));

                            // Compared as text: addpnt "50" gives "+50", while addpnt "0" with
                            // subpnt "30" gives "-30"; a value such as "0.0" counts as non-zero.
                            if (!jsonObject.getString("addpnt").equalsIgnoreCase("0")) {
                                txamtList.add("+" + jsonObject.getString("addpnt"));
                            } else {
                                txamtList.add("-" + jsonObject.getString("subpnt"));
                            }

                            cmpNameList.add(jsonObject.getString("cmpname"));
                        }

                        String[] txdateArray;
                        String[] txamtArray;
                        String[] cmpNameArray;

                        // Show at most five entries
                        if (jsonArray.length() >= 5) {
                            txdateArray = new String[5];
                            txamtArray = new String[5];
                            cmpNameArray = new String[5];
                        } else {
                            txdateArray = new String[jsonArray.length()];
                            txamtArray = new String[jsonArray.length()];
                            cmpNameArray = new String[jsonArray.length()];
                        }

                        // Copies the first entries in server order: 8 items fill indexes 0 to 4,
                        // and 3 items fill 0 to 2.
                        for (int i = 0; i < txdateArray.length; i++) {
                            txdateArray[i] = txdateList.get(i);
                            txamtArray[i] = txamtList.get(i);
                            cmpNameArray[i] = cmpNameList.get(i);
                        }

                        PointBookListFragment pointBookListFragment = PointBookListFragment.newInstance(
                                txdateArray, txamtArray, cmpNameArray);

                        // replace swaps out any list from an earlier load instead of stacking a
                        // second one in the same container.
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.pointBookListFragment, pointBookListFragment);
                        fragmentTransaction.commit();

                        NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.pointNestedScrollView);

                        // Scroll back to the top after a short delay
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.pointNestedScrollView);
                                scrollView.scrollTo(0, 0);
                                Log.d("MainPointFragment", "scrollTo(0,0)");
                            }
                        }, 150);
                    }

                    // Set only on rep "1". After this onFragmentShown() no longer reloads by itself, but a
                    // swipe still calls loadPoints directly.
                    pointsLoaded = true;
                } else {
                    // A non-"1" rep leaves pointsLoaded false, so the next onFragmentShown tries
                    // again; the server's repmsg is appended to the pull-to-refresh prompt.
                    descLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
                    descTextView.setText("伺服器忙線中,請下拉重新整理！" + json.getString("repmsg"));
                }
            } catch (Exception Ex) {
                // Reached on a missing key, a wrong value type or any other rendering error; shows
                // the prompt without a server message.
                descLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                TextView descTextView = (TextView)rootView.findViewById(R.id.descTextView);
                descTextView.setText("伺服器忙線中,請下拉重新整理！");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MainPointFragment", "onCreateView()");

        pointsLoaded = false;
        // Lists added to an earlier view are dropped: this layout may have no place for them, and
        // the member may have changed since.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            getChildFragmentManager().beginTransaction().remove(child).commitNowAllowingStateLoss();
        }

        // The layout is chosen once per view creation. swipeRefresh, descLayout and contentLayout
        // are set only in the bound branch; loadPoints relies on its pid check, and
        // onFragmentShown also on swipeRefresh being set, to avoid touching them otherwise.
        if (((MyApplication)getActivity().getApplication()).getPersonalID().length() > 0) {
            // Bound branch: only this layout has the swipe, description and content views that
            // loadPoints and updateView use.
            rootView = inflater.inflate(R.layout.fragment_main_point, container, false);

            Button showAllButton = (Button) rootView.findViewById(R.id.showAllButton);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // jsonResult is null if no response has parsed yet, and PointDetailActivity
                    // then receives a null extra.
                    intent.putExtra("json_result", jsonResult);
                    intent.setClass(getActivity(), PointDetailActivity.class);
                    getActivity().startActivity(intent);
                }
            });

            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
            // A swipe calls loadPoints directly; if a task is already running, loadPoints returns
            // at once and that task's updateView stops the spinner.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.d("MainPointFragment", "onRefresh()");

                    loadPoints();
                }
            });

            descLayout = (LinearLayout) rootView.findViewById(R.id.descLinearLayout);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLinearLayout);
        } else {
            // Unbound branch: only offers the button that opens MemberBindPIDActivity, and no
            // request is made.
            rootView = inflater.inflate(R.layout.fragment_main_not_bind_pid, container, false);

            Button button = (Button) rootView.findViewById(R.id.deviceFragmentButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent();
                    intent.setClass(getActivity(), MemberBindPIDActivity.class);
                    startActivity(intent);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onFragmentShown() {
        Log.d("MainPointFragment", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));

        if (downloadTask == null) {
            MyApplication aPP = (MyApplication) getActivity().getApplication();
            String pid = aPP.getPersonalID();

            if (swipeRefresh != null && pid.length() > 0 && !pointsLoaded) {
                swipeRefresh.setRefreshing(true);
                loadPoints();
            } else if (pid.length() > 0 && pointsLoaded) {

            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        Log.d("MainPointFragment", "onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        try {
            // The whole config file is read with available() as its size and a single read; on any
            // failure the error is only logged and the four fields stay null.
            InputStream is = getActivity().getAssets().open("server_url_config.json");
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Decoded with the platform default charset, which is UTF-8 on Android.
            String json = new String(buffer);
            JSONObject jsonObject = new JSONObject(json);
            serverCertificateFile = jsonObject.getString("file_chtapp_server_certificate_cht");
            publicCertificateFile = jsonObject.getString("file_chtapp_server_certificate_public");
            rootCertificateFile = jsonObject.getString("file_chtapp_server_certificate_root");
            serverUrlPoint = jsonObject.getString("server_url_point");
        } catch (Exception Ex)  {
            Log.d("MainPointFragment", Ex.toString());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_main_point_info, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the point info item is handled here, by opening PointDescActivity; every other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case R.id.point_info_item:
                Intent intent = new Intent();
                intent.setClass(getActivity(), PointDescActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d("MainPointFragment", "onDetach()");
    }

    /**
     * Nothing is paused on hide; a running task keeps going and still updates the view when it
     * finishes.
     */
    @Override
    public void onFragmentHidden() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MainPointFragment", "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MainPointFragment", "onPause()");
    }
}
