/*
 * Reflection helpers for app open module classes. supports asks the class's canParse whether it
 * can handle a response. createModule builds an instance through its (Context, AdResponse,
 * Listener) constructor. Both helpers absorb failures: supports gives false, and createModule logs
 * the class name and gives null.
 */
package com.zenvovel.ads.appopen.extensions

import android.content.Context
import com.zenvovel.ads.AdResponse
import com.zenvovel.ads.ZenvovelLog
import com.zenvovel.ads.appopen.AppOpenModule
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass

@Throws(
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
internal fun KClass<out AppOpenModule>.instantiateModule(
    context: Context, response: AdResponse, listener: AppOpenModule.Listener
): AppOpenModule {
    // Finds only a public constructor whose parameters match these three types exactly.
    val constructor = java.getConstructor(
        Context::class.java,
        AdResponse::class.java,
        AppOpenModule.Listener::class.java
    )
    return constructor.newInstance(context, response, listener)
}

internal fun KClass<out AppOpenModule>.supports(response: AdResponse) = runCatching {
    // The null receiver means canParse must be static, for example a @JvmStatic companion method.
    java.getDeclaredMethod("canParse", AdResponse::class.java)
        .invoke(null, response) as Boolean
}.getOrDefault(false)

internal fun KClass<out AppOpenModule>.createModule(
    context: Context, response: AdResponse, listener: AppOpenModule.Listener
) = runCatching {
    instantiateModule(context, response, listener)
}.onFailure {
    ZenvovelLog.e("Failed to instantiate app open module: $qualifiedName")
}.getOrNull()
