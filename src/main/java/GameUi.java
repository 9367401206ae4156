/**
 * Loads the shared UI sprites, including those of DialogBox and LoadingScreen, and runs per-tick
 * UI input. Each tick advances the cursor, scrolls the GameLauncher list by key values 256 and 128
 * or by dragging, advances the loading animation, moves the dialog's firstLine and updates the
 * overlay. resetFlags turns these components off together, and containsPoint is the rectangle hit
 * test used for pointer input here and in DialogBox.
 */
public final class GameUi {

    public static Sprite scrollUpIcon;
    public static Sprite scrollDownIcon;
    public static Sprite selector;
    public static Sprite indicator;

    public static void loadImages(){

        DialogBox.loadImages();
        LoadingScreen.loadImages();

        scrollUpIcon = new Sprite(ResourceLoader.loadResource(33555608));
        scrollDownIcon = new Sprite(ResourceLoader.loadResource(33555483));
        selector = new Sprite(ResourceLoader.loadResource(33555557));
        indicator = new Sprite(ResourceLoader.loadResource(33555652));
        KeyInput.softKeySprite = new Sprite(ResourceLoader.loadResource(0x02000604));
        KeyInput.softKeyHeight = KeyInput.softKeySprite.getHeight();

    }

    public static void update(int tick){

        Cursor.update(tick);

        if (GameLauncher.started) {

            if (KeyInput.isPressed(256)) {
                GameLauncher.scrollOffset--;
                GameLauncher.scrollOffset = Math.max(0, GameLauncher.scrollOffset);
            } else if (KeyInput.isPressed(128)) {
                // Each press scrolls one row, clamped so the last page stays full.
                GameLauncher.scrollOffset = Math.min(++GameLauncher.scrollOffset, GameLauncher.itemCount - GameLauncher.visibleRows);
            }

            if (InputHandler.pressed) {
                if (containsPoint(InputHandler.pointerX, InputHandler.pointerY, GameLauncher.offsetX, GameLauncher.offsetY, GameLauncher.panelWidth, GameLauncher.panelHeight)) {
                    // A press inside the panel records the drag anchor; a press outside it
                    // disables drag scrolling until the next press.
                    GameLauncher.dragAnchorY = InputHandler.pointerY;
                    GameLauncher.pressedInPanel = true;
                } else {
                    GameLauncher.pressedInPanel = false;
                }
            } else if (InputHandler.dragging && GameLauncher.pressedInPanel && GameLauncher.visibleRows != GameLauncher.itemCount) {
                int delta;
                // Dragging scrolls one row per full line height moved, and the anchor then moves
                // one line height toward the pointer: with line height 12, anchor 100 and pointer
                // 115, the list scrolls back one row and the anchor becomes 112.
                if (Math.abs(delta = InputHandler.pointerY - GameLauncher.dragAnchorY) > GameLauncher.listFont.getLineHeight()) {
                    if (delta > 0) {
                        GameLauncher.scrollOffset--;
                        GameLauncher.scrollOffset = Math.max(0, GameLauncher.scrollOffset);
                    } else {
                        GameLauncher.scrollOffset = Math.min(++GameLauncher.scrollOffset, GameLauncher.itemCount - GameLauncher.visibleRows);
                    }
                    GameLauncher.dragAnchorY += delta / Math.abs(delta) * GameLauncher.listFont.getLineHeight();
                }
            }

        }

        LoadingScreen.advanceAnimation(tick);

        // Dialog scrolling is off in states 50 and 124 and while GameWorld.dialogOpen is set.
        if(DialogBox.active && (GameController2.currentState != 50 && GameController2.currentState != 124 )) {

            if(!GameWorld.dialogOpen) {
                if (KeyInput.isPressed(256)) {

                    DialogBox.firstLine --;

                    if(GameController.currentState == 124)
                        DialogBox.firstLine -= 4;

                    // In state 29 a press pages by visibleLines - 1 lines, so one line stays on
                    // screen: 8 visible lines move by 7.
                    if(GameController2.currentState == 29)
                       DialogBox.firstLine -= DialogBox.visibleLines - 2;

                    DialogBox.firstLine = Math.max(0, DialogBox.firstLine);
                } else if (KeyInput.isPressed(128)) {
                    DialogBox.firstLine ++;

                    if(GameController.currentState == 124)
                        DialogBox.firstLine += 4;

                    if (GameController2.currentState == 29)
                        DialogBox.firstLine += DialogBox.visibleLines - 2;

                    // This upper bound is never negative, because both layouts keep visibleLines
                    // at most lineCount.
                    DialogBox.firstLine = Math.min(DialogBox.firstLine, DialogBox.lineCount - DialogBox.visibleLines);
                }
            }
        }

        Overlay.update();
    }

    public static void resetFlags(){
        Cursor.active = false;
        DialogBox.active = false;
        GameLauncher.started = false;
        LoadingScreen.running = false;

        Overlay.active = false;
    }

    public static boolean containsPoint(int pointX, int pointY, int offsetX, int offsetY, int width, int height){
        // Both edges are inclusive, so a point at offsetX + width counts as inside.
        if(pointX <= offsetX + width && pointX >= offsetX && pointY <= offsetY + height && pointY >= offsetY)
            return true;
        return false;
    }

}
