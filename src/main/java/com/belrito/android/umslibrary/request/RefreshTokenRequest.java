package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * <br>
 * POJO class that represents the refresh token request. </br>
 * </p>
 * Use the <b>ucaasRefreshToken</b> parameter to set the UMS refresh token.
 * 
 * 
 */

public class RefreshTokenRequest {

    @SerializedName("ucaas_refresh_token")
    private String ucaasRefreshToken;

    /**
     * The token can be set only through this constructor, since there is no setter.
     */
    public RefreshTokenRequest(String ucaasRefreshToken) {
        this.ucaasRefreshToken = ucaasRefreshToken;
    }

}
