import org.junit.Test;
public class H6ShotTmpTest extends GameHarness {
    static void shot(String n) throws Exception {
        held(() -> {
            javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(640, 360);
            GameMenu.needsRepaint = true;
            GameState.getInstance().paint(img.getGraphics());
            javax.imageio.ImageIO.write(((org.microemu.device.j2se.J2SEMutableImage) img).getImage(), "png", new java.io.File("/tmp/h6/" + n + ".png"));
            return null;
        });
    }
    @Test
    public void shots() throws Exception {
        FieldTest.toField();
        shot("title");
        FieldEventsTest.fireAt(4, 22);
        frames(200);
        shot("speech");
        FieldEventsTest.closeMessages();
        shot("panel");
        press(FIRE);
        FieldEventsTest.fireAt(16, 22);
        frames(20);
        shot("map");
        press(SOFT_RIGHT);
        FieldEventsTest.fireAt(12, 22);
        shot("shop");
        press(SOFT_RIGHT);
        FieldEventsTest.fireAt(8, 26);
        frames(30);
        shot("chest");
        FieldEventsTest.fireAt(4, 30);
        frames(10);
        shot("story");
    }
}
