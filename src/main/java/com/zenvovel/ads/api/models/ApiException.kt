/*
 * Exception type for API failures, carrying only a message.
 */
package com.zenvovel.ads.api.models

internal class ApiException(message: String?) : Exception(message)
