/*
 * Live wallpaper service that takes all its behaviour from OpenGLES2WallpaperService.
 */
package velravan.alexey.princess

import ru.elvetec.gamelib.OpenGLES2WallpaperService

class Wallpaper: OpenGLES2WallpaperService()
