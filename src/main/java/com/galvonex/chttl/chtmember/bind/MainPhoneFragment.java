/*
 * Downloads a phone account's usage summary as JSON over HTTPS and renders it as a gauge, counters
 * and text fields inside a swipe-to-refresh layout. onCreate reads the service URL and three
 * certificate asset names from a config asset. loadData appends the phone number and personal ID
 * from the application object and starts a DownloadWebpageTask on the application's executor. The
 * task's background step calls fetchUsageJson, which builds a trust store from the three
 * certificates and turns every failure into a JSON object with a negative "result" code. Its
 * main-thread step, showUsage, picks a layout from the result and the plan type. The downloadTask
 * field blocks overlapping downloads, and the loaded flag stops onFragmentShown from fetching
 * again after a result of "0".
 */
package com.galvonex.chttl.chtmember.bind;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.MainActivity;
import com.galvonex.chttl.chtmember.MyApplication;
import com.galvonex.chttl.chtmember.util.OvalImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class MainPhoneFragment extends Fragment implements MainActivity.MainActivityCallback {
    private View rootView;
    LinearLayout descLayout;
    LinearLayout contentLayout;
    private ProgressDialog progressDialog = null;
    /**
     * True only after showUsage has handled a result of "0". It is cleared whenever the view is
     * inflated again, and onFragmentShown reads it to decide whether to fetch.
     */
    private boolean loaded = false;
    SwipeRefreshLayout swipeLayout = null;
    /**
     * Non-null exactly while a download is in flight: set in loadData and cleared in showUsage and
     * onCancelled, so loadData ignores calls made in between.
     */
    DownloadWebpageTask downloadTask = null;

    /**
     * Read in onCreate and used as a plain prefix: loadData appends "mobile_num=...&pid=..."
     * directly, so the configured value must already end where the first query parameter starts.
     * For example, a value ending in "?" gives "...?mobile_num=X&pid=Y".
     */
    private String accountUsageUrl;
    /**
     * Asset file names read in onCreate; each file is opened and parsed as an X.509 certificate on
     * every fetch.
     */
    private String serverCertificateFile;
    private String publicCertificateFile;
    private String rootCertificateFile;

    public static MainPhoneFragment newInstance() {
        MainPhoneFragment fragment = new MainPhoneFragment();
        return fragment;
    }

    /**
     * Runs on the task's worker thread and reports everything through the returned object. On
     * success it returns the server's parsed JSON. Otherwise it returns an object with "result"
     * and "repmsg": "-3" means a non-200 status, "-1" a body under 10 characters, "-2" a body that
     * is not JSON, and "-4" any other exception. Each of these paths yields an object, so
     * showUsage only has to read keys.
     */
    private JSONObject fetchUsageJson(String url) {
        JSONObject jsonObj = null;

        HttpsURLConnection con = null;
        //get responses
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader rd = null;

        try {
            //Load CAs from an InputStream
            //(could be from a resource or ByteArrayInputStream or ...)
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // server CRT file
            InputStream caInputServerStream = getActivity().getAssets().open(serverCertificateFile);
            Certificate certificateServer;
            // Each certificate stream is closed in its own finally, so a parse failure does not
            // leave the asset open before the outer catch takes over.
            try {
                certificateServer = cf.generateCertificate(caInputServerStream);
            } finally {
                caInputServerStream.close();
            }

            // public CRT file
            InputStream caInputPublicStream = getActivity().getAssets().open(publicCertificateFile);
            Certificate certificatePublic;
            try {
                certificatePublic = cf.generateCertificate(caInputPublicStream);
            } finally {
                caInputPublicStream.close();
            }

            // root CRT file
            InputStream caInputRootStream = getActivity().getAssets().open(rootCertificateFile);
            Certificate certificateRoot;
            try {
                certificateRoot = cf.generateCertificate(caInputRootStream);
            } finally {
                caInputRootStream.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // An in-memory store must be loaded with null before entries can be added;
            // setCertificateEntry throws on an uninitialized KeyStore.
            keyStore.load(null, null);
            // The aliases only need to differ; all three entries become trust anchors for the
            // trust manager below.
            keyStore.setCertificateEntry("root", certificateRoot);
            keyStore.setCertificateEntry("public", certificatePublic);
            keyStore.setCertificateEntry("cht", certificateServer);

            // Create an TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The resulting trust managers accept server chains that end at these three
            // certificates instead of the platform's default CA set.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManagerFactory
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the null random source
            // selects the default one.
            sslContext.init(null, tmf.getTrustManagers(), null);
            // This replaces the default socket factory for the whole process, so every
            // HttpsURLConnection opened afterwards, including ones outside this fragment, uses
            // this trust configuration.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            URL seviceUrl = new URL(url);
            con = (HttpsURLConnection) seviceUrl.openConnection();
            // Both limits are 60 seconds; a timeout throws and is reported as "-4".
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);

            // getResponseCode sends the request and waits for the status line. Any status other
            // than 200, including redirects, is reported as "-3" without reading the body.
            if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("MainPhoneFragment", "HttpsURLConnection ResponseCode=" + con.getResponseCode());
                con.disconnect();

                JSONObject respJson = new JSONObject();
                respJson.put("result", "-3");
                respJson.put("repmsg", "連接伺服器失敗!");
                return respJson;
            }

            // Response from server
            is = con.getInputStream();
            // Get the stream reader ready to read
            isr = new InputStreamReader(is, "UTF-8");
            // Get the buffered reader ready to read
            rd = new BufferedReader(isr);

            // The entire server response will be placed into this string
            String readString = "";
            String line = "";

            // Read until the end of the page - each time append what is read
            // When there is nothing left, the null is returned and we move out of the while loop
            while ((line = rd.readLine()) != null) readString += line;
            // Each reader is set to null after closing so the finally block does not close it a
            // second time.
            rd.close();
            rd = null;

            isr.close();
            isr = null;

            is.close();
            is = null;

            con.disconnect();
            con = null;

            Log.d("MainPhoneFragment", "serverResponseString=" + readString);
            // Bodies shorter than 10 characters count as no data; for example, "{}" (2 characters)
            // returns "-1" even though it is valid JSON.
            if (readString.length() < 10) {
                Log.d("MainPhoneFragment", "readString.length() < 10");
                JSONObject respJson = new JSONObject();
                respJson.put("result", "-1");
                respJson.put("repmsg", "取得資料失敗!");
                return respJson;
            }

            try {
                jsonObj = new JSONObject(readString);
            } catch (Exception e) {
                Log.d("MainPhoneFragment", "JSON parse error=" + e.toString());
                JSONObject respJson = new JSONObject();
                respJson.put("result", "-2");
                respJson.put("repmsg", "資料解析失敗!");
                return respJson;
            }
        } catch (Exception e) {
            Log.d("MainPhoneFragment", e.toString());
            e.printStackTrace();
            jsonObj = new JSONObject();
            try {
                jsonObj.put("result", "-4");
                jsonObj.put("repmsg", "連接伺服器錯誤!");
            } catch (Exception ignored) {
            }
        } finally {
            // Releases whatever the success path did not already null out, which matters on the
            // early returns and when an exception interrupts reading.
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception ignored) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                }
            }
        }

        return jsonObj;
    }


    /**
     * Shows the loading text and starts one background download. While a task is already running,
     * the call only logs, and the swipe spinner stays on until that task finishes and showUsage
     * turns it off.
     */
    public void loadData() {
        Log.d("MainPhoneFragment", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        if (downloadTask != null) {
            Log.d("MainPhoneFragment", String.format("[%s][%s] mDownloadWebpageTask != null", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        } else {
            descLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
            descTextView.setText("資料下載中...");

            MyApplication myApp = (MyApplication) this.getActivity().getApplication();
            String personalId = myApp.getPersonalID();
            String phone = myApp.getPhone();
            // The phone number and personal ID are appended exactly as the application returns
            // them, with no encoding.
            String serviceUrl = accountUsageUrl + "mobile_num=" + phone + "&pid=" + personalId;
            // An AsyncTask instance can run only once, so each fetch creates a new one.
            downloadTask = new DownloadWebpageTask();

            // Uses the application's executor instead of AsyncTask's default one, so this download
            // runs on whatever threads that executor provides.
            downloadTask.executeOnExecutor(((MyApplication) this.getActivity().getApplication()).getExecutorService(), serviceUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets loaded so that a freshly inflated view is fetched again by onFragmentShown.
        loaded = false;
        rootView = inflater.inflate(R.layout.fragment_main_phone, container, false);

        // swipeLayout, descLayout and contentLayout are assigned only here, so onFragmentShown,
        // loadData and the task callbacks depend on this view having been created first.
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("MainPhoneFragment", "onRefresh()");
                // Skips the loaded check, but loadData still refuses to start while another
                // download runs.
                loadData(); //force reload
            }
        });

        descLayout = (LinearLayout) rootView.findViewById(R.id.descLinearLayout);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLinearLayout);

        return rootView;
    }

    /**
     * Called through MainActivity's callback when this page is shown. It fetches only when nothing
     * is in flight and no "0" result has been shown for the current view, and it turns the spinner
     * on itself because loadData does not.
     */
    @Override
    public void onFragmentShown() {
        Log.d("MainPhoneFragment", String.format("[%s][%s]", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        if (downloadTask == null && loaded == false) {
            swipeLayout.setRefreshing(true);
            loadData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reads server_url_config.json from assets; any failure is only logged, leaving the fields
     * that were not yet assigned null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Open a file using Assets folder
            AssetManager am = getActivity().getAssets();
            InputStream is = am.open("server_url_config.json");

            // available() is taken as the total size of the asset
            int length = is.available();

            // Create a buffer that has the same size as the InputStream
            byte[] buffer = new byte[length];

            // Read the text into the buffer
            is.read(buffer);

            is.close();

            // Create a new String based on the buffer we just read
            String configText = new String(buffer);

            JSONObject jsonObj = new JSONObject(configText);

            // getString throws when a key is missing, so every field assigned after the missing
            // key also stays null.
            serverCertificateFile = jsonObj.getString("file_chtapp_server_certificate_cht");
            publicCertificateFile = jsonObj.getString("file_chtapp_server_certificate_public");
            rootCertificateFile = jsonObj.getString("file_chtapp_server_certificate_root");

            accountUsageUrl = jsonObj.getString("server_url_account_usage");
        } catch (Exception e) {
            Log.d("MainPhoneFragment", e.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onFragmentHidden() {
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("MainPhoneFragment", "onResume()");
    }

    /**
     * Counts a TextView up from 0 to targetValue. Each frame shows targetValue times the
     * interpolated time, truncated: a target of 1536 shows 768 halfway and 1536 at the end.
     */
    public class NumberCountAnimation extends Animation {
        private int targetValue;
        private TextView valueView;

        public NumberCountAnimation(TextView view, int targetValue) {
            this.targetValue = targetValue;
            this.valueView = view;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            valueView.setText(String.format("%d", (int) (targetValue * interpolatedTime)));
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

    /**
     * Sweeps an OvalImageView's angle from whatever it shows at construction time to the target,
     * so a refresh animates from the previous reading rather than from zero. For example, going
     * from 90 to 270, the halfway frame gives 180.
     */
    public class AngleAnimation extends Animation {
        private float toAngle;
        private float fromAngle;
        private OvalImageView imageView;

        public AngleAnimation(OvalImageView view, int targetValue) {
            this.fromAngle = view.getAngleFloat();
            this.toAngle = targetValue;
            this.imageView = view;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            float angle = fromAngle + ((this.toAngle - this.fromAngle) * interpolatedTime);
            imageView.setAngleFloat(angle);
            // Requests a new layout pass after each change so the view picks up the new angle.
            imageView.requestLayout();
        }
    }

    /**
     * Non-static so its callbacks can reach the fragment's views and fields. doInBackground runs
     * on an executor thread, while onPostExecute and onCancelled run on the main thread.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only the first URL is used; loadData always passes exactly one.
         */
        @Override
        protected JSONObject doInBackground(String... url) {
            // Downloads the contents of the specified webpage
            return fetchUsageJson(url[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Handle the downloaded contents of the webpage
            showUsage(result);
        }

        /**
         * Clears the in-flight guard and the spinner first, so a new refresh is possible even if
         * rendering below throws. Result "0" with plan_type "4" shows the gauge and counters; "5"
         * shows a full circle with the total; any other plan type shows the non-4G notice. A
         * non-"0" result shows the busy message followed by its code, e.g. "-3".
         */
        protected void showUsage(JSONObject jsonObj) {
            downloadTask = null;
            swipeLayout.setRefreshing(false);

            try {
                if (jsonObj.getString("result").equalsIgnoreCase("0")) {
                    if (jsonObj.getString("plan_type").equalsIgnoreCase("4")) {
                        descLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);

                        // The percentage maps to degrees with integer arithmetic: 75 gives
                        // 75*360/100 = 270, and 33 gives 11880/100 = 118.
                        int usagePercent = Integer.parseInt(jsonObj.getString("usage_percent"));
                        OvalImageView myImageView = (OvalImageView) rootView.findViewById(R.id.myImageView);
                        AngleAnimation animation = new AngleAnimation(myImageView, (usagePercent * 360) / 100);
                        animation.setDuration(1000);
                        myImageView.startAnimation(animation);

                        String dataUsageString = jsonObj.getString("data_usage").trim();
                        // data_usage must end in a two-character unit: "1536 MB" gives unit "MB"
                        // and, after trimming the rest, number 1536. A value shorter than two
                        // characters, or one whose remainder is not an integer, throws and lands
                        // in the generic busy message.
                        String dataUsageUnitString = dataUsageString.substring(dataUsageString.length() - 2, dataUsageString.length());
                        int dataUsageInteger = Integer.parseInt(dataUsageString.substring(0, dataUsageString.length() - 2).trim());
                        TextView textView = (TextView) rootView.findViewById(R.id.textView);
                        NumberCountAnimation textAnimation = new NumberCountAnimation(textView, dataUsageInteger);
                        textAnimation.setDuration(1000);
                        textView.startAnimation(textAnimation);
                        ((TextView) rootView.findViewById(R.id.textView2)).setText(dataUsageUnitString);
                        ((TextView) rootView.findViewById(R.id.textView4)).setText(jsonObj.getString("mobile_num"));
                        ((TextView) rootView.findViewById(R.id.data_usage)).setText(jsonObj.getString("data_usage"));
                        ((TextView) rootView.findViewById(R.id.data_total)).setText(jsonObj.getString("data_total"));
                        ((TextView) rootView.findViewById(R.id.onnet_voice_usage)).setText(jsonObj.getString("onnet_voice_usage"));
                        ((TextView) rootView.findViewById(R.id.offnet_voice_usage)).setText(jsonObj.getString("offnet_voice_usage"));
                        ((TextView) rootView.findViewById(R.id.fixedline_voice_usage)).setText(jsonObj.getString("fixedline_voice_usage"));
                        ((TextView) rootView.findViewById(R.id.sms_usage)).setText(jsonObj.getString("sms_usage"));
                        ((TextView) rootView.findViewById(R.id.periord_desc)).setText(jsonObj.getString("periord_desc"));
                    } else if (jsonObj.getString("plan_type").equalsIgnoreCase("5")) {
                        descLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);

                        OvalImageView myImageView = (OvalImageView) rootView.findViewById(R.id.myImageView);
                        // This plan draws a full circle and shows the data total as plain text in
                        // the counter view instead of running a count animation.
                        AngleAnimation animation = new AngleAnimation(myImageView, 360);
                        animation.setDuration(1000);
                        myImageView.startAnimation(animation);

                        TextView textView = (TextView) rootView.findViewById(R.id.textView);
                        textView.setText(jsonObj.getString("data_total"));
                        // These padding, gravity and size changes stay on the view if later
                        // results are rendered into it.
                        textView.setPadding(0, 0, 0, 0);
                        textView.setGravity(Gravity.BOTTOM);
                        textView.setTextSize(65.0f);
                        ((TextView) rootView.findViewById(R.id.textView2)).setText("");
                        ((TextView) rootView.findViewById(R.id.textView4)).setText(jsonObj.getString("mobile_num"));
                        ((TextView) rootView.findViewById(R.id.data_usage)).setText(jsonObj.getString("data_usage"));
                        ((TextView) rootView.findViewById(R.id.data_total)).setText(jsonObj.getString("data_total"));
                        ((TextView) rootView.findViewById(R.id.onnet_voice_usage)).setText(jsonObj.getString("onnet_voice_usage"));
                        ((TextView) rootView.findViewById(R.id.offnet_voice_usage)).setText(jsonObj.getString("offnet_voice_usage"));
                        ((TextView) rootView.findViewById(R.id.fixedline_voice_usage)).setText(jsonObj.getString("fixedline_voice_usage"));
                        ((TextView) rootView.findViewById(R.id.sms_usage)).setText(jsonObj.getString("sms_usage"));
                        ((TextView) rootView.findViewById(R.id.periord_desc)).setText(jsonObj.getString("periord_desc"));
                    } else {
                        descLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                        TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
                        descTextView.setText("非4G門號");
                    }
                    // Set for every result "0", the non-4G notice included, which stops
                    // onFragmentShown from fetching again.
                    loaded = true;
                } else {
                    descLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
                    descTextView.setText("伺服器忙線中,請下拉重新整理！" + jsonObj.getString("result"));
                }
            } catch (Exception e) {
                // Reached on a missing key, a non-numeric percent or usage, or an empty error
                // object. The message carries no code, and loaded stays false, so the next
                // onFragmentShown fetches again.
                descLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
                descTextView.setText("伺服器忙線中,請下拉重新整理！");
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, so it too must clear the guard
         * and the spinner, or later loads would be blocked.
         */
        @Override
        protected void onCancelled() {
            downloadTask = null;
            swipeLayout.setRefreshing(false);
            descLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            TextView descTextView = (TextView) rootView.findViewById(R.id.descTextView);
            descTextView.setText("目前無資料");
        }
    }

}
