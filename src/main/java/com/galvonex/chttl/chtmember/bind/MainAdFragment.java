/*
 * Shows a pull-to-refresh list of ad items downloaded as JSON from a server address read from a
 * bundled asset file, and handles the open and share actions the list's adapter reports back.
 * onCreate reads the address, onCreateView wires the swipe layout and the adapter, and
 * onFragmentShown or a swipe calls loadAds, which starts a FetchAdTask. The task's background step
 * runs fetchAdData, whose parseAds call refills the adItems list that the adapter was given, and
 * applyResult then switches the adapter to content or error mode on the UI thread. adTask is the
 * shared guard that keeps to one fetch at a time.
 */
package com.galvonex.chttl.chtmember.bind;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.MainActivity;
import com.galvonex.chttl.chtmember.MyApplication;
import com.galvonex.chttl.chtmember.util.AdItem;
import com.galvonex.chttl.chtmember.util.ContentAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives shown and hidden events from the hosting activity and item and share actions from
 * ContentAdapter; the adapter displays the same adItems list object this fragment fills.
 */
public class MainAdFragment extends Fragment
        implements MainActivity.MainActivityCallback, ContentAdapter.ItemActionListener {
    /**
     * Non-null only while a fetch is running; it is cleared in applyResult, onCancelled and
     * onDestroy, and loadAds reads it to avoid starting a second task.
     */
    private FetchAdTask adTask = null;
    private ProgressDialog progressDialog = null;
    /**
     * Stays empty until onCreate runs and becomes null if the config asset cannot be read;
     * fetchAdData treats both empty and null as a failure.
     */
    private String serverUrl = "";
    SwipeRefreshLayout refreshLayout = null;
    private ContentAdapter adapter = null;

    /**
     * parseAds fills this list on the background thread, and the UI only redraws it after
     * applyResult calls notifyDataSetChanged on the main thread.
     */
    private List<AdItem> adItems = new ArrayList<>();

    private boolean loading = false;
    /**
     * Set once the first automatic load has started; it also stops onCreateView from building a
     * new adapter, so a recreated view reuses the adapter and its items.
     */
    private boolean pageSelected = false;

    /**
     * Content URIs that onFragmentHidden deletes through the content resolver and then forgets.
     */
    private LinkedList<Uri> tempUris = new LinkedList<>();

    public static MainAdFragment newInstance() {
        Log.i("ChtMember", String.format("[%s][%s]", "MainADFragment", "newInstance"));
        MainAdFragment fragment = new MainAdFragment();
        return fragment;
    }

    // Fetches the json data from the server in the background.
    private String fetchAdData() {
        // Returns an empty string on success and a non-empty user message on any failure;
        // applyResult uses only that emptiness to choose between content and error.
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        // 開始連線，取得資料
        try {
            if(serverUrl == null || serverUrl.equalsIgnoreCase("")) {
                Log.e("ChtMember", String.format("[%s][%s]無法讀取伺服器位置。", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
                return "取得好康活動失敗";
            }

            String url = serverUrl;

            Log.d("ChtMember", String.format("[%s][%s]<url>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), url));
            // 連線設定

            urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
            // Both timeouts are in milliseconds, so connecting and reading may each wait up to 50
            // seconds.
            urlConnection.setReadTimeout(50000);
            urlConnection.setConnectTimeout(50000);


            // 開始連線
            int orgResponseCode = urlConnection.getResponseCode();

            // 回傳錯誤代碼
            if (orgResponseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is a failure, and the code is appended to the message;
                // for example 500 produces the base text followed by two newlines and the tag with
                // 500.
                Log.e("ChtMember", String.format("[%s][%s]HTTP Status code : %d", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), orgResponseCode));
                return "取得好康活動失敗" + String.format("\n\n[網路連線錯誤] %d", orgResponseCode);
            }

            StringBuffer newsBuffer = new StringBuffer();
            String line = null;

            inputStream = urlConnection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            // readLine drops line terminators, so the lines are joined with nothing between them;
            // this is harmless for JSON, where newlines are only whitespace.
            while ((line = reader.readLine()) != null) {
                newsBuffer.append(line);
            }

            // 關閉 Stream
            reader.close();
            // Each stream is nulled after closing so the finally block does not close it a second
            // time.
            reader = null;
            inputStreamReader.close();
            inputStreamReader = null;
            inputStream.close();
            inputStream = null;

            String orgJSON = newsBuffer.toString();
            Log.d("ChtMember", String.format("[%s][%s]<伺服端回傳>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), orgJSON));
            // Html.fromHtml decodes HTML entities and strips markup, so a body sent with escaped
            // quotes becomes parseable JSON; a JSONException from the next line is caught below
            // and reported as a failure.
            orgJSON = Html.fromHtml(orgJSON).toString();
            Log.d("ChtMember", String.format("[%s][%s]<伺服端回傳_fromHtml>%s ", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), orgJSON));
            // Runs on the background thread, so adItems is already filled before onPostExecute
            // reaches applyResult.
            parseAds(new JSONObject(orgJSON));
        } catch (Exception e) {
            Log.e("ChtMember", String.format("[%s][%s]Exception : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.toString()));
            e.printStackTrace();
            return "取得好康活動失敗";
        } finally {
            // Releases whatever is still open in reader, stream and connection order; each close
            // has its own catch so one failure does not skip the rest.
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (null != inputStreamReader) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
            if (null != urlConnection) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Log.e("ChtMember", String.format("[%s][%s]Exception(in finally) : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), e.getMessage()));
                }
            }
        }
        // Reached only after parsing succeeded; the empty string is the success signal.
        return "";
    }

    @Override
    public void onAttach(Context context) {
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onAttach(context);
    }

    /**
     * A swipe made during a running fetch only stops the spinner; otherwise a new task runs on the
     * application's executor service. getActivity must be non-null here.
     */
    private void loadAds() {
        if (null != adTask) {
            // 目前是在執行更新中，所以只要關閉下滑更新的 UI 即可
            refreshLayout.setRefreshing(false);
        } else {
            // 開始新的抓取資料功能
            adTask = new FetchAdTask();
            adTask.executeOnExecutor(((MyApplication) getActivity().getApplication()).getExecutorService(), (Void) null);
        }
    }

    private void parseAds(JSONObject jsonObject) {
        adItems.clear();

        // Keys are numbered from 1, such as title1, imgurl1, content1 and clickurl1, and optString
        // gives "" for a missing key. With entries 1 and 2 present and 3 absent, two items are
        // added. If entry 2 is missing but 3 exists, the loop stops after one item. An entry with
        // only a title still counts.
        int index = 1;
        while (true) {
            String title = jsonObject.optString("title" + index);
            String imageUrl = jsonObject.optString("imgurl" + index).trim();
            String content = jsonObject.optString("content" + index);
            String url = jsonObject.optString("clickurl" + index).trim();

            if (title.isEmpty() && imageUrl.isEmpty() &&
                    content.isEmpty() && url.isEmpty()) {
                // get all data
                break;
            }

            AdItem adItem = new AdItem(title, imageUrl, content, url);
            adItems.add(adItem);
            index++;
        }
    }

    /**
     * Runs one fetch: onPreExecute on the UI thread, fetchAdData in the background, then
     * applyResult, or onCancelled if cancel was called.
     */
    public class FetchAdTask extends AsyncTask<Void, Void, String> {

        FetchAdTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears old items first so the loading state is not drawn beside stale rows.
            adItems.clear();
            adapter.showLoading();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchAdData();
        }

        @Override
        protected void onPostExecute(String error) {
            applyResult(error);
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute after cancel, so the adapter is left as it was and
            // only the guard and spinner are reset.
            adTask = null;
            refreshLayout.setRefreshing(false);
        }

        protected void applyResult(String error) {
            // The guard is cleared first so the next swipe can start a new task whatever the
            // outcome.
            adTask = null;
            refreshLayout.setRefreshing(false);

            if (error.isEmpty()) {
                adapter.showContent();
                adapter.notifyDataSetChanged();
            } else {
                Log.d("ChtMember", String.format("[%s][%s]Task Error : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), error));
                // Drops any items so the error state is shown on an empty list.
                adItems.clear();
                adapter.showError();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        // 表單
        View view = inflater.inflate(R.layout.fragment_main_ad, container, false);
        Context context = view.getContext();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network connection the spinner is stopped and a modal dialog is shown
                // instead of starting a fetch.
                boolean connected = ((MyApplication) getActivity().getApplication()).isNetworkAvailable();
                if (!connected) {
                    refreshLayout.setRefreshing(false);
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("未開啟網路服務")
                            .setMessage("您使用的裝置目前未開啟網路，無法提供本服務!")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Intentionally empty; pressing the button just dismisses the
                                    // dialog.
                                    ;
                                }
                            })
                            .setCancelable(false)
                            .create();
                    alertDialog.show();
                    return;
                }

                loadAds();
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // After the first load, the adapter built earlier, still bound to adItems, is attached to
        // the new RecyclerView, so the loaded items survive a view rebuild.
        if(!pageSelected) {
            adapter = new ContentAdapter(getActivity(), adItems, this);
        }
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onFragmentShown() {
        // Loads automatically only the first time the page is shown with a network connection; if
        // the device is offline, pageSelected stays false and the next showing tries again.
        Log.d("ChtMember", String.format("[%s][%s]hasFragmentPageSelected : %b", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), pageSelected));
        if (!pageSelected) {
            if(((MyApplication) getActivity().getApplication()).isNetworkAvailable()) {
                loadAds();
                refreshLayout.setRefreshing(true);
                pageSelected = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onCreate(savedInstanceState);

        // 取得連線目標
        try {
            // The whole asset is read into a buffer sized by available(); any exception, including
            // a missing key, leaves serverUrl null.
            InputStream inputStream = getActivity().getAssets().open("cht_service_config.json");

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer);
            JSONObject jsonObj = new JSONObject(json);
            serverUrl = jsonObj.getString("server_url_get_AD");
        } catch (Exception e) {
            // 讀取檔案失敗
            serverUrl = null;
        }
        Log.d("ChtMember", String.format("[%s][%s]<server_url_AD> %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), serverUrl));
    }

    @Override
    public void onItemClick(String title, String subTitle, String content, String url) {
        // Opens the clicked URL with whatever app handles ACTION_VIEW, and shows a toast when no
        // app can.
        Log.d("ChtMember", String.format("[%s][%s]inClickUrlr : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), url));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getActivity(), "無法找到開啟連結的APP", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLineShare(String title, String subTitle, String content, String url, ImageView imageView) {
        // 是否有安裝 line app
        if (!isPackageInstalled("jp.naver.line.android")) {
            // Without the checked package installed, the user gets a modal dialog and nothing is
            // shared.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("失敗")
                    .setMessage("裝置上尚未安裝 LINE APP，無法進行資訊分享！")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ;
                        }
                    })
                    .setCancelable(false)
                    .create();
            alertDialog.show();
            return;
        }

        // %0D%0A%0D%0A is the percent-encoded form of two CR LF pairs, so the text reads title,
        // blank line, subtitle, blank line, url; a title of "A B" becomes "A%20B". content is not
        // included.
        String strEncodeMsg = Uri.encode(title) + "%0D%0A%0D%0A" + Uri.encode(subTitle);
        strEncodeMsg += "%0D%0A%0D%0A" + Uri.encode(url);
        Log.d("ChtMember", String.format("[%s][%s]URLEncoder : %s", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), strEncodeMsg));

        String strUri = "line://msg/text/" + strEncodeMsg;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strUri));
        startActivity(intent);
    }

    @Override
    public void onFacebookShare(String title, String subTitle, String content, String url) {
        // 檢查是否有安裝 Facebook APP
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The send intent carries only the URL; among the activities that can take it, the first
        // one whose lower-cased package starts with the checked prefix is pinned as the target.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);

        boolean installed = false;
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.packageName).toLowerCase(Locale.ENGLISH).startsWith("com.facebook.katana")) {
                intent.setPackage(app.activityInfo.packageName);
                installed = true;
                break;
            }
        }

        // 分享
        if (!installed) {
            // Fallback that opens the web sharer in a browser with the URL appended as is, without
            // encoding.
            String fullFacebookUrl = "https://www.facebook.com/sharer/sharer.php?u=" + url;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullFacebookUrl));
        }
        getActivity().startActivity(intent);
    }

    @Override
    public void onFragmentHidden() {
        // Each delete failure is ignored so the remaining URIs are still tried; the list is then
        // emptied.
        int length = tempUris.size();
        for (int i = 0; i < length; i++) {
            try {
                getActivity().getContentResolver().delete(tempUris.get(i), null, null);
            } catch (Exception e) {
            }
        }
        tempUris.clear();
    }

    @Override
    public void onShare(String title, String subTitle, String content, String url) {
        // Builds one targeted send intent per app that accepts text/plain, with text tailored to
        // each app, and offers them all in a single chooser.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        boolean found = !resInfo.isEmpty();

        if (!found) {
            Toast.makeText(getActivity(), "無法找到分享APP", Toast.LENGTH_SHORT).show();
        } else {
            List intentList = new ArrayList();

            for (ResolveInfo info : resInfo) {
                Intent targetIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetIntent.setType("text/plain");
                targetIntent.putExtra(Intent.EXTRA_TITLE, title);
                targetIntent.putExtra(Intent.EXTRA_SUBJECT, title);

                ActivityInfo activityInfo = info.activityInfo;
                // Activities with bluetooth in their package or class name are left out of the
                // chooser.
                if (activityInfo.packageName.contains("bluetooth") || activityInfo.name.contains("bluetooth")) {
                    continue;
                }
                // These are substring tests, so any package containing gm or any class containing
                // mail gets the HTML type with a blank line between subtitle and URL; zxing
                // targets get only the URL, and all others get subtitle and URL on separate lines.
                if (activityInfo.packageName.contains("gm") || activityInfo.name.contains("mail")) {
                    targetIntent.setType("text/html");
                    targetIntent.putExtra(Intent.EXTRA_TEXT, subTitle + "\r\n\r\n" + url + "\r\n");
                } else if (activityInfo.packageName.contains("zxing")) {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, url);
                } else {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, subTitle + "\r\n" + url + "\r\n");
                }

                targetIntent.setPackage(activityInfo.packageName);
                intentList.add(targetIntent);
            }

            // The first targeted intent becomes the chooser's main entry and the rest become
            // initial intents, so each kept app is listed once.
            Intent openInChooser = Intent.createChooser((Intent) intentList.remove(0), "請選擇分享");
            if (null != openInChooser) {
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intentList.toArray(new Parcelable[0]));

                try {
                    getActivity().startActivity(openInChooser);
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(getActivity(), "無法找到分享APP", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 確認手機是否有安裝 app
    private boolean isPackageInstalled(String packagename) {
        // getPackageInfo throws NameNotFoundException when the package is absent, which is the
        // only case reported as not installed.
        boolean found = true;
        try {
            getActivity().getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    @Override
    public void onDetach() {
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        super.onDetach();
    }

    // 關閉對話框並取消背景工作
    @Override
    public void onDestroy() {
        // Cancelling with interrupt makes AsyncTask call onCancelled instead of onPostExecute, so
        // applyResult never touches the adapter after the fragment is destroyed.
        Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName()));
        // dialog
        if(null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(null != adTask) {
            adTask.cancel(true);
            adTask = null;
        }

        super.onDestroy();
    }
}
