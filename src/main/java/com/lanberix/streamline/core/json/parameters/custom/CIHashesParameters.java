/*
 * Wraps a list of sync scopes to request CI hashes for, and hashes the request from the coId of
 * each scope.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.ext.CSyncScope;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import java.util.ArrayList;

public class CIHashesParameters extends BaseRequestParameters {

  private static final String KEY_DATA = "data";
  @Expose @SerializedName(KEY_DATA)
  public ArrayList<CSyncScope>data;

  @Override
  public int hashCode() {
    int result = 31;
    // data must be non-null; with scopes of coId 2 and 5 the result is 31 + 26 + 65 = 122, and
    // order does not matter.
    for (CSyncScope item : data) {
      result += item.coId * 13;
    }
    return result;
  }
}
