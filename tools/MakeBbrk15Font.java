// Writes src/main/resources/game/font.png, the bitmap font of BBRK15: ASCII 32..126 in one row of 6x11 cells, white on
// transparent, rendered once from DejaVu Sans Mono. Run from the project root: java tools/MakeBbrk15Font.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

class MakeBbrk15Font {
    public static void main(String[] a) throws Exception {
        BufferedImage img = new BufferedImage(95 * 6, 11, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font("DejaVu Sans Mono", Font.PLAIN, 10));
        g.setColor(Color.WHITE);
        for (int c = 32; c < 127; c++) g.drawString(String.valueOf((char) c), (c - 32) * 6, 8);
        ImageIO.write(img, "png", new File("src/main/resources/game/font.png"));
    }
}
