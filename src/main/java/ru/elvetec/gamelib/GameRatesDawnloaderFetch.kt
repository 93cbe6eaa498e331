/*
 * Logs the start, then asks the network service for this game's rate string from the given server.
 */
package ru.elvetec.gamelib

internal class GameRatesDawnloaderFetch(
    private val services: NetServices,
    private val myServer: String
) {
    suspend fun run() : String? {
        services.myApplication.myAnalitics.d("Network_Log","GameRatesDawnloader start httpsGetRequest")
        // The path joins package name, device ID, login and total score, for example
        // game_rate/pkg/dev/login/120.
        return services.httpsGetRequest(
            myServer,
            "game_rate/" + services.myApplication.packageName + "/" + services.getDeviceID() + "/" +
                    services.myApplication.login + "/" + services.myApplication.scoreAllLevels
        )
    }
}
