package ru.elvetec.gamelib

import java.net.Socket

import kotlinx.coroutines.delay

/**
 * Waits one second before closing. If the coroutine is cancelled during the delay, the socket
 * is closed at once.
 */
suspend fun closeSocketAfterDelay(socket: Socket) {
    try {
        delay(1000)
    } finally {
        if (!socket.isClosed)
            socket.close()
    }
}
