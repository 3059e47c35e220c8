/*
 * Runs a title sequence whose stage is the static state, which paint and update both switch on.
 * Stages -1, 0 and 1 each show a logo for 50 updates. Stage 2 asks about music and saves the
 * answer, stage 4 slides the title image in, and stage 3 loops an animation with a blinking prompt
 * until any key queues ItemMenu's scene. setState must run before loadImages, because loading
 * skips the images for stages before the start, and each timed stage drops its own images as it
 * ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
    private static SplashScreen instance;
    private int frame;
    private Image extraLogo, splashLogo, logo, footer, titleImage;
    /**
     * Being static, state can be set before the singleton exists and keeps its stage across
     * getInstance calls.
     */
    private static int state = 0;
    public static Image background;
    /**
     * Counts update calls in stage 4: steps 0 to 6 ease slideX in, 7 to 15 jitter it around 500,
     * and the step after 15 settles it.
     */
    private byte slideStep;
    private Animation animation;
    private int slideX;

    private SplashScreen() {
        frame = 0;
    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    /**
     * titleImage, background and the animation stay loaded, since states 3 and 4 still draw them.
     */
    public final void release() {
        extraLogo = splashLogo = logo = footer = null;
    }

    /**
     * Images for stages already passed are skipped: extraLogo loads only when starting at -1,
     * splashLogo only when starting at -1 or 0.
     */
    public final void loadImages() {
        if (state < 0) extraLogo = RandomUtil.loadImage("/l/l0");
        if (state <= 0) splashLogo = RandomUtil.loadImage("/l/l1");
        logo = RandomUtil.loadImage("/l/l");
        footer = RandomUtil.loadImage("/l/c");
        background = RandomUtil.loadImage("/l/cv");
        titleImage = RandomUtil.loadImage("/l/l2");
        RandomUtil.loadImage("/l/lo");
        animation = Animation.load("l/lo");
    }

    public static void setState(int newState) {
        state = newState;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case -1:
                DrawUtil.fillColorRect(g, 16777215, 0, 0, 640, 360);
                DrawUtil.drawImage(g, this.extraLogo, 0, 320, 180, 3);
                break;
            case 0:
                DrawUtil.fillColorRect(g, ItemScript.backgroundColor, 0, 0, 640, 360);
                DrawUtil.drawImage(g, this.splashLogo, 0, 320, 180, 3);
                break;
            case 1:
                DrawUtil.fillColorRect(g, 0, 0, 0, 640, 360);
                DrawUtil.drawImage(g, this.logo, 0, 320, 180, 3);
                DrawUtil.drawImage(g, this.footer, 0, 320, 360, 33);
                break;
            case 2:
                DrawUtil.fillColorRect(g, 0, 0, 0, 640, 360);
                DrawUtil.drawText(g, "是否开启音乐", 320, 180, 65, 16439945);
                DrawUtil.drawYesNo(g);
                // The anchor 17 is Graphics.HCENTER | Graphics.TOP, so the hint is centred with
                // its top raised by the bottom margin.
                g.drawString("默认否", 320, 354 - Layout.bottomMargin, 17);
                break;
            case 3:
                g.fillRect(0, 0, 640, 320);
                DrawUtil.drawImage(g, background, 0, 320, 180, 3);
                DrawUtil.drawImage(g, titleImage, 0, slideX, 6, 24);
                animation.x = 428;
                animation.y = 125;
                // A finished animation is rewound to frame 0 before drawing, so it loops for as
                // long as stage 3 lasts.
                if (animation.finished != 0) {
                    animation.frame = 0;
                    animation.finished = 0;
                }
                animation.draw(g);
                animation.update();
                // In stage 3, frame cycles from 0 to 31, so frame >> 4 is 0 for 16 updates and 1
                // for the next 16, which blinks the prompt.
                if ((frame >> 4) % 2 == 0) {
                    DrawUtil.drawOutlinedText(g, "-按任意键继续-", 320, 356, 65, 16711680, 16777215);
                    // The clip limits the black redraw to a strip of textHeight + 4 at the screen
                    // bottom, and the full screen clip is restored afterwards.
                    g.setClip(0, 360 - Layout.textHeight - 4, 640, Layout.textHeight + 4);
                    DrawUtil.drawText(g, "-按任意键继续-", 320, 356, 65, 0);
                    g.setClip(0, 0, 640, 360);
                }
                break;
            case 4:
                g.fillRect(0, 0, 640, 320);
                DrawUtil.drawImage(g, background, 0, 320, 180, 3);
                DrawUtil.drawImage(g, titleImage, 0, slideX, 6, 24);
                break;
        }
    }

    @Override
    public final void update() {
        switch (state) {
            case -1:
                // frame goes up by 40 per update, so reaching 2000 takes 50 updates. frame is
                // reset to 0 so the next stage starts its own count.
                frame += 40;
                if (frame >= 2000) {
                    frame = 0;
                    extraLogo = null;
                    state++;
                }
                break;
            case 0:
                frame += 40;
                if (frame >= 2000) {
                    frame = 0;
                    splashLogo = null;
                    state++;
                }
                break;
            case 1:
                frame += 40;
                if (frame >= 2000) {
                    frame = 0;
                    state++;
                    logo = null;
                    footer = null;
                }
                break;
            case 2:
                // With either key, the slot is set before the save is written, and the state jumps
                // to 4, so the slide-in plays before stage 3.
                if (GameView.consumeKey(4096)) {
                    SaveData.slot = 2;
                    SaveData.write((byte) 1);
                    state = 4;
                } else if (GameView.consumeKey(8208)) {
                    SaveData.slot = 0;
                    SaveData.write((byte) 1);
                    state = 4;
                }
                break;
            case 3:
                // frame is incremented first and then wrapped, so 31 becomes 32 and returns to 0.
                // Stages 2 and 4 leave frame at the 0 set when stage 1 ended.
                frame = ++frame > 31 ? 0 : frame;
                if (GameView.keyState != 0) {
                    // The key state is cleared so the same press is not seen again once the menu
                    // scene takes over.
                    GameView.keyState = 0;
                    GameView.getInstance().queueScene(ItemMenu.getInstance());
                }
                break;
            case 4:
                if (slideStep > 15) {
                    slideStep = 0;
                    // The title ends at exactly x 500 whatever offset the last jitter step left.
                    slideX = 500;
                    state = 3;
                } else if (slideStep >= 7) {
                    // The side of 500 is picked from where slideX is now, with the offset range
                    // set by 9 - slideStep.
                    if (slideX >= 500) {
                        slideX = 500 + RandomUtil.nextInt(-(9 - slideStep) - 10, -(9 - slideStep));
                    } else {
                        slideX = 500 + RandomUtil.nextInt(9 - slideStep, 9 - slideStep + 10);
                    }
                    slideStep++;
                } else {
                    // The divisor runs from 8 down to 2 and never reaches zero here. From slideX
                    // 0, step 0 gives 0 + 690 / 8 = 86.
                    slideX += (690 - slideX) / (8 - slideStep);
                    slideStep++;
                }
                break;
        }
    }
}
