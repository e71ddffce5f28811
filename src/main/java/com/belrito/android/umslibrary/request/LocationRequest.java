package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * <br>
 * <br>
 * POJO class that represents a location request. <br>
 * It's worth to note that this class is immutable. In order to instantiate an
 * {@link LocationRequest} object you need to pass a location object to its
 * constructor.
 * 
 */
public class LocationRequest {

    private final String lclt;

    private final String cnty;

    private final String reg;

    private final String tz;

    /**
     * location must be non-null. Its values are read once into final fields, so later changes to
     * location are not reflected.
     */
    public LocationRequest(final PresenceBean.Location2 location) {
        super();
        this.lclt = location.getCity();
        this.cnty = location.getCountryName();
        this.reg = location.getRegion();
        this.tz = location.getTimezone();
    }

}
