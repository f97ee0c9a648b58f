/*
 * Holds app-wide state and helpers for the member app: a shared thread pool, network checks,
 * circular avatar cropping and a daily birthday alarm. Most methods read or write one private
 * preferences file, "chtMember.pref", which keeps the login token, member profile fields and user
 * settings. saveMemberInfo, logout and setPoint commit their changes and then send local
 * broadcasts so open screens can refresh. updateBirthdayCheckAlarm combines the birthday, member
 * type and notify setting, and starts or cancels the alarm through startBirthdayCheckAlarm and
 * stopBirthdayCheckAlarm. connectivityManager is set in onCreate, so isNetworkAvailable only works
 * after the Application has been created.
 */
package com.galvonex.chttl.chtmember;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galvonex.chttl.chtmember.util.BirthdayCheckAlarmReceiver;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {

  /**
   * Stays null until initThreadPool runs, so getExecutorService returns null before then.
   */
  private ExecutorService executorService = null;
  private boolean isInitialized = false;

  ConnectivityManager connectivityManager;

  // -------- Initialization related ------------------------------------------------------ START

  @Override
  public void onCreate() {
    // Cached here once so isNetworkAvailable does not look up the system service on every call.
    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    super.onCreate();
  }

  public boolean isNetworkAvailable() {
    // A null result means no default network; a network that exists but is not available also
    // yields false.
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isAvailable()) {
      return true;
    }
    return false;
  }

  public void initThreadPool() {
    // A cached pool creates threads as needed and reuses idle ones; calling this again replaces
    // the field without shutting down the earlier pool.
    executorService = Executors.newCachedThreadPool();
  }

  public void shutdownThreadPool() {
    // shutdown lets tasks already submitted finish but rejects new ones, so callers must not
    // submit again without calling initThreadPool first.
    executorService.shutdown();
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  // -------- Initialization related -------------------------------------------------------- END

  /////////////////////////////////////////////////////////////////////////////////////////////////

  // -------- Static functions ------------------------------------------------------------ START
  public static Bitmap getCircleCornerBitmap(Bitmap bmp) {
    Log.i("showTracker", "[MyApplication][getCircleCornerBitmap]");
    // ARGB_8888 keeps an alpha channel, so the area outside the circle can stay transparent.
    Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    final RectF rectF = new RectF(rect);

    paint.setAntiAlias(true);
    // Clears the new canvas to fully transparent before the mask is drawn.
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(0xff424242);
    // The radius is half the shorter side, so a 100x60 bitmap gives radius 30 centred at (50, 30),
    // and the circle is cut off by neither edge.
    int circle_rad = Math.min(bmp.getWidth() / 2, bmp.getHeight() / 2);
    canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, circle_rad, paint);
    // With SRC_IN, the bitmap drawn next keeps only the pixels where the circle was painted, and
    // its own colours replace the circle's grey.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bmp, rect, rect, paint);
    return output;
  }
  // -------- Static functions -------------------------------------------------------------- END

  /////////////////////////////////////////////////////////////////////////////////////////////////

  // --------------- others ----------------------------------------------------------------START

  public void updateBirthdayCheckAlarm() {
    // The alarm is kept only when all three hold: notify is on, memberType equals "1"
    // (case-insensitive), and a birthday is stored.
    boolean isBirthdayNotify_ = isBirthdayNotify();
    boolean isVerifyMember = getMemberType().equalsIgnoreCase("1");
    boolean hasBidrthday = !getBirthday().isEmpty();
    int month = 0;
    if (isBirthdayNotify_ && isVerifyMember && hasBidrthday) {
      try {
        // Characters 5 and 6 of the birthday are read as the month; for "1990-07-15" the substring
        // is "07", which parses to 7.
        month = Integer.parseInt(getBirthday().substring(5, 7));
        Log.i("ChtMember", String.format("[%s][%s]<member's bithday>%s <member's bithday month>%s <stopBirthdayCheckAlarm>",
                getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), getBirthday(), getBirthday().substring(5, 7)));
      } catch (Exception e) {
        // A birthday too short or not numeric at those characters falls back to 0, and the alarm
        // is then stopped.
        month = 0;
      }
    }
    // Month 0 means the alarm should not run, so the stored month is reset and the alarm is
    // cancelled even if none was set.
    if (month == 0) {
      Log.i("ChtMember", String.format("[%s][%s]<setBirthdayMonth>%d <stopBirthdayCheckAlarm>",
              getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), month));
      setBirthdayMonth(month);
      stopBirthdayCheckAlarm();
    } else if (month != getBirthdayMonth()) {
      Log.i("ChtMember", String.format("[%s][%s]<setBirthdayMonth>%d <startBirthdayCheckAlarm>",
              getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), month));
      setBirthdayMonth(month);
      startBirthdayCheckAlarm();
    }
  }

  public void startBirthdayCheckAlarm() {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(this, BirthdayCheckAlarmReceiver.class);
    // The request code 1 and the intent must match those in stopBirthdayCheckAlarm, or cancel
    // would not find this alarm. FLAG_CANCEL_CURRENT drops any earlier pending intent first.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    Calendar calendar = Calendar.getInstance();
    // The first trigger is 08:00 on the current day; if that time has already passed, the alarm
    // manager fires it straight away, and it then repeats about daily.
    calendar.set(Calendar.HOUR_OF_DAY, 8);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
  }

  public void stopBirthdayCheckAlarm() {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(this, BirthdayCheckAlarmReceiver.class);
    // Builds an equal PendingIntent only as a key, so cancel removes the alarm registered by
    // startBirthdayCheckAlarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    alarmManager.cancel(pendingIntent);
  }

  public void setBirthdayMonth(int month) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    // updateBirthdayCheckAlarm reads this value back to decide whether the alarm needs restarting;
    // 0 stands for no alarm.
    editor.putInt("birthdayMonth", month);
    editor.commit();
  }

  public void setBirthday(String birthday) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putString("birthday", birthday);
    editor.commit();
  }

  public void saveMemberInfo(String token, String sn, String snid, String memberID,
                             String memberType, boolean isVIP, String birthday,
                             String personalID, String phone, String point,
                             boolean isBindPhone4G, String broadcastAction) {
    Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(),
            Thread.currentThread().getStackTrace()[2].getMethodName()));
    // Every field is written in one editor and hasLogined is set to true, so the session state
    // changes in a single commit.
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putString("memberToken", token);
    editor.putString("SN", sn);
    editor.putString("SNID", snid);
    editor.putString("memberID", memberID);
    editor.putString("memberType", memberType);
    editor.putBoolean("isVIP", isVIP);
    editor.putString("birthday", birthday);
    editor.putString("personalID", personalID);
    editor.putString("phone", phone);
    editor.putString("point", point);
    editor.putBoolean("isBindPhone4G", isBindPhone4G);
    editor.putBoolean("hasLogined", true);
    // commit writes synchronously, so receivers of the broadcast below already read the new
    // values.
    editor.commit();
    // A null action saves quietly without notifying anyone.
    if (broadcastAction != null) {
      Intent intent = new Intent(broadcastAction);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
  }

  public void clearMemberDetails() {
    // clear partial data
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putBoolean("hasLogined", false);
    editor.putString("SN", "");
    editor.putString("SNID", "");
    editor.putString("memberType", "");
    editor.putBoolean("isVIP", false);
    editor.putString("birthday", "");
    editor.putString("personalID", "");
    editor.putString("phone", "");
    editor.putString("point", "");
    editor.putBoolean("isBindPhone4G", false);
    editor.commit();
  }

  public void logout() {
   Log.i("ChtMember", String.format("[%s][%s]", getClass().getSimpleName(),
            Thread.currentThread().getStackTrace()[2].getMethodName()));
    // Clears the token and memberID as well as the profile fields. Settings, birthdayMonth and the
    // alarm are left as they are.
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putBoolean("hasLogined", false);
    editor.putString("memberToken", "");
    editor.putString("SN", "");
    editor.putString("SNID", "");
    editor.putString("memberID", "");
    editor.putString("memberType", "");
    editor.putBoolean("isVIP", false);
    editor.putString("birthday", "");
    editor.putString("personalID", "");
    editor.putString("phone", "");
    editor.putString("point", "");
    editor.putBoolean("isBindPhone4G", false);
    editor.commit();
    // Sent after the commit so receivers see the cleared state.
    Intent intent = new Intent("broadcast_logout");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public void setFirstUse(boolean isFirstUse) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putBoolean("isFirstUse", isFirstUse);
    editor.commit();
  }

  public void setAutoLogin(boolean autoLogin) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putBoolean("configAutoLogin", autoLogin);
    editor.commit();
  }

  public void setBirthdayNotify(boolean isBirthdayNotify) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putBoolean("configBirthdayNotify", isBirthdayNotify);
    editor.commit();
  }

  public void setSimBasedLogin(boolean simBasedLogin) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putBoolean("configSIMbasedLogin", simBasedLogin);
    editor.commit();
  }

  /**
   * Stored as a string under "hasNotifyBirthdayMonth", separate from the int birthdayMonth used
   * for the alarm.
   */
  public void setNotifyBirthdayMonth(String birthdayMonth) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putString("hasNotifyBirthdayMonth", birthdayMonth);
    editor.commit();
  }

  public String getLocalIpAddress(boolean wifiOnly) {
    String info = "";
    String networkAddress = "";
    String wifiAddress = "";        // wifi address
    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    // getIpAddress returns 0 when Wi-Fi has no address, which leaves wifiAddress empty.
    long ip = wifiInfo.getIpAddress();
    if (ip != 0) {
      wifiAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        // info collects each interface name and its addresses, and is only used for the log line
        // after the loop.
        info += "[" + intf.getDisplayName() + "]";
        // last IPv4 address of this interface
        String interfaceAddress = "";
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            String ipAddress1_ = inetAddress.getHostAddress().toString();
            if (inetAddress instanceof Inet4Address) {
              info += String.format("<IPv4>%s ", ipAddress1_);
              // Later IPv4 addresses overwrite earlier ones, so each interface reports its last
              // one.
              interfaceAddress = ipAddress1_;

            } else if (inetAddress instanceof Inet6Address) {
              info += String.format("<IPv6>%s ", ipAddress1_);
            } else {
              info += String.format("<other>%s ", ipAddress1_);
            }
          }
        }
        // An interface whose address equals the Wi-Fi address is skipped, so networkAddress ends
        // up as the last non-Wi-Fi IPv4 found.
        if (!interfaceAddress.isEmpty() && !interfaceAddress.equals(wifiAddress)) {
          networkAddress = interfaceAddress;
        }
      }

    } catch (SocketException ex) {
      Log.e("ChtMember", String.format("[%s][%s]Exception : %s",
              getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), ex.getMessage()));
      ex.printStackTrace();
    }
    Log.i("ChtMember", String.format("[%s][%s] %s",
            getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), info));
    // A non-Wi-Fi address wins whenever one exists. The Wi-Fi address is returned only when
    // wifiOnly is true and no other address was found; otherwise the result may be "".
    if (networkAddress.isEmpty()) {
      if (wifiOnly && !wifiAddress.isEmpty()) {
        return wifiAddress;
      }
    }
    return networkAddress;
  }

  public String getVersionCode() {
    String versionCode = "";
    try {
      // versionCode is the integer from the package manifest, returned as a string.
      versionCode = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException ex) {
    }
    return versionCode;
  }

  public int getLoginStatus() {
    // Codes: 0 logged in, 1 auto-login with a saved token, 2 SIM-based login, 3 none of these. The
    // checks run in that order and the first match wins.
    int result = 3;
    String token = getMemberToken();
    boolean hasLogined = hasLogined();
    boolean autologin = isAutoLogin();
    boolean simbasedlogin = isSimBasedLogin();
    if (hasLogined) {
      result = 0;
    } else if (autologin && !token.isEmpty()) {
      result = 1;
    } else if (simbasedlogin) {
      result = 2;
    }
    return result;
  }

  // getter
  public String getMemberToken() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("memberToken", "");
  }

  public String getSN() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("SN", "");
  }

  public String getSNID() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("SNID", "");
  }

  public String getMemberID() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("memberID", "");
  }

  public String getMemberType() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("memberType", "");
  }

  public boolean isVIP() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getBoolean("isVIP", false);
  }

  public String getBirthday() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("birthday", "");
  }

  public int getBirthdayMonth() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getInt("birthdayMonth", 0);
  }

  public String getPersonalID() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("personalID", "");
  }

  public String getPhone() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("phone", "");
  }

  public String getPoint() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("point", "");
  }

  public boolean isBindPhone4G() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getBoolean("isBindPhone4G", false);
  }

  public boolean hasLogined() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getBoolean("hasLogined", false);
  }

  public boolean isAutoLogin() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    // Defaults to true when the setting was never saved, so auto-login is on until
    // setAutoLogin(false) is called.
    boolean result = prefs.getBoolean("configAutoLogin", true);
    Log.d("ChtMember", String.format("[%s][%s]<isAutoLogin>%b",
            this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName(), result));
    return result;
  }

  public boolean isSimBasedLogin() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    // Defaults to true, which makes getLoginStatus return 2 when no session and no token exist.
    return prefs.getBoolean("configSIMbasedLogin", true);
  }

  public boolean isBirthdayNotify() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    // Defaults to false, so updateBirthdayCheckAlarm stops the alarm until the user turns
    // notification on.
    return prefs.getBoolean("configBirthdayNotify", false);
  }

  public String getNotifyBirthdayMonth() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    return prefs.getString("hasNotifyBirthdayMonth", "");
  }

  public boolean isFirstUse() {
    SharedPreferences prefs = getSharedPreferences("chtMember.pref", MODE_PRIVATE);
    // Defaults to true until setFirstUse(false) is stored.
    return prefs.getBoolean("isFirstUse", true);
  }

  public void setPersonalID(String personalID) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putString("personalID", personalID);
    editor.commit();
  }


  public void setPhone(String phone) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putString("phone", phone);
    editor.commit();
  }


  public void setPoint(String point) {
    SharedPreferences.Editor editor = getSharedPreferences("chtMember.pref", MODE_PRIVATE).edit();
    editor.putString("point", point);
    editor.commit();
    // Broadcast after the commit so listeners reading getPoint get the new value.
    Intent intent = new Intent("broadcast_refresh_member_point");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
