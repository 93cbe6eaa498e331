/*
 * Ad request body that adds optional sections to the base identifier fields. The sections describe
 * the app, installed packages, battery, cellular state, consent, device, Google data, location,
 * mediation, network and user. Gson serializes each section under the key in its annotation. Every
 * section starts null, so a caller fills in only what it has gathered.
 */
package com.zenvovel.ads.api.requests

import com.google.gson.annotations.SerializedName
import com.zenvovel.ads.api.submodels.AppInfo
import com.zenvovel.ads.api.submodels.BatteryInfo
import com.zenvovel.ads.api.submodels.CellularInfo
import com.zenvovel.ads.api.submodels.DeviceInfo2
import com.zenvovel.ads.api.submodels.GoogleInfo
import com.zenvovel.ads.api.submodels.LocationInfo
import com.zenvovel.ads.api.submodels.MediationInfo
import com.zenvovel.ads.api.submodels.NetworkInfo
import com.zenvovel.ads.api.submodels.PackageInfo2
import com.zenvovel.ads.api.submodels.UserInfo
import com.zenvovel.ads.consent.models.ConsentData

/**
 * Open, so further request types can extend this set of sections.
 */
internal open class AdRequest : BaseRequest() {

    @SerializedName("app")
    var app: AppInfo? = null
    
    /**
     * A list of package entries, kept apart from the single app section above.
     */
    @SerializedName("apps")
    var apps: List<PackageInfo2>? = null
    
    @SerializedName("battery")
    var battery: BatteryInfo? = null
    
    @SerializedName("cellular")
    var cellular: CellularInfo? = null
    
    @SerializedName("consent")
    var consent: ConsentData? = null
    
    @SerializedName("device")
    var device: DeviceInfo2? = null
    
    @SerializedName("google")
    var google: GoogleInfo? = null
    
    @SerializedName("location")
    var location: LocationInfo? = null
    
    @SerializedName("mediation")
    var mediation: MediationInfo? = null
    
    @SerializedName("network")
    var network: NetworkInfo? = null
    
    @SerializedName("user")
    var user: UserInfo? = null

}
