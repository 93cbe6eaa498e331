/*
 * Holds a raw IAB TC string and answers consent questions from its decoded form. The decoded form
 * is built once, on first use, and then reused by every accessor.
 */
package com.zenvovel.ads.consent.iab

import com.zenvovel.ads.consent.models.ConsentData
import com.zenvovel.iabtcf.decoder.TCString
import com.zenvovel.iabtcf.decoder.TCStringFactory
import java.util.Date

/**
 * Wrapper around the IAB TCF decoder providing accessors
 * for an IAB TC string.
 */
internal class IabConsentString(
    val iabString: String,
) {

    /**
     * requireNotNull throws IllegalArgumentException when the ConsentData carries no iabString.
     */
    constructor(consent: ConsentData) : this(requireNotNull(consent.iabString))

    /**
     * Decoding happens on the first read of lastUpdated or on the first check.
     */
    private val tcString: TCString by lazy { TCStringFactory.decode(iabString) }

    val lastUpdated: Date
        get() = tcString.lastUpdated

    fun hasSpecialFeatureOptIn(specialFeature: IabSpecialFeature): Boolean {
        return tcString.specialFeatureOptIns.contains(specialFeature.id)
    }

    fun hasPurposesConsent(vararg purposes: IabPurpose): Boolean {
        return tcString.purposesConsent.containsAll(*purposes.map { it.id }.toIntArray())
    }

}
