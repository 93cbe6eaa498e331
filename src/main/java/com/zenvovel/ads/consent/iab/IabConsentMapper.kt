/*
 * Builds ConsentData from an IAB TC string, taking the date from the decoded string's lastUpdated
 * and marking the source as IAB.
 */
package com.zenvovel.ads.consent.iab

import com.zenvovel.ads.consent.iab.extensions.toTcString
import com.zenvovel.ads.consent.models.ConsentData
import com.zenvovel.ads.consent.models.ConsentSource

/**
 * Maps IAB TC strings into the SDK's [ConsentData].
 */
internal object IabConsentMapper {

    fun toConsentData(
        consent: IabConsentString
    ) = ConsentData(
        date = consent.lastUpdated,
        consent.toTcString(),
        iabString = consent.iabString,
        source = ConsentSource.IAB
    )

    /**
     * Wraps the raw string so the overload above can decode it and read its fields.
     */
    fun toConsentData(value: String) = toConsentData(
        consent = IabConsentString(value)
    )

}
