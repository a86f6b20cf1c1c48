/*
 * One entry of GetDataStuffResponse.datastuff, with nested objects for stats, last_location and
 * evrelorID. Some JSON keys differ from field names: "posted" fills timeStamp and "last_location"
 * fills the field LastLocation. The village sizes arrive as strings, so getMyVillageSize returns
 * unparsed text.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class DataStuff {
    @SerializedName("_id")
    public String _id;
    @SerializedName("alertid")
    public String alertid;
    @SerializedName("posted")
    public String timeStamp;
    @SerializedName("photo")
    public String photo;
    @SerializedName("name")
    public String name;
    @SerializedName("facebook_id")
    public String facebook_id;
    @SerializedName("stats")
    public StatisticRequest stats;
    @SerializedName("last_location")
    public LastLocation LastLocation;
    @SerializedName("myothervillagesize")
    public String myOtherVillageSize;
    @SerializedName("myvillagesize")
    public String myVillageSize;
    @SerializedName("avgvillagesize")
    public String AvgVillageSize;
    @SerializedName("evrelorID")
    public EvrelorID evrelorID;



    public String getMyVillageSize() {
        return myVillageSize;
    }
}
