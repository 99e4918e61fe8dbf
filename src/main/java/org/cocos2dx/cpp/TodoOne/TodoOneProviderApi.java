/*
 * Gets and sets two timestamp strings kept by a content provider, each under its own path on one
 * fixed authority. The getters query a path and read column 0 of the first row. The setters update
 * that same path with a ContentValues entry named after it and pass no selection, leaving the
 * provider to decide which row changes. Each getter returns an empty string when the read fails.
 */
package org.cocos2dx.cpp.TodoOne;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.cocos2dx.cpp.Utils.Log;
import org.cocos2dx.lib.Cocos2dxActivity;

public class TodoOneProviderApi {
  
  private final static String TODO_HANGEUL_PROVIDER_NAME = "com.enuma.todohangeul.one.provider";
  
  public static String getLastPlayTimeStamp() {
    String result = "";
    Cursor c = Cocos2dxActivity.getContext().getContentResolver().query(
        Uri.parse("content://" + TODO_HANGEUL_PROVIDER_NAME + "/LAST_PLAY_TIME_STAMP"),
        null, null, null, null);

    try {
      // A null or empty cursor throws here; the catch logs it and the method returns "".
      c.moveToFirst();
      result = c.getString(0);
    } catch (Exception e) {
      Log.e("" + e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    Log.i("result : " + result);

    return result;
  }

  public static void setLastPlayTimeStamp(String aNewTimeStamp) {
    ContentResolver resolver = Cocos2dxActivity.getContext().getContentResolver();
      ContentValues values = new ContentValues();
      values.put("LAST_PLAY_TIME_STAMP", aNewTimeStamp);

      // No selection or arguments are passed, so the URI path alone identifies what is updated.
      resolver.update(
              Uri.parse("content://" + TODO_HANGEUL_PROVIDER_NAME + "/LAST_PLAY_TIME_STAMP"), values,
              null, null);
  }

  public static String getOnDemandDownloadTimeStamp() {
    String result = "";
    Cursor c = Cocos2dxActivity.getContext().getContentResolver().query(
        Uri.parse("content://" + TODO_HANGEUL_PROVIDER_NAME + "/ONDEMAND_DOWNLOAD_TIME_STAMP"),
        null, null, null, null);

    try {
      c.moveToFirst();
      // Same empty-string fallback as getLastPlayTimeStamp when the cursor is null or empty.
      result = c.getString(0);
    } catch (Exception e) {
      Log.e("" + e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    Log.i("result : " + result);

    return result;
  }

  public static void setOnDemandDownloadTimeStamp(String aNewTimeStamp) {
    ContentResolver resolver = Cocos2dxActivity.getContext().getContentResolver();
      ContentValues values = new ContentValues();
      values.put("ONDEMAND_DOWNLOAD_TIME_STAMP", aNewTimeStamp);

      // Same update pattern as setLastPlayTimeStamp, on the download path.
      resolver.update(
              Uri.parse("content://" + TODO_HANGEUL_PROVIDER_NAME + "/ONDEMAND_DOWNLOAD_TIME_STAMP"), values,
              null, null);
  }

}
