/*
 * Saves and reads app settings in the default SharedPreferences: server address and port, last
 * logo phone, Bluetooth name, address and on/off flag, and inn name, phone and address. Each save
 * opens an editor, puts one key and commits; each read returns a fixed default when the key is
 * absent, so reads work before any save.
 */
package com.drariza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils{
  private static Context mContext = null;
  /**
   * Static and replaced by every constructor call, so all instances share whichever preferences
   * were loaded last; methods fail on the null reference if no instance was ever constructed.
   */
  private static SharedPreferences preference = null;
  private static final String KEY_SERVERIP = "server_ip";
  private static final String KEY_SERVERPORT = "server_port";
  private static final String KEY_LASTLOGOPHONE = "last_logo_phone";
  private static final String KEY_BTNAME = "bluetooth_name";
  private static final String KEY_BTADDRESS = "bluetooth_address";
  private static final String KEY_BTSTATE = "bluetooth_state";
  private static final String KEY_INNNAME = "inn_name";
  private static final String KEY_INNPHONE = "inn_phone";
  private static final String KEY_INNADDRESS = "inn_address";
  
  public PreferenceUtils(Context context) {
      mContext = context;
      preference = PreferenceManager.getDefaultSharedPreferences(mContext);
  }

  public void saveServerIpaddress(String ip)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putString(KEY_SERVERIP, ip); //存入变量，key,value
    // commit writes to disk before returning; its boolean result is not passed on to the caller.
    editor.commit(); //提交更改  
  }
  
  public String readServerIpaddress()
  {
    // Falls back to a fixed address string when nothing has been saved.
    return preference.getString(KEY_SERVERIP, "203.0.113.10");
  }
  
  public void saveServerPort(int port)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putInt(KEY_SERVERPORT, port); //存入变量，key,value
    editor.commit();      //提交更改  
  }

  public int readServerPort()
  {
    // Falls back to 7779 when no port is saved; a value of another type under this key would make
    // getInt throw ClassCastException.
    return preference.getInt(KEY_SERVERPORT, 7779);
  }
  
  public void saveLastLogoPhone(String phone)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putString(KEY_LASTLOGOPHONE, phone); //存入变量，key,value
    editor.commit();      //提交更改  
  }
  
  public String readLastLogoPhone()
  {
    // Empty string, not null, when no phone is saved.
    return preference.getString(KEY_LASTLOGOPHONE, "");
  }
  
  public void saveBlutToothName(String name)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putString(KEY_BTNAME, name); //存入变量，key,value
    editor.commit();      //提交更改  
  }
  
  public String readBlutToothName()
  {
    // Unlike most string reads here, this returns null when nothing is saved, so callers must
    // check for null before using the name.
    return preference.getString(KEY_BTNAME, null);
  }
  
  public void saveBlutToothAddress(String address)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putString(KEY_BTADDRESS, address); //存入变量，key,value
    editor.commit();      //提交更改  
  }
  
  public String readBlutToothAddress()
  {
    // Also null when unset, like the Bluetooth name.
    return preference.getString(KEY_BTADDRESS, null);
  }
  
  public void saveBlutToothState(boolean state)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putBoolean(KEY_BTSTATE, state); //存入变量，key,value
    editor.commit();      //提交更改  
  }
  
  public boolean readBlutToothState()
  {
    // false until saveBlutToothState(true) has been called.
    return preference.getBoolean(KEY_BTSTATE, false);
  }
  
  public void saveInnName(String name)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putString(KEY_INNNAME, name); //存入变量，key,value
    editor.commit();      //提交更改  
  }
  
  public String readInnName()
  {
    // Empty string when unset, as for the inn phone and address reads below.
    return preference.getString(KEY_INNNAME, "");
  }
  
  public void saveInnPhone(String phone)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putString(KEY_INNPHONE, phone); //存入变量，key,value
    editor.commit();      //提交更改  
  }

  public String readInnPhone()
  {
    return preference.getString(KEY_INNPHONE, "");
  }
  
  public void saveInnAddress(String address)
  {
    SharedPreferences.Editor editor = preference.edit(); //取得编辑器     
    editor.putString(KEY_INNADDRESS, address); //存入变量，key,value
    editor.commit();      //提交更改  
  }

  public String readInnAddress()
  {
    return preference.getString(KEY_INNADDRESS, "");
  }

}
