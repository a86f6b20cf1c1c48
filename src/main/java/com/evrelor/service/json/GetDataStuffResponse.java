/*
 * Reply to getDatastuff with two lists: lassys reuses EvrelorRequest as element type, datastuff
 * holds DataStuff entries.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetDataStuffResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("lassys")
    public List<EvrelorRequest> lassys;
    @SerializedName("datastuff")
    public List<DataStuff> datastuff;

}
