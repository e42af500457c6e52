/*
 * One Key and Value pair read from JSON, with equality based on both parts so that instances
 * compare and hash by content.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VeranstalterResult implements FromJSON<VeranstalterResult>, Serializable {
    public int Key;
    public String Value;

    @Override
    public de.bratero.smartscan.models.VeranstalterResult fromJSON(JSONObject jsonObject) throws JSONException {
        Key = jsonObject.getInt("Key");
        Value = jsonObject.getString("Value");
        return  this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VeranstalterResult) {
            VeranstalterResult res = (VeranstalterResult) obj;
            if (res.Key == this.Key && res.Value.equals(this.Value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal Key and Value give equal hashes. For example, Key 2
        // gives 62 plus the Value hash, and a null Value adds 0.
        return 31 * Key + (Value == null ? 0 : Value.hashCode());
    }
}
