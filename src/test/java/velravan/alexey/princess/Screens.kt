package velravan.alexey.princess

import java.io.File
import org.robolectric.RuntimeEnvironment
import ru.elvetec.gamelib.MyFragment

/** The app's data folder, as Robolectric makes it when the lazy application is created. */
fun dataDir(): File = RuntimeEnvironment.getTempDirectory().createIfNotExists("velravan.alexey.princess-dataDir").toFile()

/**
 * Values a player who had played would have in the game's Storage (the "settingsMessage" shared
 * preferences, each value kept as text), written before the lazy application starts; like
 * GameDriver.writeSettings it needs @LazyApplication(LazyLoad.ON).
 */
fun writeStored(values: Map<String, Any>) {
    val prefs = File(dataDir(), "shared_prefs")
    prefs.mkdirs()
    val lines = values.map { (key, value) -> "    <string name=\"$key\">$value</string>" }
    File(prefs, "settingsMessage.xml").writeText(
        lines.joinToString("\n", "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n", "\n</map>\n")
    )
}

/** Taps the middle of a button of the screen shown. */
fun GameDriver.tapOn(button: MyFragment.Button3D) = tap(button.x, button.y)
