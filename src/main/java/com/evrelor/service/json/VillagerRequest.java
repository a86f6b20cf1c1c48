package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A member of the user's own village, as listed by "getvillagehood". A pending invite has no vid
 * and carries the invited mobile number in status.
 */
public class VillagerRequest implements Serializable {
    @SerializedName("name")
    public String name;
    /**
     * Null for a pending invite. VillagerFragment counts only entries that have a vid.
     */
    @SerializedName("vid")
    public String vid;
    @SerializedName("status")
    public String status;
}
