/*
 * Shows the devices bound to the member's personal ID and splits them into a phone list and a
 * Hinet list. onCreate reads the asset server_url_config.json for the device-list URL and three
 * certificate asset names. onCreateView inflates either the device layout or a prompt to bind an
 * ID, depending on whether MyApplication holds a personal ID. onFragmentShown or a swipe gesture
 * calls loadDevices, which runs a DeviceListTask on the application's executor. That task calls
 * fetchJsonFromServer in the background, and showResult then places PhoneListFragment and
 * HinetListFragment as child fragments. The downloadTask field blocks overlapping downloads, and
 * dataLoaded stops a repeat load each time the fragment is shown.
 */
package com.galvonex.chttl.chtmember.bind;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.MainActivity;
import com.galvonex.chttl.chtmember.MemberBindPIDActivity;
import com.galvonex.chttl.chtmember.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainDeviceFragment extends Fragment implements MainActivity.MainActivityCallback {

    /**
     * The view returned by the last onCreateView call. loadDevices and showResult look up
     * descTextView and the two list frames in it.
     */
    private View rootView;
    private ProgressDialog progressDialog = null;
    /**
     * Reset to false each time the view is created and set to true only after a successful list
     * commit. As a result, onFragmentShown loads once per view.
     */
    private boolean dataLoaded = false;
    /**
     * Stays null when the unbound layout was inflated. onFragmentShown checks it for that reason.
     */
    SwipeRefreshLayout swipeRefresh = null;
    LinearLayout descLayout;
    LinearLayout contentLayout;

    /**
     * Set from server_url_config.json in onCreate(Bundle). If that file fails to load or lacks a key, the
     * remaining fields stay null.
     */
    private String deviceListUrl;
    private String chtCertificateFile;
    private String publicCertificateFile;
    private String rootCertificateFile;

    public static MainDeviceFragment newInstance() {
        MainDeviceFragment fragment = new MainDeviceFragment();
        return fragment;
    }

    /**
     * Downloads a URL over HTTPS and always returns a JSONObject rather than throwing. When the
     * server answers, the object is the parsed body. Otherwise "result" holds a failure code: "-3"
     * for a non-200 status, "-1" for a body shorter than 10 characters, "-2" for a body that does
     * not parse, and "-4" for any other exception, such as a missing certificate asset. It reads
     * the certificate file fields, so onCreate must already have set them. It also blocks on the
     * network and must run off the main thread, as DeviceListTask does.
     */
    private JSONObject fetchJsonFromServer(String _u) {
        URL url = null;
        HttpsURLConnection urlConnection = null;
        InputStreamReader inputStreamReader = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream inputCa = null;

            Certificate chtCertificate = null;
            // Each certificate asset is opened, parsed as X.509 and closed in a finally block, so
            // the stream is released even when parsing throws. A null file name or a missing asset
            // throws and ends in the "-4" result.
            inputCa = getActivity().getAssets().open(chtCertificateFile);
            try {
                chtCertificate = cf.generateCertificate(inputCa);
            } finally {
                inputCa.close();
            }
            Certificate publicCertificate = null;
            inputCa = getActivity().getAssets().open(publicCertificateFile);
            try {
                publicCertificate = cf.generateCertificate(inputCa);
            } finally {
                inputCa.close();
            }
            Certificate rootCertificate = null;
            inputCa = getActivity().getAssets().open(rootCertificateFile);
            try {
                rootCertificate = cf.generateCertificate(inputCa);
            } finally {
                inputCa.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty in-memory store, which the three entries
            // below then fill.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("root", rootCertificate);
            keyStore.setCertificateEntry("public", publicCertificate);
            keyStore.setCertificateEntry("cht", chtCertificate);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            // This sets the process-wide default factory, so this connection and every later
            // HttpsURLConnection in the app validate servers against these three certificates
            // only.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            url = new URL(_u);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // The connect and read limits are 60000 ms, that is 60 seconds each. A timeout throws
            // and yields "-4".
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                Log.e("MainDeviceFragment", "HttpsURLConnection ResponseCode=" + urlConnection.getResponseCode());
                urlConnection.disconnect();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", "-3");
                jsonObject.put("repmsg", "連接伺服器失敗!");
                return jsonObject;
            }
            StringBuilder serverResponseStringBuilder = new StringBuilder();
            String line = "";
            inputStream = urlConnection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            // readLine drops the line breaks, so the lines are joined directly. JSON parsing
            // tolerates that, because breaks between tokens are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                serverResponseStringBuilder.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
            urlConnection.disconnect();

            String serverResponseString = serverResponseStringBuilder.toString();
            Log.d("MainDeviceFragment", "serverResponseString=" + serverResponseString);
            // A very short body is treated as a failed fetch before parsing. For example, "{}" has
            // length 2 and returns "-1".
            if (serverResponseString.length() < 10) {
                Log.d("MainDeviceFragment", "readString.length() < 10");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", "-1");
                jsonObject.put("repmsg", "取得資料失敗!");
                return jsonObject;
            }
            try {
                return new JSONObject(serverResponseString);
            } catch (Exception ex) {
                Log.d("MainDeviceFragment", "JSON parse error=" + ex.toString());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", "-2");
                jsonObject.put("repmsg", "資料解析失敗!");
                return jsonObject;
            }
        } catch (Exception ex) {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception disconnectException) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception closeException) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception closeException) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception closeException) {
                }
            }
            Log.d("MainDeviceFragment", ex.toString());
            ex.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", "-4");
                jsonObject.put("repmsg", "連接伺服器錯誤");
            } catch (Exception exCatchException) {
            }
            return jsonObject;
        }
    }

    /**
     * Non-null exactly while a download is in flight. showResult and onCancelled clear it, which
     * lets the next loadDevices start.
     */
    DeviceListTask downloadTask = null;
    /**
     * Starts a device-list download unless one is already running, and only when a personal ID is
     * bound. The request URL is deviceListUrl followed directly by "pid=" and the ID, so the
     * configured URL must already end with its query separator. It shows the "downloading" text in
     * descLayout and hides contentLayout until showResult decides what to display. descLayout,
     * contentLayout and rootView come from onCreateView, so the bound layout must have been
     * inflated first.
     */
    public void loadDevices() {
        Log.d("MainDeviceFragment", String.format("[%s][%s]", getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[2].getMethodName()));
        if (downloadTask != null) {
            Log.d("MainDeviceFragment", String.format("[%s][%s] mDownloadWebpageTask != null", getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[2].getMethodName()));
            return;
        } else {
            // With an empty ID no task starts and the layouts are left unchanged.
            String chtapp_auth_pid = ((MyApplication) getActivity().getApplication()).getPersonalID();
            if (chtapp_auth_pid.length() > 0) {

                descLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.descTextView)).setText("資料下載中...");

                String url = deviceListUrl +
                        "pid=" + chtapp_auth_pid;
                downloadTask = new DeviceListTask();
                // Using the application's executor, rather than AsyncTask's default one, decides
                // which threads run the download.
                downloadTask.executeOnExecutor(((MyApplication) getActivity().getApplication()).getExecutorService(), url);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        dataLoaded = false;
        // Lists added to an earlier view are dropped: this layout may have no place for them, and
        // the member may have changed since.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            // commitNowAllowingStateLoss removes each child synchronously, so no old list survives
            // into the new view, even after the state was saved.
            getChildFragmentManager().beginTransaction().remove(child).commitNowAllowingStateLoss();
        }
        // The personal ID is checked only here, so the layout choice holds until the view is
        // created again.
        if (((MyApplication) getActivity().getApplication()).getPersonalID().length() > 0) {
            rootView = inflater.inflate(R.layout.fragment_main_device, container, false);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.d("MainDeviceFragment", "onRefresh()");
                    loadDevices();
                }
            });
            descLayout = (LinearLayout) rootView.findViewById(R.id.descLinearLayout);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLinearLayout);
        } else {
            rootView = inflater.inflate(R.layout.fragment_main_not_bind_pid, container, false);
            Button deviceFragmentButton = (Button) rootView.findViewById(R.id.deviceFragmentButton);
            deviceFragmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // Opens MemberBindPIDActivity so the member can bind an ID. Once returned, the
                    // device layout appears only after this view is recreated.
                    intent.setClass(getActivity(), MemberBindPIDActivity.class);
                    startActivity(intent);
                }
            });
        }
        return rootView;
    }

    // Starts the first download when the device list has not been loaded yet
    @Override
    public void onFragmentShown() {
        Log.d("MainDeviceFragment", String.format("[%s][%s]", getClass().getSimpleName(),
                Thread.currentThread().getStackTrace()[2].getMethodName()));
        // A running download makes this a no-op, so showing the fragment again never starts a
        // second request.
        if (downloadTask == null) {
            // swipeRefresh is null when the unbound layout was inflated, even if an ID has been
            // bound since.
            if (swipeRefresh != null && ((MyApplication) getActivity().getApplication()).getPersonalID().length() > 0) {
                if (!dataLoaded) {
                    // The spinner is turned on here by hand because loadDevices does not do it. A
                    // swipe turns it on by itself.
                    swipeRefresh.setRefreshing(true);
                    loadDevices();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            InputStream inputStream = getActivity().getAssets().open("server_url_config.json");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            JSONObject jsonObject = new JSONObject(new String(buffer));
            chtCertificateFile = jsonObject.getString("file_chtapp_server_certificate_cht");
            publicCertificateFile = jsonObject.getString("file_chtapp_server_certificate_public");
            rootCertificateFile = jsonObject.getString("file_chtapp_server_certificate_root");
            deviceListUrl = jsonObject.getString("server_url_device_list");
        } catch (Exception ex) {
            Log.d("MainDeviceFragment", ex.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Nothing needs to stop when hidden. A running download still delivers its result to
     * showResult.
     */
    @Override
    public void onFragmentHidden() {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MainDeviceFragment", "onResume()");
    }

    /**
     * Runs fetchJsonFromServer on a worker thread and applies the result on the main thread. It
     * touches the fragment's fields directly, so it has to finish while the fragment's views still
     * exist.
     */
    private class DeviceListTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... url) {
            // Only the first URL is used. loadDevices always passes exactly one.
            return fetchJsonFromServer(url[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showResult(result);
        }

        @Override
        protected void onCancelled() {
            // Clearing downloadTask here lets a later swipe or show start a new download after
            // cancellation.
            downloadTask = null;
            swipeRefresh.setRefreshing(false);
            descLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.descTextView)).setText("目前無資料");
        }

        /**
         * Runs on the main thread. It stops the spinner and then either builds both lists when
         * "result" is "0" or shows the busy message. Any other code is appended to the message,
         * e.g. "-3" after a non-200 status. A missing key such as "result", "devices",
         * "devicetype" or "number" throws and falls into the catch, which shows the message
         * without a code.
         */
        private void showResult(JSONObject result) {

            // downloadTask is cleared before any parsing, so a malformed response still leaves
            // refresh possible.
            downloadTask = null;
            swipeRefresh.setRefreshing(false);

            try {
                if (result.getString("result").equalsIgnoreCase("0")) {
                    descLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                    JSONArray devices = result.getJSONArray("devices");
                    ArrayList<String> hinetNumbers = new ArrayList<String>();
                    ArrayList<String> phoneNumbers = new ArrayList<String>();
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        // Type matching ignores case, so "EMOME" also counts as a phone. Every
                        // other device type, including unknown ones, goes to the Hinet list.
                        if (device.getString("devicetype").equalsIgnoreCase("emome"))
                            phoneNumbers.add(device.getString("number"));
                        else
                            hinetNumbers.add(device.getString("number"));
                    }
                    // The lists are copied into plain arrays because both newInstance methods take
                    // String[].
                    String[] sPhoneNumbers = new String[phoneNumbers.size()];
                    String[] sHinetNumbers = new String[hinetNumbers.size()];
                    for (int i = 0; i < phoneNumbers.size(); i++)
                        sPhoneNumbers[i] = phoneNumbers.get(i);
                    for (int i = 0; i < hinetNumbers.size(); i++)
                        sHinetNumbers[i] = hinetNumbers.get(i);

                    PhoneListFragment phoneFragment = PhoneListFragment.newInstance(sPhoneNumbers);
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    // 56dp per list item
                    ((FrameLayout) rootView.findViewById(R.id.phoneFragment)).getLayoutParams().height =
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, phoneNumbers.size()*56, getResources().getDisplayMetrics());
                    // replace swaps out any list left by an earlier refresh in this container.
                    fragmentTransaction.replace(R.id.phoneFragment, phoneFragment);

                    HinetListFragment hinetFragment = HinetListFragment.newInstance(sHinetNumbers);
                    ((FrameLayout) rootView.findViewById(R.id.hinetFragment)).getLayoutParams().height =
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16 + hinetNumbers.size()*56, getResources().getDisplayMetrics());
                    fragmentTransaction.replace(R.id.hinetFragment, hinetFragment);

                    // commit applies asynchronously, so the child lists appear after this method
                    // returns.
                    fragmentTransaction.commit();

                    // Only this branch sets dataLoaded, so a failed load is retried the next time
                    // the fragment is shown.
                    dataLoaded = true;
                } else {
                    descLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.descTextView)).setText("伺服器忙線中,請下拉重新整理！" + result.getString("result"));
                }
            } catch (Exception ex) {
                descLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.descTextView)).setText("伺服器忙線中,請下拉重新整理！");
            }
        }
    }
}
