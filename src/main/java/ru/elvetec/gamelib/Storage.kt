/*
 * Keeps named settings as text in an in-memory map backed by SharedPreferences. Reads go through
 * getAny: map first, then the current preferences file, then the old one, with any stored type
 * turned to text by getString. setAny updates the map at once and saves to the current file off
 * the calling thread, and the typed getters parse the cached text.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

class Storage(val myApplication: MyApplication) {
    val  mSettings:SharedPreferences =myApplication.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)

    /**
     * Maps each key to its text value. It holds every value found by a read and every setAny
     * value, and nothing here clears it.
     */
    val cash=ConcurrentHashMap<String,String>()
    fun getAny(valueName: String):String? {
        var value=cash[valueName]
        if (value==null  ) {
            value = if (mSettings.contains(valueName))
                getString(mSettings, valueName)
            else myApplication.getSharedPreferences(SETTINGS_NAME_OLD, Context.MODE_PRIVATE).run {
                if (contains(valueName)) {
                    getString(this, valueName)
                } else null
            }
            if (value!=null) cash[valueName]=value}

        return value
    }

    fun getBoolean(valueName: String):Boolean?=getAny(valueName)?.toBoolean()

    fun getFloat(valueName: String):Float=getAny(valueName)?.toFloat() ?: 0f

    fun getInt(valueName: String):Int {
        try {
            getAny(valueName)?.let  {
            // A stored literal "null" and any parse failure both give 0. For example, "7" gives 7
            // and "abc" gives 0.
            if (it!="null") return it.toInt()}
        }
        catch (e:Throwable){e.printStackTrace()}
    return 0 }

    fun getInteger(valueName: String):Int? {

       return try {
           getAny(valueName)?.toInt()
       } catch (e:NumberFormatException){ e.printStackTrace()
           null}



    }

    /**
     * Tries String, Int, Float and Boolean in turn, because SharedPreferences throws
     * ClassCastException on a type mismatch. A stored Int 5 gives "5"; any other stored type gives
     * null and a log message.
     */
    fun getString(settings: SharedPreferences, valueName: String):String? {
        return try {
            settings.getString(valueName, null)
        }catch (e:ClassCastException){
            try {
            settings.getInt(valueName, 0).toString()
            }
            catch (e:ClassCastException){
                try {
                    settings.getFloat(valueName, 0f).toString()
                }
                catch (e:ClassCastException){
                    try {
                        settings.getBoolean(valueName,false).toString()}

                    catch (e:ClassCastException){
                        e.printStackTrace()
                        myApplication.myAnalitics.d("Storage Error!!!!")
                        null}
            }}
        }
    }
    private fun persistAny(valueName: String,value:Any){
        val editor = mSettings.edit()
        editor.putString(valueName, value.toString())
        val save=editor.commit()
        if (!save) { myApplication.myAnalitics.d("save ="+save+" valueName="+valueName)}
    }
    fun getboolean(valueName: String):Boolean=getAny(valueName)?.toBoolean() ?: false
    fun setAny(valueName: String,value:Any){
        cash[valueName]= value.toString()
        // Readers see the new value through the map before the commit below completes.
        MyThreads.runItParallelThread { persistAny(valueName,value) }

    }
    fun getString(valueName: String):String? =getAny(valueName)

    companion object {
        val SETTINGS_NAME_OLD = "settings"
        val SETTINGS_NAME = "settingsMessage"
        val LOGIN="login"
        val FEEDBACK="feedback"
    }
}
