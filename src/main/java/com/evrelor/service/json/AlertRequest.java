/*
 * JSON body with one string field, sent under the key "aid".
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class AlertRequest {
    @SerializedName("aid")
    public String aid;
}
