/*
 * Carries a single code string to run on the server, and hashes it with Commons Lang's
 * HashCodeBuilder.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Parameters carrying code to be executed on the server
 *
 */
public class CIExecOnServerParameters extends BaseRequestParameters {

  public static final String KEY_CODE = "code";
  @Expose @SerializedName(KEY_CODE)
  public String code;

  @Override
  public int hashCode() {
    // HashCodeBuilder starts at 17 and multiplies by 37, so the result is 629 + code.hashCode(),
    // or 629 when code is null.
    return new HashCodeBuilder()
            .append(code)
            .build();
  }
}
