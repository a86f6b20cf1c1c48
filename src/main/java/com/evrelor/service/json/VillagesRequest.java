package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A village the user belongs to, as listed by "getvillagehood".
 */
public class VillagesRequest implements Serializable {
    @SerializedName("name")
    public String name;
    @SerializedName("vid")
    public String vid;
    /**
     * The key is "Status" with a capital S, unlike VillagerRequest. Gson matches keys
     * case-sensitively.
     */
    @SerializedName("Status")
    public String Status;
}
