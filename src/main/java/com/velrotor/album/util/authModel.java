package com.velrotor.album.util;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The decrypted licence file, read by CheckUtil with Gson. The JSON keys are the ones CheckUtil
 * copies into the auth dictionary. Missing lists stay empty.
 */
public class authModel {
    @SerializedName("AppIdList")
    private List<String> appIdList = new ArrayList<>();
    @SerializedName("AuthList")
    private List<String> authList = new ArrayList<>();
    @SerializedName("Platformlist")
    private List<String> platFormList = new ArrayList<>();
    @SerializedName("ExpireDate")
    private String expireDate;

    public List<String> getAppIdList() {
        return appIdList;
    }

    public List<String> getAuthList() {
        return authList;
    }

    public List<String> getPlatFormList() {
        return platFormList;
    }

    public String getExpireDate() {
        return expireDate;
    }
}
