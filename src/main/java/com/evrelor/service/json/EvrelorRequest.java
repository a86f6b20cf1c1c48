/*
 * Element type of the lassys lists in GetLassysResponse and GetDataStuffResponse: lid, photo, info
 * and name strings.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class EvrelorRequest {
    @SerializedName("lid")
    public String lid;
    @SerializedName("photo")
    public String photo;
    @SerializedName("info")
    public String info;
    @SerializedName("name")
    public String name;

}
