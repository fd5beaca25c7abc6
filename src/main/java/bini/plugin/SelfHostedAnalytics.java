package bini.plugin;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversions for the payloads of SelfHostedAnalyticsService.
 */
public class SelfHostedAnalytics {

    // Event parameters; a nested Bundle becomes a nested object
    public static JSONObject parse(Bundle params) throws JSONException {
        JSONObject json = new JSONObject();
        if (params == null) {
            return json;
        }
        for (String key : params.keySet()) {
            Object value = params.get(key);
            json.put(key, value instanceof Bundle ? parse((Bundle) value) : JSONObject.wrap(value));
        }
        return json;
    }

    // Nested maps become nested objects
    public static JSONObject parse(Map<String, ?> map) {
        return new JSONObject(map);
    }

    // The values of an object, in its key order
    public static JSONArray toJSONArray(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            array.put(json.get(keys.next()));
        }
        return array;
    }
}
