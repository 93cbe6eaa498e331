package ru.elvetec.gamelib

import java.net.Socket

import kotlinx.coroutines.delay

/**
 * Waits one second before closing. If the coroutine is cancelled during the delay, the socket
 * stays open.
 */
suspend fun closeSocketAfterDelay(socket: Socket) {
    delay(1000)
    if (!socket.isClosed)
        socket.close()
}
