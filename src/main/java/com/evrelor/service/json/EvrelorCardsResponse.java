/*
 * Reply with a success flag and display strings; JSON keys image_url and web_url fill imageURL and
 * webURL.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class EvrelorCardsResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("title")
    public String title;
    @SerializedName("label")
    public String label;
    @SerializedName("image_url")
    public String imageURL;
    @SerializedName("web_url")
    public String webURL;

}
