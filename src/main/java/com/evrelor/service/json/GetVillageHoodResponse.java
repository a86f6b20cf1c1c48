/*
 * Reply to the getvillagehood action: separate villages and villagers lists, each null if its key
 * is absent.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetVillageHoodResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("villages")
    public List<VillagesRequest> villages;
    @SerializedName("villagers")
    public List<VillagerRequest> villagers;

}
