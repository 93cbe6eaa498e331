/*
 * Reads a raw resource through a BufferedReader into one string, or returns null if an IOException
 * occurs while reading.
 */
package ru.elvetec.gamelib

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

// Класс для чтения текстовых файлов из raw-ресурсов
object RawResourceReaderASD {
	fun readTextFileFromRawResource(context: Context,
	                                resourceId: Int): String? {
		val inputStream = context.getResources().openRawResource(
				resourceId)
		val inputStreamReader = InputStreamReader(inputStream)
		val bufferedReader = BufferedReader(inputStreamReader)
		var nextLine: String?
		val body = StringBuilder()
		try {
			while (true) {
				nextLine = bufferedReader.readLine()
				if (nextLine == null) break
				body.append(nextLine)
				// readLine drops line terminators, so each line gets '\n' back, including the
				// last.
				body.append('\n')
			}
		} catch (e: IOException) {
			return null
		} finally {
			// Closing in finally runs on both the normal and the IOException path.
			bufferedReader.close()
		}
		
		return body.toString()
	}
}
