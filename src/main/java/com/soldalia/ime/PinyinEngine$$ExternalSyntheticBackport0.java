/*
 * Two static helpers for value types: combinedHash mixes the hash of the field array with the
 * class hash, and describeFields renders text such as Name[a=1, b=2] from semicolon-separated
 * field names.
 */
package com.soldalia.ime;

import java.util.Arrays;

public final class PinyinEngine$$ExternalSyntheticBackport0 {
  public static int combinedHash(Class type, Object[] fields) {
    int result = Arrays.hashCode(fields);
    result = 31 * result + type.hashCode();
    return result;
  }

  public static String describeFields(Object[] values, Class type, String fieldNames) {
    // An empty name string yields no fields, not one empty name.
    String[] split = (fieldNames.length() == 0) ? new String[0] : fieldNames.split(";");
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append(type.getSimpleName());
    sb.append("[");
    for (int i = 0; i < split.length; i++) {
      sb.append(split[i]).append("=").append(values[i]);
      if (i != split.length - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
