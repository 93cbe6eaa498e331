/*
 * Reflection helpers for banner module classes that turn a response into a module. supports calls
 * the class's static canParse and treats any exception as false. createModule invokes the public
 * (Context, AdResponse, Listener) constructor and returns null after logging when it fails.
 */
package com.zenvovel.ads.banner.extensions

import android.content.Context
import com.zenvovel.ads.AdResponse
import com.zenvovel.ads.ZenvovelLog
import com.zenvovel.ads.banner.BannerModule
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass

@Throws(
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
internal fun KClass<out BannerModule>.instantiateModule(
    context: Context, response: AdResponse, listener: BannerModule.Listener
): BannerModule {
    // A module class lacking this exact public signature makes this throw NoSuchMethodException.
    val constructor = java.getConstructor(
        Context::class.java,
        AdResponse::class.java,
        BannerModule.Listener::class.java
    )
    return constructor.newInstance(context, response, listener)
}

internal fun KClass<out BannerModule>.supports(response: AdResponse) = runCatching {
    // An exception from invoke or from the Boolean cast, such as a null result, falls through to
    // false.
    java.getDeclaredMethod("canParse", AdResponse::class.java)
        .invoke(null, response) as Boolean
}.getOrDefault(false)

internal fun KClass<out BannerModule>.createModule(
    context: Context, response: AdResponse, listener: BannerModule.Listener
) = runCatching {
    instantiateModule(context, response, listener)
}.onFailure {
    ZenvovelLog.e("Failed to instantiate banner module: $qualifiedName")
}.getOrNull()
