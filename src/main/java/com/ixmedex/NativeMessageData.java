/*
 * Carries one event id and a map of named values between native code and Java handlers; the typed
 * getters cast the stored value and return a default when the key is absent.
 */
package com.ixmedex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NativeMessageData {

  public int eventId;
  public HashMap<String, Object> params;
  
  public NativeMessageData() {
    params = new HashMap<String, Object>();
  }

  public NativeMessageData(int eventId) {
    this.eventId = eventId;
    params = new HashMap<String, Object>(); 
  }
  
  /**
   * Absent keys give false, 0, 0L, an empty string or a new empty list. A value stored under
   * another type fails the cast, so an int read with getLongParam throws ClassCastException.
   */
  public boolean getBooleanParam (String key) {
    if (params.containsKey(key) == true) {
      return (Boolean) params.get(key);
    }

    return false;
  }

  public void setBooleanParam (String key, boolean value) {
    params.put(key, value);
  }

  public int getIntParam (String key) {
    if (params.containsKey(key) == true) {
      return (Integer) params.get(key);
    }

    return 0;
  }

  public void setIntParam(String key, int value) {
    params.put(key, value);
  }

  public long getLongParam (String key) {
    if (params.containsKey(key) == true) {
      return (Long) params.get(key);
    }

    return 0L;
  }

  public void setLongParam(String key, long value) {
    params.put(key, value);
  }
  
  public String getStringParam (String key) {
    if (params.containsKey(key) == true) {
      return params.get(key).toString();
    }

    return "";
  }

  public void setStringParam(String key, String value) {
    params.put(key, value);
  }

  public List<Object> getListParam (String key) {
    if (params.containsKey(key) == true) {
      // Only an Object[] value, as setArrayParam stores, passes this cast. Arrays.asList wraps
      // that array, so the list has a fixed size and writes reach the stored array.
      return Arrays.asList((Object[]) params.get(key));
    }

    return new ArrayList<Object>();
  }

  public void setListParam (String key, List<Object> value) {
    params.put(key, value);
  }

  public void setArrayParam(String key, Object[] value) {
    params.put(key, value);
  }
}
