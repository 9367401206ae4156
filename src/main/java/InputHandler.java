/*
 * Turns raw pointer events into per-frame touch state and game actions. The event callbacks only
 * store the latest position and the press and release flags. updatePointer, called each frame from
 * the game loop, latches them into the public fields and tests the registered touch regions, which
 * can hold keys or call Condition.apply. handleTouchInput uses that latched state for the HUD
 * button, map panning by drag and tile selection. handleCommand maps packed command values to
 * cursor moves, key presses and Commands calls. consumed links the parts: a region hit stops the
 * same press or release from also acting on the map.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class InputHandler
{
    /**
     * Latched by updatePointer; the pending fields behind them can change at any time from the
     * event callbacks.
     */
    public static int pointerX;
    public static int pointerY;
    private static int pendingX;
    private static int pendingY;
    public static boolean pressed;
    public static boolean released;
    public static boolean dragging;
    private static boolean pressPending;
    private static boolean releasePending;
    private static boolean dragActive;
    /**
     * Maps each handler key to its array of Condition regions. activeHandlers holds the arrays
     * currently tested, in activation order.
     */
    private static Hashtable handlers = new Hashtable();
    private static Vector activeHandlers = new Vector(0, 1);
    
    /**
     * consumed marks that a region took this frame's press or release, and handleTouchInput clears
     * it at its end. ignoreNextRelease drops exactly one later release.
     */
    public static boolean consumed = false, ignoreNextRelease = false;
    private static boolean dragStarted = false;
    private static int dragStartX = 0, dragStartY = 0;
    public static boolean dragInProgress = false;
    
    /**
     * A press in the orientation the game rejects is dropped, but releases and drags are always
     * recorded, so a press started in the accepted orientation still ends.
     */
    public static final void onPointerPressed(final int x, final int y) {
        if (GameController2.forceLandscape && GameMidlet.isPortrait()) return;
        if (!GameController2.forceLandscape && !GameMidlet.isPortrait()) return;
        
        InputHandler.pendingX = x;
        InputHandler.pendingY = y;
        InputHandler.dragActive = true;
        InputHandler.pressPending = true;
    }
    
    public static final void onPointerReleased(final int x, final int y) {
        InputHandler.pendingX = x;
        InputHandler.pendingY = y;
        InputHandler.dragActive = false;
        InputHandler.releasePending = true;        
    }
    
    public static final void onPointerDragged(final int x, final int y) {
        InputHandler.pendingX = x;
        InputHandler.pendingY = y;
    }
    
    /**
     * Returns true only when the key is new; an existing key keeps its original conditions.
     */
    public static final boolean registerHandler(final Object key, final Object[] conditions) {
        final boolean newHandler;
        if (newHandler = !InputHandler.handlers.containsKey(key)) {
            InputHandler.handlers.put(key, conditions);
        }
        return newHandler;
    }
    
    public static final void removeHandler(final Object key) {
        deactivateHandler(key);
        InputHandler.handlers.remove(key);
    }
    
    /**
     * An array already active is not added again, so activating twice is harmless, and an unknown
     * key does nothing.
     */
    public static final void activateHandler(final Object key) {
        final Object conditions = InputHandler.handlers.get(key);
        if (conditions != null && !InputHandler.activeHandlers.contains(conditions)) {
            InputHandler.activeHandlers.addElement(conditions);
        }
    }
    
    public static final void deactivateHandler(final Object key) {
        final Object conditions = InputHandler.handlers.get(key);
        if (conditions != null) {
            InputHandler.activeHandlers.removeElement(conditions);
        }
    }
    
    /**
     * Returns early when nothing was pressed, released or moved. Active arrays are scanned from
     * last to first, each from its end. Once one region contains the pointer, no later region
     * counts as inside, so the most recently activated region wins overlaps.
     */
    public static final void updatePointer() {

        InputHandler.pressed = InputHandler.pressPending;
        InputHandler.released = InputHandler.releasePending;

        if (InputHandler.released && InputHandler.ignoreNextRelease) {
            InputHandler.released = false;
            InputHandler.ignoreNextRelease = false;
        }
        
        InputHandler.pressPending = false;

        InputHandler.releasePending = false;

        if (!InputHandler.pressed && !InputHandler.released && InputHandler.pointerX == InputHandler.pendingX && InputHandler.pointerY == InputHandler.pendingY) {
            return;
        }
        InputHandler.pointerX = InputHandler.pendingX;
        InputHandler.pointerY = InputHandler.pendingY;
        InputHandler.dragging = InputHandler.dragActive;
        boolean anyInside = false;
        for (int i = InputHandler.activeHandlers.size() - 1; i >= 0; --i) {
            final Object[] conditions = (Object[])InputHandler.activeHandlers.elementAt(i);
            int j = conditions.length - 1;
            while (j >= 0) {
                final Condition condition;
                if ((condition = (Condition)conditions[j]) != null) {
                    final boolean inside = (!anyInside && InputHandler.pointerX >= condition.x && InputHandler.pointerX < condition.x + condition.width && InputHandler.pointerY >= condition.y && InputHandler.pointerY < condition.y + condition.height);
                    if (inside) {
                        anyInside = true;
                    }
                    final boolean held = inside && InputHandler.dragging;
                    // Kind 0 regions act as keys: the key is held while the pointer drags inside
                    // the region and released once the pointer leaves or lifts.
                    if (condition.kind == 0) {
                        final int code = condition.value;
                        if (held) {
                            KeyInput.holdKey(code);
                        }
                        else if (KeyInput.isHeld(code)) {
                            KeyInput.releaseKey(code);
                        }
                    }
                    // Press and release each call apply, with 0 for a press and 1 for a release,
                    // and only on the region that won the hit test.
                    if (InputHandler.pressed && inside) {
                        InputHandler.consumed = true;
                        Condition.apply(condition, 0);
                    }
                    if (InputHandler.released && inside) {
                        InputHandler.consumed = true;
                        Condition.apply(condition, 1);
                    }
                }
                --j;
            }
        }
    }
    
    /**
     * For example, data 0x00010003 gives kind 1 and index 3. For type 1 and kind 1, tapping a new
     * row selects it and sends the command for the current menu state. Tapping the row that is
     * already selected presses key 16 and removes the build_unit handler. For type 0, kinds 5 and
     * 6 select the index only up to mapsCleared.
     */
    public static final void handleCommand(final int type, final int data) {
        // high 16 bits hold the kind, low 16 bits the index
        final int kind = data >> 16 & 0xFFFF;
        final int index = data & 0xFFFF;

        if (type == 1) {
            if (kind == 1) {
                if (Cursor.getSelection() != index) {
                    Cursor.select(index);
                    final int position = Cursor.getSelection();
                    if (GameController2.currentState == 108) {
                        Commands.sendCommand(6, GameController2.currentState);
                        return;
                    }
                    if (GameController2.currentState == 126) {
                        Commands.sendCommand(0, GameController2.currentState);
                        return;
                    }
                    if (GameController2.currentState == 112) {
                        // Rows are matched by comparing their text with localized strings, so each
                        // branch depends on towerMenuItems holding exactly those strings.
                        if (GameController2.towerMenuItems[position].equals(ResourceLoader.getString(570361149))) {
                            Commands.setTargetSegment(50332664, 7);
                            Commands.sendCommand(6, GameController2.currentState);
                            return;
                        }
                        if (GameController2.towerMenuItems[position].equals(ResourceLoader.getString(570361053))) {
                            Commands.setTargetSegment(50332664, 10);
                            Commands.sendCommand(10, GameController2.currentState);
                            return;
                        }
                        if (GameController2.towerMenuItems[position].equals(ResourceLoader.getString(570361093))) {
                            Commands.setTargetSegment(50332664, 7);
                            Commands.sendCommand(7, GameController2.currentState);
                            return;
                        }
                    }
                    else if (GameController2.currentState == 109) {
                        Commands.sendCommand(24, GameController2.currentState);
                        return;
                    }
                }
                else {
                    KeyInput.pressKey(16);
                    removeHandler("build_unit");
                }
                return;
            }
            if (kind == 4) {
                KeyInput.pressKey(512);
                deactivateHandler("info");
                return;
            }
            if (kind == 2) {
                // Focuses unit index and starts its skill menu timer at 3000.
                GameWorld.focusedUnit = index;
                GameWorld.skillMenuTimer = 3000;
                KeyInput.pressKey(16777216);
                return;
            }
        }
        else if (type == 0 && (kind == 5 || kind == 6) && index <= GameController2.mapsCleared) {
            Cursor.select(index);
        }
    }
    
    /**
     * Reads the pressed, released and dragging flags latched by updatePointer, and does nothing
     * while a dialog is open or when the pointer is above the panel top.
     */
    public static void handleTouchInput() {
        if (GameWorld.dialogOpen) {
            return;
        }
        if (InputHandler.pointerY < GameController2.panelTop) {
            return;
        }
        if (GameController2.currentState == 101) {
            // In state 101 the HUD button sits at the right screen edge. A press inside sets
            // buttonHover, and a release either inside the button or after buttonHover was set
            // releases key 1024 and marks the touch consumed.
            final int buttonX = GameMidlet.screenWidth - GameWorld.hudButton.getWidth();
            final int buttonH = GameWorld.hudButton.getHeight();
            final int buttonY = GameWorld.hudButtonY;
            final int buttonW = GameWorld.hudButton.getWidth();
            if (InputHandler.pressed) {
                if (InputHandler.pointerX >= buttonX && InputHandler.pointerX < buttonX + buttonW && InputHandler.pointerY >= buttonY && InputHandler.pointerY < buttonY + buttonH) {
                    GameWorld.buttonHover = true;
                }
                else {
                    GameWorld.buttonHover = false;
                }
            }
            else if (InputHandler.released) {
                if (GameWorld.buttonHover) {
                    KeyInput.releaseKey(1024);
                    InputHandler.consumed = true;
                }
                else if (InputHandler.pointerX >= buttonX && InputHandler.pointerX < buttonX + buttonW && InputHandler.pointerY >= buttonY && InputHandler.pointerY < buttonY + buttonH) {
                    KeyInput.releaseKey(1024);
                    InputHandler.consumed = true;
                }
                GameWorld.buttonHover = false;
            }
            // While buttonHover is set, dragging keeps key 1024 held only inside the button, and
            // the return keeps such a touch from panning the map.
            if (GameWorld.buttonHover) {
                if (InputHandler.dragging) {
                    if (InputHandler.pointerX >= buttonX && InputHandler.pointerX < buttonX + buttonW && InputHandler.pointerY >= buttonY && InputHandler.pointerY < buttonY + buttonH) {
                        KeyInput.holdKey(1024);
                    }
                    else {
                        KeyInput.releaseKey(1024);
                    }
                }
                else {
                    GameWorld.buttonHover = false;
                    KeyInput.releaseKey(1024);
                }
                return;
            }
            final int menuH = GameWorld.menuButton.getHeight();
            final int menuY = GameWorld.menuButtonY;
            final int menuW = GameWorld.menuButton.getWidth();
            // The menu button spans from x 0 to its own width, starting at menuButtonY; a release
            // there presses key 512.
            if (InputHandler.released && InputHandler.pointerX >= 0 && InputHandler.pointerX < menuW && InputHandler.pointerY >= menuY && InputHandler.pointerY < menuY + menuH) {
                KeyInput.pressKey(512);
                return;
            }
        }
        // A press that no region consumed records the anchor. A drag of more than 27 px on an axis
        // scrolls by twice that distance and then re-anchors: starting at x 100 and dragging to 70
        // gives distX 30 and panX 60. Any held key blocks panning.
        if (GameController2.currentState == 101 || GameController2.currentState == 121) {
            if (InputHandler.pressed) {
                if (InputHandler.consumed) {
                    dragInProgress = false;
                }
                else {
                    dragStartX = InputHandler.pointerX;
                    dragStartY = InputHandler.pointerY;
                    dragInProgress = true;
                }
            }
            else if (InputHandler.dragging && dragInProgress && !KeyInput.isAnyKeyHeld()) {
                final boolean moveX;
                final boolean moveY;
                final int distX = dragStartX - InputHandler.pointerX;
                final int distY = dragStartY - InputHandler.pointerY;
                moveX = Math.abs(distX) > 27;
                moveY = Math.abs(distY) > 27;
                final int panX = moveX ? (distX << 1) : 0;
                final int panY = moveY ? (distY << 1) : 0;
                if (panX != 0 || panY != 0) {
                    GameWorld.scrollMap(panX, panY);
                    dragStartX = InputHandler.pointerX;
                    dragStartY = InputHandler.pointerY;
                    dragStarted = true;
                }
            }
        }
        if (InputHandler.released && !InputHandler.consumed) {
            // A release that ends a drag which panned only finishes the drag, so lifting after a
            // pan does not also select a tile.
            if (dragInProgress && dragStarted) {
                dragInProgress = false;
                dragStarted = false;
                return;
            }
            if (GameController2.currentState == 101 || GameController2.currentState == 121) {
                if (!InputHandler.dragging) {
                    final int tileX;
                    final int tileY;
                    // Tiles are 27 px square, and the row is shifted up by one: a scrollX of 54
                    // plus a pointerX of 30 gives column 3. A successful selection presses key 16.
                    tileX = (GameWorld.scrollX + InputHandler.pointerX) / 27;
                    tileY = (GameWorld.scrollY + InputHandler.pointerY) / 27 - 1;
                    if (GameWorld.selectTile(tileX, tileY)) {
                        KeyInput.pressKey(16);
                    }
                }
            }
            else if ((GameController2.currentState == 126 || GameController2.currentState == 108 || GameController2.currentState == 112 || GameController2.currentState == 109) && Commands.pendingCommand != 101 && Cursor.rowAt(InputHandler.pointerX, InputHandler.pointerY) == -1) {
                KeyInput.pressKey(2097152);
            }
            dragStarted = false;
        }
        consumed = false;
    }
    
    static {
        InputHandler.pendingX = 0;
        InputHandler.pendingY = 0;
        InputHandler.pressed = false;
        InputHandler.released = false;
        InputHandler.dragging = false;
        InputHandler.pressPending = false;
        InputHandler.releasePending = false;
        InputHandler.dragActive = false;
    }
}
