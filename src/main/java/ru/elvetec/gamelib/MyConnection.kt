/*
 * Wraps a TCP socket with a UTF-8 line reader and an auto-flushing writer. create returns null
 * after printing the stack trace if connecting or wrapping fails. Each outgoing message is one
 * line ending in the marker "|?!|!|!?|", and the typed variant puts "type|" before the message.
 * receiveMsg reads one line and returns null at the end of the stream or on an I/O error.
 */
package ru.elvetec.gamelib

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket

class MyConnection (
    val socket : Socket,
    val input: BufferedReader,
    val out: PrintWriter
    ) {
    companion object {
        fun create (host: String, port: Int) : MyConnection? {
            try {
                val socket = Socket (InetAddress.getByName(host), port)
                try {
                    val input = BufferedReader(InputStreamReader (socket.getInputStream(), "UTF-8"))
                    // With autoflush on, each println is sent immediately.
                    val out = PrintWriter(socket.getOutputStream(), true)
                    return MyConnection (socket, input, out)
                } catch (e : Throwable) {
                    // The socket is only closed when the connection could not be set up
                    socket.close()
                    throw e
                }
            } catch (e : Throwable) { e.printStackTrace() }
            return null
        }
    }

    fun close() {
        // Each close is attempted even if an earlier one fails, because I/O errors are only
        // printed.
        try { socket.close() } catch (e: IOException) { e.printStackTrace() }
        out.close()
        try { input.close() } catch (e: IOException) { e.printStackTrace() }
    }

    fun receiveMsg () : String? {
        try {
            return input.readLine()
        } catch ( e : IOException) { e.printStackTrace() }
        return null
    }

    fun sendMsg (type : String, msg : String) {
        out.println("$type|$msg|?!|!|!?|")
    }

    fun sendMsg (msg : String) {
        out.println("$msg|?!|!|!?|")
    }

}
