/*
 * Builds a key=value query string joined by &; put and putAll return this so calls can chain, and
 * the map is created on first use.
 */
package jp.obnotia.adgplayer.cache;

import java.util.HashMap;
import java.util.Map;

public class QueryParams {

    private HashMap<String, String> params = null;

    public QueryParams put(String key, String value) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put(key, value);
        return this;
    }
    public QueryParams putAll(HashMap<String, String> data) {
        if (params == null) {
            params = new HashMap<String, String>();
        }

        params.putAll(data);
        return this;
    }

    @Override
    public String toString() {
        // Keys and values are appended as given, without URL encoding, in HashMap order. For
        // example, put("a","1").put("b","2") may give a=1&b=2 or b=2&a=1, and nothing put gives an
        // empty string.
        if (params != null && params.size() > 0) {
            int i = 0;
            StringBuffer paramsStr = new StringBuffer();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (i > 0) {
                    paramsStr.append("&");
                }
                paramsStr.append(entry.getKey()).
                        append("=").
                        append(entry.getValue());
                i++;
            }
            return paramsStr.toString();
        }
        return "";
    }

}
