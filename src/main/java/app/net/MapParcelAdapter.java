/*
 * Writes a String-to-String map into a Parcel as a Bundle and reads it back, for use as a parcel
 * type adapter.
 */
package app.net;

import android.os.Bundle;
import android.os.Parcel;

import com.ryanharter.auto.value.parcel.TypeAdapter;

import java.util.HashMap;
import java.util.Map;

public class MapParcelAdapter implements TypeAdapter<Map<String, String>>{
    @Override public Map<String, String> fromParcel(Parcel in) {
        final Bundle map = in.readBundle(Map.class.getClassLoader());
        // An absent bundle yields an empty map rather than null.
        if(map == null) return new HashMap<>();
        HashMap<String, String> result = new HashMap<>(map.size());
        // Values are read with getString, so an entry whose value is not a String comes back as
        // null.
        for(String key : map.keySet()){
            result.put(key, map.getString(key));
        }
        return result;
    }

    @Override public void toParcel(Map<String, String> value, Parcel dest) {
        final Bundle map = new Bundle(Map.class.getClassLoader());
        for(String key : value.keySet()){
            map.putString(key, value.get(key));
        }
        dest.writeBundle(map);
    }
}
