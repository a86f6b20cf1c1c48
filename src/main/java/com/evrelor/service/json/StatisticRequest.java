/*
 * Nested under stats in DataStuff, with one string field, medical_conditions.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class StatisticRequest {
    @SerializedName("medical_conditions")
    public String medical_conditions;
}
