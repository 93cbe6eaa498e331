/*
 * Identifier fields shared by request bodies and sent under the annotated keys.
 */
package com.zenvovel.ads.api.requests

import com.google.gson.annotations.SerializedName
import com.zenvovel.ads.identifier.IdentifierType

internal open class BaseRequest {

    @SerializedName("assetKey")
    var assetKey: String? = null
    
    /**
     * Must be assigned before any Kotlin read; otherwise the read throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("auid")
    lateinit var auid: String
    
    @SerializedName("udid")
    var udid: String? = null
    
    @SerializedName("udidType")
    var udidType: IdentifierType? = null

}
