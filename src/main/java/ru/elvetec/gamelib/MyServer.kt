/*
 * Holds a server's host, port and ServerType, fixed at construction.
 */
package ru.elvetec.gamelib

class MyServer(
    val host: String,
    val port: Int,
    val type: ServerType
) {
}
