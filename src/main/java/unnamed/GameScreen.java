/*
 * Shows a full-screen purchase dialog on a 240 by 320 canvas and drives it from a background
 * thread that runs every 100 milliseconds. The constructor builds a GameCore, picks the offer text
 * from the start mode and starts the thread. Key and pointer callbacks feed codes into the engine,
 * and run turns the buffered keys into selection moves or mode changes. paint draws whatever the
 * engine's screenMode selects (a list with a scroll bar, a sending notice, success or failure) and
 * then both soft-key labels, while returnToMenu saves settings and hands the display back to the
 * main canvas.
 */
package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Listener, Runnable {
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Start mode from the constructor; it only picks which offer dialog opens.
     */
    private byte mode;
    /**
     * These key and touch fields belong to the screen itself and are zeroed every frame in run;
     * the input that drives the dialog is buffered in the engine's own key fields instead.
     */
    private int keyState;
    private int pressedKeys;
    private int releasedKeys;
    private int touchX;
    private int touchY;
    /**
     * Each offer array holds four strings: the offer description, then three lines giving the fee,
     * the number of messages and the price per message.
     */
    private final String[] introTexts;
    private final String[] skillTexts;
    private final String[] deathTexts;
    private final String[] ultimateTexts;
    private final String[] ultimateDoneTexts;
    private final String[] powerUpTexts;
    private final String[] healingTexts;
    private final String[] giftTexts;
    private final String[] enhanceFailTexts;
    private final String[] enhanceRecoverTexts;
    private final String[] enhanceSafeTexts;
    /**
     * Created in the constructor before the update thread starts, so the thread never sees it
     * null.
     */
    private GameCore engine;

    static {
        String[] menuLabels = {"开启关卡", "复活", "购买能量"};
    }

    /**
     * Full-screen mode is set before the engine is built, and the thread is started last so its
     * first frame sees both the engine and the open dialog.
     */
    public GameScreen(MIDlet midlet, byte startMode) {
        this.font.charWidth('你');
        this.font.getHeight();
        this.introTexts = new String[]{"这是一个物欲横流的世界，金钱将让你变得无所不能。立即获得150000枚金币.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.skillTexts = new String[]{"想要承袭剑圣的衣钵？想要穿上传说中的绝世神器？立即提升5级.(最多提升至60级)", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.deathTexts = new String[]{"还有未尽的使命，怎可在此倒下？信我者得永生！！！我不是春哥，我只是开发者...满血满魔，原地复活！！附赠治疗药剂5瓶,魔力药剂5瓶.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.ultimateTexts = new String[]{"剑圣布伦达不幸陨落，全系法神只身对抗天界之主。传说中的龙神，能否帮助艾斯获得更强的力量？艾斯与阿希娜最终能否拯救人类危亡的命运。磨难重重之后，他们又是否能够走到一起,答案等您揭晓。开启全部关卡，获赠4个技能点!", "只需信息费4元", "需发送1条短信", "4元/条（不含通信费）"};
        this.ultimateDoneTexts = new String[]{"剑圣布伦达不幸陨落，全系法神只身对抗天界之主。传说中的龙神，能否帮助艾斯获得更强的力量？艾斯与阿希娜最终能否拯救人类危亡的命运。磨难重重之后，他们又是否能够走到一起,答案等您揭晓。开启全部关卡，获赠4个技能点!", "只需信息费4元", "需发送2条短信", "2元/条（不含通信费）"};
        this.powerUpTexts = new String[]{"拥有更加强力的技能，让你的敌人从此不堪一击！获得8个技能点.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.healingTexts = new String[]{"阿希娜丧失了战斗力!好男人岂能让心爱的女人受一点点伤！购买无敌药水，让阿希娜从此不再受伤.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.giftTexts = new String[]{"欢乐大礼包，获取强化百分百成功的匠神石及价值不菲的各色极致宝石。立即获得2个匠神石,1个极致的龙血石,1个极致的圣月石，1个极致的战魂石，1个极致的魔神石.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.enhanceFailTexts = new String[]{"强化失败了!将物品恢复为强化失败前的状态.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.enhanceRecoverTexts = new String[]{"强化失败了!将物品可恢复为强化失败前的状态.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.enhanceSafeTexts = new String[]{"强化失败了!将物品恢复为强化失败前的状态.", "只需信息费2元", "需发送1条短信", "2元/条（不含通信费）"};
        this.engine = null;
        GameScreen screen = this;
        setFullScreenMode(true);
        screen.engine = new GameCore(240, 320, screen, midlet);
        screen.mode = startMode;
        // A start mode outside 0 to 7 opens no dialog, leaving the engine in whatever state its
        // constructor set.
        switch (screen.mode) {
            case 0:
                screen.engine.openDialog(2, 6, 2, screen.introTexts);
                break;
            case 1:
                screen.engine.openDialog(3, 15, 2, screen.skillTexts);
                break;
            case 2:
                screen.engine.openDialog(4, 2, 2, screen.deathTexts);
                break;
            case 3:
                // A value of 0 selects the variant split over two messages of 2 each; any other
                // value selects the single 4-unit message.
                if (GameCore.expansionUnlocked == 0) {
                    screen.engine.openDialog(1, 1, 4, screen.ultimateDoneTexts);
                    break;
                } else {
                    screen.engine.openDialog(1, 1, 4, screen.ultimateTexts);
                    break;
                }
            case 4:
                screen.engine.openDialog(5, 10, 2, screen.powerUpTexts);
                break;
            case 5:
                screen.engine.openDialog(7, 7, 2, screen.healingTexts);
                break;
            case 6:
                screen.engine.openDialog(6, 3, 2, screen.giftTexts);
                break;
            case 7:
                // The three flags are tried in order and the first one set wins; if none is set,
                // mode 7 opens no dialog.
                if (Game.settings.progress.enhanceFailed) {
                    screen.engine.openDialog(8, 12, 2, screen.enhanceFailTexts);
                } else if (Game.settings.progress.enhanceRecovered) {
                    screen.engine.openDialog(8, 12, 2, screen.enhanceRecoverTexts);
                } else if (Game.settings.progress.enhanceSafe) {
                    screen.engine.openDialog(8, 12, 2, screen.enhanceSafeTexts);
                }
                break;
        }
        new Thread(screen).start();
    }

    /**
     * Only the two bottom corners react: left of x 40 or right of x 200, below y 285, where paint
     * draws the soft-key labels. Each sends the fixed code 6 or 7 to the engine, and other touches
     * are ignored.
     */
    protected final void pointerPressed(int x, int y) {
        if (x < 40 && y > 285) {
            this.engine.onKey(6);
        } else if (x > 200 && y > 285) {
            this.engine.onKey(7);
        }
    }

    /**
     * Raw key codes go to the engine unmapped.
     */
    protected final void keyPressed(int keyCode) {
        this.engine.onKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Releases are only recorded as a bit mask here; run folds them into the held state on its
        // next frame, so a release is applied within about 100 milliseconds.
        GameCore engine = this.engine;
        engine.releasedKeys |= GameCore.keyMask(keyCode);
    }

    protected final void paint(Graphics graphics) {
        // Clears the full 240 by 320 area in black before the engine draws; the font set here is
        // replaced by the engine's font just below.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(this.font);
        Graphics graphics1 = graphics;
        GameScreen screen = this;
        GameCore engine = this.engine;
        Graphics graphics2 = graphics1;
        GameCore core = engine;
        graphics2.setFont(core.font);
        // Modes 0 and 1 differ only in the list source, listStart or listOffset. Modes 2 to 4 show
        // a centred message using anchor 17, which is horizontal centre plus top.
        switch (core.screenMode) {
            case 0: {
                Graphics graphics3 = graphics2;
                GameCore core2 = core;
                int i = core.headerHeight + 2;
                core2.drawFrame(graphics3);
                core2.drawOverlay(graphics3);
                // Clips the list to the area below the header so scrolled-off lines are hidden;
                // the list is shifted up by selected times lineSpacing, keeping the chosen line at
                // the top.
                graphics3.setClip(0, i, core2.screenWidth, core2.clipHeight);
                core2.drawList(graphics3, core2.listStart, 1, i - core2.selected * core2.lineSpacing, core2.screenHeight, core2.listHeight, 16115596);
                int i1;
                // The scroll bar track is 200 pixels tall on screens taller than 250 and 100
                // otherwise, centred vertically near the right edge.
                if (core2.screenHeight > 250) {
                    i1 = 200;
                } else {
                    i1 = 100;
                }
                graphics3.setColor(16750848);
                graphics3.fillRect(core2.screenWidth - 6, (core2.screenHeight - i1 >> 1) - 1, 4, i1 + 3);
                graphics3.setColor(26367);
                if (core2.selectionCount > 0) {
                    // The thumb is half the track long and slides in proportion to selected over
                    // selectionCount. With screenHeight 320, selected 2 and selectionCount 4, it
                    // starts at 60 plus 50 plus 1, so y 111, and is 100 tall; at selected equal to
                    // selectionCount it reaches the bottom of the track.
                    graphics3.fillRect(core2.screenWidth - 5, (core2.screenHeight - i1 >> 1) + (i1 >> 1) * core2.selected / core2.selectionCount + 1, 2, i1 >> 1);
                } else {
                    // With no selectable range, the thumb fills the whole track.
                    graphics3.fillRect(core2.screenWidth - 5, (core2.screenHeight - i1 >> 1) + 1, 2, i1);
                }
                // Resets the clip so the labels below can be drawn outside the list area.
                graphics3.setClip(0, 0, core2.screenWidth, core2.screenHeight);
                break;
            }
            case 1: {
                Graphics graphics3 = graphics2;
                GameCore core2 = core;
                int i = core.headerHeight + 2;
                core2.drawFrame(graphics3);
                core2.drawOverlay(graphics3);
                graphics3.setClip(0, i, core2.screenWidth, core2.clipHeight);
                core2.drawList(graphics3, core2.listOffset, 1, i - core2.selected * core2.lineSpacing, core2.screenHeight, core2.listHeight, 16115596);
                int i1;
                if (core2.screenHeight > 250) {
                    i1 = 200;
                } else {
                    i1 = 100;
                }
                graphics3.setColor(16750848);
                graphics3.fillRect(core2.screenWidth - 6, (core2.screenHeight - i1 >> 1) - 1, 4, i1 + 3);
                graphics3.setColor(26367);
                if (core2.selectionCount > 0) {
                    graphics3.fillRect(core2.screenWidth - 5, (core2.screenHeight - i1 >> 1) + (i1 >> 1) * core2.selected / core2.selectionCount + 1, 2, i1 >> 1);
                } else {
                    graphics3.fillRect(core2.screenWidth - 5, (core2.screenHeight - i1 >> 1) + 1, 2, i1);
                }
                graphics3.setClip(0, 0, core2.screenWidth, core2.screenHeight);
                break;
            }
            case 2: {
                Graphics graphics3 = graphics2;
                GameCore core2 = core;
                core.drawFrame(graphics3);
                graphics3.setColor(16115596);
                graphics3.drawString("发送中请稍候", core2.screenWidth >> 1, core2.screenHeight >> 1, 17);
                break;
            }
            case 3: {
                Graphics graphics3 = graphics2;
                GameCore core2 = core;
                core.drawFrame(graphics3);
                graphics3.setColor(16115596);
                int i = core2.screenHeight >> 1;
                graphics3.drawString("购买成功，", core2.screenWidth >> 1, i - core2.lineSpacing, 17);
                graphics3.drawString("请继续游戏！", core2.screenWidth >> 1, i + core2.lineSpacing, 17);
                break;
            }
            case 4: {
                Graphics graphics3 = graphics2;
                GameCore core2 = core;
                core.drawFrame(graphics3);
                graphics3.setColor(16115596);
                graphics3.drawString("购买失败！", core2.screenWidth >> 1, core2.screenHeight >> 1, 17);
                break;
            }
        }
        Graphics graphics3 = graphics2;
        GameCore core2 = core;
        graphics3.setColor(26367);
        // Both soft-key labels sit 2 pixels above the bottom edge. Anchor 36 is left plus bottom
        // and 40 is right plus bottom, matching the corners that pointerPressed watches.
        int i = core2.screenHeight - 2;
        graphics3.drawString(core2.leftLabel, 5, i, 36);
        graphics3.drawString(core2.rightLabel, core2.screenWidth - 5, i, 40);
    }

    /**
     * Loops forever at about ten frames per second. An exception in a frame is swallowed and the
     * loop goes straight on, skipping that frame's repaint and sleep.
     */
    public final void run() {
        while (true) {
            try {
                GameScreen self = this;
                self.pressedKeys = 0;
                self.releasedKeys = 0;
                self.keyState |= self.pressedKeys;
                self.keyState &= ~self.releasedKeys;
                self.touchX = 0;
                self.touchY = 0;
                GameCore engine = this.engine;
                GameCore core = engine;
                GameCore core2 = engine;
                // Take over the keys gathered since the last frame
                core.framePressed = core2.pressedKeys;
                core.frameReleased = core2.releasedKeys;
                core.keyState |= core.framePressed;
                core.keyState &= ~core.frameReleased;
                // Clearing the buffers after copying means each press or release is seen in
                // exactly one frame, while keyState keeps held keys across frames.
                core.pressedKeys = 0;
                core.releasedKeys = 0;
                // Bits 1, 2, 4 and 8 are tested in that order, so if several are held only the
                // first acts this frame.
                switch (core.screenMode) {
                    case 0: {
                        if (!core.isKeyHeld(1)) {
                            if (!core.isKeyHeld(2)) {
                                if (!core.isKeyHeld(4)) {
                                    if (core.isKeyHeld(8)) {
                                        core.setMode((byte) 1);
                                        break;
                                    }
                                } else {
                                    // Starts a LoaderThread on the engine and switches to mode 2,
                                    // where later frames poll finished and won instead of reading
                                    // keys.
                                    new LoaderThread(core).start();
                                    core.setMode((byte) 2);
                                    break;
                                }
                            } else {
                                // Moves the selection down by one, clamped at selectionCount, so
                                // the valid range is 0 to selectionCount inclusive; bit 1 moves it
                                // up, clamped at 0.
                                core.selected = ++core.selected > core.selectionCount ? core.selectionCount : core.selected;
                                break;
                            }
                        } else {
                            core.selected = --core.selected < 0 ? 0 : core.selected;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (!core.isKeyHeld(1)) {
                            if (!core.isKeyHeld(2)) {
                                if (!core.isKeyHeld(4)) {
                                    if (core.isKeyHeld(8)) {
                                        // In mode 1, bit 8 leaves via returnToMenu with false and
                                        // bit 4 calls confirm.
                                        core.screen.returnToMenu(false);
                                        break;
                                    }
                                } else {
                                    core.confirm();
                                    break;
                                }
                            } else {
                                core.selected = ++core.selected > core.selectionCount ? core.selectionCount : core.selected;
                                break;
                            }
                        } else {
                            core.selected = --core.selected < 0 ? 0 : core.selected;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Mode 2 waits until finished is set, then shows success in mode 3 or
                        // failure in mode 4 depending on won.
                        if (core.finished) {
                            if (core.won) {
                                core.setMode((byte) 3);
                            } else {
                                core.setMode((byte) 4);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (core.isKeyHeld(4)) {
                            // After a success, bit 4 returns to the list while count is below
                            // maxCount; once count reaches maxCount it leaves the screen with
                            // returnToMenu(true).
                            if (core.count < core.maxCount) {
                                core.setMode((byte) 0);
                            } else {
                                core.screen.returnToMenu(true);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (core.isKeyHeld(4)) {
                            // On the failure screen, bit 4 calls confirm rather than returning to
                            // the list.
                            core.confirm();
                        }
                        break;
                    }
                }
                // This only requests a repaint; paint runs later on the UI thread and reads the
                // engine state this frame left.
                this.repaint();
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Settings are saved before the display switches, and the flag is passed straight to save.
     */
    public final void returnToMenu(boolean hideLoading) {
        Game.settings.save(hideLoading);
        GameMidlet.display.setCurrent(GameMidlet.canvas);
    }
}
