// Images the stand-in serves (banners, products): a plain coloured picture with its name on it.
package com.meltevia.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Images {
    fun png(name: String): ByteArray {
        val image = BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(Color.HSBtoRGB((name.hashCode() and 0xff) / 255f, 0.5f, 0.8f))
        g.fillRect(0, 0, 240, 120)
        g.color = Color.WHITE
        g.drawString(name.substringAfterLast("/"), 20, 60)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
