/*
 * Shows the broadband plan and payment history for one device, fetched over HTTPS. onCreate reads
 * the certificate asset names and the detail URL from a JSON asset config and takes the device
 * number from the launching intent, then calls fetchDetail. fetchDetail checks the user ID, the
 * loaded flag and the network, then starts a DetailTask. The task runs requestDetail off the UI
 * thread and fills the views on the UI thread. progressDialog, detailTask and dataLoaded are
 * shared by the task callbacks, fetchDetail and onDestroy.
 */
package com.galvonex.chttl.chtmember;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.bind.PaymentHistoryFragment;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class HinetDetailActivity extends AppCompatActivity {
	/**
	 * At most one dialog is held here; showProgress dismisses any existing one before it stores a
	 * new one.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Kept so onDestroy can cancel the download that is in flight.
	 */
	private DetailTask detailTask = null;
	private String deviceNum;
	/**
	 * Becomes true only after a result of "0" has been fully shown; once it is true, fetchDetail
	 * does nothing, so the data is never downloaded twice.
	 */
	private boolean dataLoaded = false;

	/**
	 * These four fields are filled in onCreate from the config asset. If that read fails partway,
	 * the fields set before the failure keep their values and the rest stay null.
	 */
	private String deviceDetailUrl;
	private String chtCertFile;
	private String publicCertFile;
	private String rootCertFile;
	
	/**
	 * Every path returns a JSONObject with "result" and "repmsg". On success it returns the
	 * server's own JSON. Otherwise the code is -1 for a body under 10 characters, -2 when the body
	 * is not JSON, -3 for a non-200 status and -4 for any thrown exception. It runs on the
	 * AsyncTask background thread.
	 */
	private JSONObject requestDetail( String reqUrl ) {		
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		HttpsURLConnection connection = null;
		BufferedReader bufferedReader = null;
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			
			Certificate chtCa;
			// Each certificate stream is closed in a finally block, so it is released even when
			// parsing throws.
			InputStream caInput = getAssets().open(chtCertFile);
			try {
			    chtCa = certificateFactory.generateCertificate(caInput);
			}finally {
			    caInput.close();
			}
			
			Certificate publicCa;
			caInput = getAssets().open(publicCertFile);
			try {
				publicCa = certificateFactory.generateCertificate(caInput);
			}finally {
				caInput.close();
			}
			
			Certificate rootCa;
			caInput = getAssets().open(rootCertFile);
			try {
				rootCa = certificateFactory.generateCertificate(caInput);
			}finally {
				caInput.close();
			}
			
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with nulls creates an empty keystore, and the certificate entries below can
			// only be added after it is initialised.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("root", rootCa);
			keyStore.setCertificateEntry("public", publicCa);
			keyStore.setCertificateEntry("cht", chtCa);
			
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			
			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			// The factory is installed as the default for HttpsURLConnection instances created
			// later in the process, and that is how the connection opened below gets the custom
			// trust.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			
			URL url = new URL(reqUrl);
			connection = (HttpsURLConnection) url.openConnection();
			// The connect and read timeouts are 60 seconds each, so a stalled server can keep the
			// progress dialog up for up to about two minutes.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			// Calling getResponseCode sends the request; only status 200 reaches the body-reading
			// branch.
			if( HttpsURLConnection.HTTP_OK==connection.getResponseCode() ) {
				inputStream = connection.getInputStream();
				inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
				bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				String serverResponseString = "";
				// readLine drops the line terminators, so a multi-line JSON body is joined without
				// newlines, which is still valid JSON.
				while( (line = bufferedReader.readLine()) != null ) {
					serverResponseString += line;
				}
				// The streams are closed and nulled here so that the catch block below does not
				// close them a second time.
				bufferedReader.close();
				inputStreamReader.close();
				inputStream.close();
				inputStream = null;
				inputStreamReader = null;
				bufferedReader = null;
				connection.disconnect();
				Log.d("HinetDetailActivity", "serverResponseString="+serverResponseString);
				// Example: a body of "{}" has length 2, so it returns -1 without trying to parse.
				if( serverResponseString.length()< 10 ) {
					Log.d("HinetDetailActivity", "readString.length() < 10");
					JSONObject responseObject = new JSONObject();
					responseObject.put("result", "-1");
					responseObject.put("repmsg", "取得資料失敗!");
					return responseObject;
				}
				try {
					return new JSONObject(serverResponseString);
				}
				catch( Exception exception) {
					Log.d("HinetDetailActivity", "JSON parse error="+exception.toString());
					JSONObject responseObject = new JSONObject();
					responseObject.put("result", "-2");
					responseObject.put("repmsg", "資料解析失敗!");
					return responseObject;
				}
			}
			
			Log.e("HinetDetailActivity", "HttpsURLConnection ResponseCode="+connection.getResponseCode());
			connection.disconnect();
			JSONObject responseObject = new JSONObject();
			responseObject.put("result", "-3");
			responseObject.put("repmsg", "連接伺服器失敗!");
			return responseObject;
		}
		catch( Exception exception ) {
			// Each cleanup step has its own try, so one failing close does not skip the others.
			try{ if( connection != null ) connection.disconnect(); }catch(Exception exception1) {}
			try{ if( inputStreamReader != null ) inputStreamReader.close(); }catch(Exception exception1) {}
			try{ if( inputStream != null ) inputStream.close(); }catch(Exception exception1) {}
			try{ if( bufferedReader != null ) bufferedReader.close(); }catch(Exception exception1) {}
			Log.d("HinetDetailActivity", exception.toString());
			exception.printStackTrace();
			JSONObject responseObject = new JSONObject();
			// put declares JSONException, so it needs its own try even inside this handler.
			try{
				responseObject.put("result", "-4");
				responseObject.put("repmsg", "連接伺服器錯誤!");
			}catch(Exception exception1){}
			return responseObject;
		}
	}
	
	/**
	 * onPreExecute shows the dialog on the UI thread. doInBackground passes the first parameter,
	 * the request URL, to requestDetail. onPostExecute updates the views on the UI thread.
	 */
	private class DetailTask extends AsyncTask<String, Void, JSONObject> {	
		@Override
		protected JSONObject doInBackground(String... params) {
			return requestDetail(params[0]);
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// Only "0" counts as success. Any other value, including the local negative codes,
				// shows that object's repmsg in a dialog.
				if( result.getString("result").equalsIgnoreCase("0") ) {
					JSONObject bplanObject = result.getJSONObject("bplan");					
					((TextView)HinetDetailActivity.this.findViewById(R.id.plan_name)).setText(bplanObject.getString("plan_name"));
					((TextView)HinetDetailActivity.this.findViewById(R.id.network_bitrate)).setText(bplanObject.getString("network_bitrate"));
					JSONArray paymentHistoryArray = result.getJSONArray("payment_history");
					// An empty history still counts as success; the fragment container is simply
					// left as it is.
					if( paymentHistoryArray.length() > 0 ) {
						String[] dateArray = new String[paymentHistoryArray.length()];
						String[] priceArray = new String[paymentHistoryArray.length()];
						String[] statusArray = new String[paymentHistoryArray.length()];
						for( int index = 0; index < paymentHistoryArray.length(); index++ ) {
							JSONObject paymentItemObject = paymentHistoryArray.getJSONObject(index);
							dateArray[index] = paymentItemObject.getString("year_month");
							priceArray[index] = paymentItemObject.getString("money_amount");
							statusArray[index] = paymentItemObject.getString("payment_status");
						}
						FrameLayout paymentListFrame = (FrameLayout) findViewById(R.id.paymentListFragment);
						ViewGroup.LayoutParams paymentListFrameLocation = paymentListFrame.getLayoutParams();
						// The height is 36 dp per row plus 16 dp, converted with the screen
						// density. Example: 3 rows give 124 dp, which is 248 px at density 2.0,
						// truncated to an int.
						paymentListFrameLocation.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paymentHistoryArray.length()*36+16, getResources().getDisplayMetrics());
						PaymentHistoryFragment paymentFragment = PaymentHistoryFragment.newInstance(dateArray, priceArray, statusArray);
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						// replace, rather than add, keeps a single history fragment in the
						// container.
						fragmentTransaction.replace(R.id.paymentListFragment, paymentFragment);
						fragmentTransaction.commit();
					}
					Snackbar indexSnackbar = Snackbar.make(findViewById(R.id.snackbar_parent), "完成資料下載", Snackbar.LENGTH_LONG).setAction("Action", null);
					// snackbar_text is the message view inside the design library's Snackbar
					// layout; it is centred horizontally here.
					TextView snackbarTextView = (TextView) indexSnackbar.getView().findViewById(R.id.snackbar_text);
					snackbarTextView.setGravity(Gravity.CENTER_HORIZONTAL);
					indexSnackbar.show();
					// This is set last, so a missing key or a failed view update above throws into
					// the catch and leaves the flag false.
					dataLoaded = true;
				}else {
					AlertDialog alertDialog = new AlertDialog.Builder(HinetDetailActivity.this)
					.setTitle("失敗").setMessage(result.getString("repmsg"))
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        // empty
					    }
					}).setCancelable(false).create();
					alertDialog.show();
				}
			}catch(Exception exception ) {
				// It is reached when a required key is missing or has the wrong type in a response
				// that reported success.
				AlertDialog alertDialog = new AlertDialog.Builder(HinetDetailActivity.this)
				.setTitle("失敗").setMessage("資料解析失敗!")
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        // empty
				    }
				}).setCancelable(false).create();
				alertDialog.show();
			}
			// This runs after both the try and the catch, so the dialog is dismissed on every
			// outcome.
			showProgress(false, "");
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true, "資料下載中，請稍候......");
		}
	}
	
	/**
	 * Passing show as true replaces any current dialog with an indeterminate one that the user
	 * cannot cancel. Passing false only dismisses it.
	 */
	private void showProgress( boolean show, String message ) {
		if( show ) {
			if( progressDialog != null ) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(this,null,message,true,false);
		}else {
			if( progressDialog != null ) {
			    progressDialog.dismiss();
			    progressDialog = null;
			}
		}
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// Below Honeycomb nothing happens, so no up arrow appears.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * It does nothing when data is already loaded or the user ID is empty. Query parameters are
	 * appended to deviceDetailUrl as is, so the configured URL must already end where a parameter
	 * can follow, such as with "?".
	 */
	public void fetchDetail() {
		MyApplication myApplication = (MyApplication)getApplication();
		String personalId = myApplication.getPersonalID();
		if( !dataLoaded && personalId.length()>0 ) {
			String reqUrl = deviceDetailUrl+"device_type=hn&device_num="+deviceNum+"&pid="+personalId;
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// With no connected network it shows a dialog and starts no task; dataLoaded stays
			// false, so a later call can try again.
			if( networkInfo != null && networkInfo.isConnected() ) {
				// A new task is created on each call because an AsyncTask instance can only be
				// executed once.
				detailTask = new DetailTask();
				detailTask.execute(reqUrl);
			}else {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("失敗").setMessage("請開啟網路!")
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        // empty
				    }
				}).setCancelable(false).create();
				alertDialog.show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hinet_detail);
		setupActionBar();
		
		try {
			// The whole asset is read into a buffer sized by available(). A missing key throws,
			// and the exception is only logged.
			InputStream inputStream = getAssets().open("server_url_config.json");
			int filesize = inputStream.available();
			byte[] buffer = new byte[filesize];
			inputStream.read(buffer);
			inputStream.close();
			// The bytes are decoded with the platform default charset.
			String contentString = new String(buffer);
			JSONObject contentObject = new JSONObject(contentString);
			chtCertFile = contentObject.getString("file_chtapp_server_certificate_cht");
			publicCertFile = contentObject.getString("file_chtapp_server_certificate_public");
			rootCertFile = contentObject.getString("file_chtapp_server_certificate_root");
			deviceDetailUrl = contentObject.getString("server_url_device_detail");
		}catch(Exception exception) {
			Log.d("HinetDetailActivity", exception.toString());
		}
		
		Intent intent = getIntent();
		// If the extra is absent, deviceNum is null, and the concatenation puts the text "null"
		// into both the title and the URL.
		deviceNum = intent.getStringExtra("device_num"); 
		setTitle("寬頻 "+deviceNum);
		fetchDetail();
	}

	@Override
	protected void onDestroy() {
		// A load still running ends with this screen, and its progress dialog closes with it.
		if( detailTask != null ) {
			// A cancelled AsyncTask skips onPostExecute, so its result never touches the destroyed
			// screen's views; cancel(true) also interrupts the background thread if it is still
			// running.
			detailTask.cancel(true);
		}
		showProgress(false, "");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in setupActionBar just finishes this activity, and every other item
		// is handed to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
