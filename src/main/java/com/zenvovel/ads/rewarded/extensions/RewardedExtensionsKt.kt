/*
 * Reflection helpers that probe and build RewardedModule subclasses. canModuleParse calls a static
 * canParse(AdResponse) on the class and treats any failure as false. createModule calls the public
 * constructor taking (Context, AdResponse, Listener). createModuleOrNull wraps it, logging the
 * class name and returning null on failure.
 */
package com.zenvovel.ads.rewarded.extensions

import android.content.Context
import com.zenvovel.ads.AdResponse
import com.zenvovel.ads.ZenvovelLog
import com.zenvovel.ads.rewarded.RewardedModule
import kotlin.reflect.KClass

internal fun KClass<out RewardedModule>.canModuleParse(response: AdResponse): Boolean = runCatching {
    // getDeclaredMethod looks only at this exact class, and invoke with a null receiver works only
    // for a static method, such as a companion function marked @JvmStatic.
    java.getDeclaredMethod("canParse", AdResponse::class.java)
        .invoke(null, response) as Boolean
}.getOrDefault(false)

internal fun KClass<out RewardedModule>.createModuleOrNull(
        context: Context,
        response: AdResponse,
        listener: RewardedModule.Listener
): RewardedModule? = runCatching {
    createModule(context, response, listener)
}.onFailure {
    ZenvovelLog.e("Failed to instantiate rewarded module: $qualifiedName")
}.getOrNull()

internal fun KClass<out RewardedModule>.createModule(
        context: Context,
        response: AdResponse,
        listener: RewardedModule.Listener
): RewardedModule = java.getConstructor(
    Context::class.java,
    AdResponse::class.java,
    RewardedModule.Listener::class.java
).newInstance(context, response, listener)
