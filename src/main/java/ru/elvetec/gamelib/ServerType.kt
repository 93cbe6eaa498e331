/*
 * Lists three server connection kinds: Socket, Http and Https.
 */
package ru.elvetec.gamelib

enum class ServerType{
    Socket,
    Http,
    Https
}
