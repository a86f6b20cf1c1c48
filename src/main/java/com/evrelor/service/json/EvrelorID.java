package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * Nested under "evrelorID" in DataStuff.
 */
public class EvrelorID {
    @SerializedName("_id")
    public String _id;
    @SerializedName("photo")
    public String photo;

}
