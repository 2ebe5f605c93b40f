/*
 * Encodes a text as a QR code matrix with ZXing and draws it pixel by pixel into a black and white
 * PNG under config/, remembering the last file written for getLastQrFile.
 */
package com.ixtevan.screen;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/** 把连接二维码保存为 config/ 下的 PNG，方便用其他设备打开扫码 */
public class QrCodeRenderer {

    private static final int MODULE_PX = 8;   // 每个模块的像素数
    private static final int MARGIN = 4;      // 四周静区（模块数）

    /**
     * Stays null until a save succeeds, since it is set only after ImageIO.write returns.
     */
    private static File lastQrFile = null;

    public static File saveQrCodeToFile(String content) throws WriterException, IOException {
        ByteMatrix matrix = Encoder.encode(content, ErrorCorrectionLevel.M,
            Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix();
        // Example: a 21-module matrix gives (21 + 8) * 8 = 232 pixels per side.
        int size = (matrix.getWidth() + MARGIN * 2) * MODULE_PX;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Maps the pixel to its module and shifts by the margin; negative or too large
                // indices fall in the quiet zone and stay white.
                int mx = x / MODULE_PX - MARGIN, my = y / MODULE_PX - MARGIN;
                boolean dark = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight()
                    && matrix.get(mx, my) == 1;
                image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        File dir = new File("config");
        dir.mkdirs();
        // The path is relative to the working directory, and each call overwrites the same file.
        File file = new File(dir, "ixtevan_qrcode.png");
        ImageIO.write(image, "png", file);
        lastQrFile = file;
        return file;
    }

    public static File getLastQrFile() {
        return lastQrFile;
    }
}
