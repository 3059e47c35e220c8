import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest extends GameHarness {
    @Test
    public void bootReachesTitleMenu() throws Exception {
        until("the music question", () -> field(SplashScreen.class, null, "state").equals(2));
        press(SOFT_LEFT);
        assertEquals(2, SaveData.slot);
        until("the prompt", () -> field(SplashScreen.class, null, "state").equals(3));
        press(KEY1);
        until("the title menu", () -> field(GameView.class, view(), "scene") == ItemMenu.getInstance());
        assertEquals(0, ItemMenu.getInstance().state);
    }

    static Object field(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
