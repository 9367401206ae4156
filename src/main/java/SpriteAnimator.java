/**
 * Plays frame sequences whose per-frame durations come from Heap.sequences and, for the current
 * frame, walks the parts listed in Heap tables to draw them, measure their extent or collect
 * rectangles of chosen kinds. Timing state (elapsed, bound, prevBound, frameIndex, direction) is
 * put in place by restartSequence or seekFrame and moved forward by advance. traverse reads
 * frameIndex, cell, transformFlags and the offsets to place each part. A sequence of -1 makes
 * advance, render, renderAt, measure and the collect calls return early. Results land in static
 * arrays shared by all instances, so read them before the next such call.
 */
public final class SpriteAnimator {

    /**
     * First index into every Heap table that the sequence setters and traverse read.
     */
    int group;
    /**
     * Selects the part remap table through Heap.partTables[group][cell]; -1 there means parts keep
     * their listed ids.
     */
    int cell;
    /**
     * -1 until a sequence is chosen.
     */
    int sequence;
    /**
     * Value 2 mirrors left to right, value 1 flips top to bottom and value 4 swaps the axes,
     * applied to each part rectangle in traverse in that order.
     */
    int transformFlags;
    int offsetX;
    int offsetY;
    /**
     * Checked only by render, and so by renderAt through it; measuring and collecting ignore it.
     */
    boolean active;
    /**
     * Rows of boxes filled by the last collectBoxes call.
     */
    static int boxCount;
    /**
     * Rows of extraBoxes filled by the last collectExtraBoxes call.
     */
    static int extraBoxCount;
    /**
     * Array taken from Heap.sequences for the current group and sequence, one duration per frame,
     * in the same units as the steps passed to advance.
     */
    int[] frameDurations;
    private boolean looping;
    /**
     * +1 plays forward and -1 backward; it stays 0 until setDirection first runs.
     */
    private int direction;
    /**
     * Position on the timeline, between 0 and totalDuration, compared against bound to find the
     * frame.
     */
    private int elapsed;
    /**
     * Timeline value where the current frame begins in the play direction; setDirection starts
     * elapsed here.
     */
    private int prevBound;
    /**
     * Timeline value where the current frame ends in the play direction; reaching it moves to the
     * next frame.
     */
    private int bound;
    private int frameCount;
    /**
     * Index into frameDurations and into the current sequence's frame layouts; traverse handles
     * this frame.
     */
    private int frameIndex;
    /**
     * Sum of frameDurations; looping subtracts it to wrap, and backward play starts from it.
     */
    private int totalDuration;
    /**
     * After collectHitBounds: x, y, width and height of the matching part, or all
     * Integer.MAX_VALUE when none matched.
     */
    public static int[] hitBounds;
    /**
     * Has room for 12 rows of x, y, width and height from collectBoxes; the first boxCount rows
     * are valid.
     */
    public static int[][] boxes = new int[12][4];
    public static int[][] extraBoxes = new int[4][4];
    /**
     * Kind that traverse mode 4 matches; static so collectHitBounds can hand it over.
     */
    private static int filterId;
    /**
     * After measure or measureAll: min x, min y, max x, max y, width and height.
     */
    public static int[] bounds;
    /**
     * One-row buffer of part id, x shift and y shift, reused for every part and shared by all
     * instances.
     */
    private static short[][] scratch = new short[1][3];
    /**
     * Drawing scale in percent; 100 takes the direct draw path in traverse.
     */
    private int scalePercent;

    static {
        bounds = new int[6];
        hitBounds = new int[4];
    }

    public SpriteAnimator() {
        this(0, 0);
    }

    /**
     * Starts with no sequence, so nothing advances or draws until one is set; timing fields stay
     * zero until restartSequence or seekFrame.
     */
    public SpriteAnimator(int group, int cell) {
        setIndices(group, cell);
        this.scalePercent = 100;
        this.sequence = -1;
        this.active = true;
    }

    public final void setIndices(int group, int cell) {
        this.group = group;
        this.cell = cell;
    }

    public final void setCell(int cell) {
        this.cell = cell;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Keeps the current looping and transform flags but rewinds to frame 0, playing forward.
     */
    public final void changeSequence(int sequence) {
        restartSequence(sequence, this.looping, this.transformFlags);
    }

    public final void playSequence(int sequence, boolean looping) {
        restartSequence(sequence, looping, this.transformFlags);
    }

    /**
     * Unlike changeSequence, leaves frameIndex, elapsed, bound and direction as they were.
     */
    public final void resetSequence(int sequence) {
        setSequence(sequence, this.looping, this.transformFlags);
    }

    /**
     * Loads the durations and sums them without touching timing state; durations {3, 2, 4} give
     * totalDuration 9.
     */
    public final void setSequence(int sequence, boolean looping, int transformFlags) {
        this.sequence = sequence;
        this.frameDurations = Heap.sequences[this.group][this.sequence];
        this.frameCount = this.frameDurations.length;
        this.totalDuration = 0;

        for (int i = 0; i < this.frameCount; i++) {
            this.totalDuration += this.frameDurations[i];
        }

        this.looping = looping;
        this.transformFlags = transformFlags;
    }

    /**
     * Same loading as setSequence, then setDirection(1) puts frame 0 in play with elapsed 0 and
     * bound equal to the first duration.
     */
    public final void restartSequence(int sequence, boolean looping, int transformFlags) {
        this.sequence = sequence;
        this.frameDurations = Heap.sequences[this.group][this.sequence];
        this.frameCount = this.frameDurations.length;
        this.totalDuration = 0;

        for (int i = 0; i < this.frameCount; i++) {
            this.totalDuration += this.frameDurations[i];
        }

        this.looping = looping;
        setDirection(1);
        this.transformFlags = transformFlags;
    }

    public final void setTransformFlags(int transformFlags) {
        this.transformFlags = transformFlags;
    }

    /**
     * Moves elapsed by steps in the play direction and steps frameIndex until elapsed lies inside
     * the current frame. Returns true only when a non-looping sequence reaches its last frame.
     * Example with durations {3, 2, 4} from the start: advance(5) passes bounds 3 and 5 into frame
     * 2 with bound 9; advance(6) then reaches 11, and a looping sequence wraps to elapsed 2 in
     * frame 0.
     */
    public final boolean advance(int steps) {
        if (this.sequence == -1) {
            return false;
        }

        // A finished non-looping sequence stays put and reports false, so true comes back once per
        // playthrough.
        if (isFinished() || steps == 0) {
            return false;
        }

        this.elapsed += this.direction * steps;

        while ((this.direction > 0 && this.elapsed >= this.bound)
                || (this.direction < 0 && this.elapsed <= this.bound)) {
            // Last frame in the play direction: index frameCount - 1 forward, 0 backward.
            if (this.frameIndex == (this.direction > 0 ? this.frameCount - 1 : 0)) {
                if (this.looping) {
                    // Carries the overshoot into the next loop instead of dropping it; the while
                    // test then keeps stepping frames from the reset frame.
                    this.elapsed -= this.direction * this.totalDuration;
                    resetFrame(this.direction);
                    continue;
                }

                // Clamps to the end so isFinished sees elapsed equal to bound: forward the last
                // bound is totalDuration, backward the bound of frame 0 is 0.
                this.elapsed = this.direction > 0 ? this.totalDuration : 0;
                return true;
            }

            this.frameIndex += this.direction;
            // prevBound takes the old bound, and bound moves by the new frame's duration in the
            // play direction.
            this.prevBound = this.bound;
            this.bound += this.direction * this.frameDurations[this.frameIndex];
        }

        return false;
    }

    public final void render() {
        if (!this.active || this.sequence == -1) {
            return;
        }

        traverse(0);
    }

    public final void renderAt(int drawX, int drawY) {
        if (this.sequence == -1) {
            return;
        }

        // Shifts the offset for one render and restores it after, so the stored offset is
        // unchanged once render returns normally.
        this.offsetX += drawX;
        this.offsetY += drawY;
        render();
        this.offsetX -= drawX;
        this.offsetY -= drawY;
    }

    public final void measure() {
        if (this.sequence == -1) {
            return;
        }

        // Sentinels let the first part set each edge; mode 2 falls into traverse's final branch,
        // which widens the box part by part.
        bounds[0] = Integer.MAX_VALUE;
        bounds[1] = Integer.MAX_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        bounds[3] = Integer.MIN_VALUE;
        traverse(2);
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    public final void measureAll() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // measure reads frameIndex, so the current frame is saved and restored around the scan of
        // all frames.
        int keepFrame = this.frameIndex;

        for (int frame = 0; frame < this.frameCount; frame++) {
            this.frameIndex = frame;
            measure();
            // bounds is overwritten by every measure call, so each frame's edges are folded into
            // the locals first.
            minX = Math.min(minX, bounds[0]);
            minY = Math.min(minY, bounds[1]);
            maxX = Math.max(maxX, bounds[2]);
            maxY = Math.max(maxY, bounds[3]);
        }

        this.frameIndex = keepFrame;

        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    public final void collectHitBounds(int filterId) {
        if (this.sequence == -1) {
            return;
        }

        // The part matched last in traverse's order, which visits part indexes from high to low,
        // is the one left in hitBounds.
        hitBounds[0] = Integer.MAX_VALUE;
        hitBounds[1] = Integer.MAX_VALUE;
        hitBounds[2] = Integer.MAX_VALUE;
        hitBounds[3] = Integer.MAX_VALUE;
        SpriteAnimator.filterId = filterId;
        traverse(4);
    }

    public final void collectBoxes() {
        if (this.sequence == -1) {
            return;
        }

        // Resetting the count makes rows from an earlier call get overwritten from row 0.
        boxCount = 0;
        traverse(7);
    }

    public final void collectExtraBoxes() {
        if (this.sequence == -1) {
            return;
        }

        extraBoxCount = 0;
        traverse(8);
    }

    /**
     * Rewinds to the start in the current direction, sums the durations of the frames before the
     * target in play order, and advances by that sum, landing at the target frame's start. With
     * {3, 2, 4}: forward, frame 2 sums 3 + 2 = 5; backward, frame 0 sums 4 + 2 = 6, taking elapsed
     * from 9 to 3, the start of frame 0 whose bound is 0.
     */
    public final void seekFrame(int frame) {
        setDirection(this.direction);
        int steps = 0;
        int startFrame = this.direction > 0 ? 0 : this.frameCount - 1;

        for (int i = 0; i < this.direction * (frame - startFrame); i++) {
            // Forward the index runs 0, 1, 2 and so on; backward it runs frameCount - 1,
            // frameCount - 2 and so on.
            steps += this.frameDurations[this.direction * (i - startFrame)];
        }

        advance(steps);
    }

    /**
     * True only when not looping, on the last frame for the play direction, and elapsed equals
     * bound, which is the state advance leaves after clamping.
     */
    public final boolean isFinished() {
        return this.looping
                || this.frameIndex != (this.direction > 0 ? this.frameCount - 1 : 0)
                || this.elapsed != this.bound ? false : true;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    /**
     * Handles each part of the current frame's layout in one mode: 0 draws, 4 records a part of
     * kind filterId, 7 and 8 append parts of kind 16, 1 and 3 do nothing, and any other value,
     * such as 2, widens bounds.
     */
    private void traverse(int mode) {
        short frame = Heap.frameSprites[this.group][this.sequence][this.frameIndex];

        // The body runs once, with the local set to 0; the local hides the direction field.
        for (int direction = 0; direction >= 0; direction--) {
            // Parts go from the last index down to 0, so part 0 is drawn last.
            for (int part = Heap.partCounts[this.group][frame] - 1; part >= 0; part--) {
                short partId = Heap.partIds[this.group][frame][part];
                byte table;
                short[][] parts;

                if ((table = Heap.partTables[this.group][this.cell]) == -1) {
                    fillTriple(scratch[0], partId, (short) 0, (short) 0);
                    parts = scratch;
                } else {
                    // Binary search over the table's keys, which must be sorted ascending for a
                    // match to be found; index stays -1 when partId is absent.
                    short[] ids = Heap.partKeys[table];
                    int low = 0;
                    int high = ids.length - 1;
                    int index = -1;

                    while (low <= high) {
                        int middle = (low + high) >> 1;
                        short candidate;

                        if ((candidate = ids[middle]) == partId) {
                            index = middle;
                            break;
                        }

                        if (partId < candidate) {
                            high = middle - 1;
                        } else if (partId > candidate) {
                            low = middle + 1;
                        }
                    }

                    if (index == -1) {
                        fillTriple(scratch[0], partId, (short) 0, (short) 0);
                        parts = scratch;
                    } else {
                        // A found key swaps in a replacement id and adds dx and dy to the part's
                        // position.
                        short newId = Heap.remapIds[table][index];
                        short dx = Heap.remapDx[table][index];
                        short dy = Heap.remapDy[table][index];
                        fillTriple(scratch[0], newId, dx, dy);
                        parts = scratch;
                    }
                }

                // parts is always the one-row scratch buffer, so this loop runs once per part.
                for (int pass = 0; pass < parts.length; pass++) {
                    short mappedPartId;
                    int kind = Heap.kindOf(mappedPartId = parts[pass][0]);
                    int position;
                    int width;
                    int height;
                    // Position packs x in the high 16 bits and y in the low 16, each signed:
                    // 0x0005FFFE gives x 5 and y -2 before the remap shift.
                    int x = ((position = Heap.partPositions[this.group][frame][part]) >> 16)
                            + parts[pass][1];
                    int y = (short) position + parts[pass][2];
                    int size;
                    // Size packs width in the high 16 bits and height in the low 16, both
                    // unsigned.
                    width = (size = Heap.packedSize(mappedPartId)) >>> 16;
                    height = size & 65535;

                    if ((this.transformFlags & 2) != 0) {
                        // Mirrors the rectangle about x = 0: x 3 with width 10, covering 3 to 13,
                        // becomes -13, covering -13 to -3.
                        x = -(x + width);
                    }

                    if ((this.transformFlags & 1) != 0) {
                        y = -(y + height);
                    }

                    // Swapping axes swaps width and height too, so bounds and boxes get the turned
                    // size.
                    if ((this.transformFlags & 4) != 0) {
                        int temp = x;
                        x = y;
                        y = temp;
                        temp = width;
                        width = height;
                        height = temp;
                    }

                    // The offset is added after mirroring and swapping, so it is never mirrored.
                    x += this.offsetX;
                    y += this.offsetY;

                    if (mode == 0) {
                        if (Heap.isSprite(mappedPartId)) {
                            int transform = this.transformFlags;
                            byte mirror = Heap.spriteFlags(mappedPartId);
                            // When mirror >> 2 is 1 the instance's two flip bits trade places
                            // before the sprite's flags are XORed in; when it is 0 they pass
                            // unchanged. Example: instance flags 2 with sprite flags 4 give 1
                            // after the trade and 5 after the XOR.
                            transform = mirror ^ (transform & 4 | transform << (mirror >> 2) & 2
                                    | transform >> (mirror >> 2) & 1);

                            if (this.scalePercent == 100) {
                                Heap.getSprite(mappedPartId, false).drawWithMode(x, y, transform);
                            } else {
                                Sprite sprite = Heap.getSprite(mappedPartId, false);
                                int scale = this.scalePercent;
                                // Scaled size, at least 1 pixel each way: a 10-pixel side at 5
                                // percent gives 0 and is raised to 1.
                                int newWidth = (scale * sprite.getWidth()) / 100;
                                int newHeight = (scale * sprite.getHeight()) / 100;

                                if (newWidth == 0) {
                                    newWidth = 1;
                                }

                                if (newHeight == 0) {
                                    newHeight = 1;
                                }

                                int scaledFrame;

                                // A pre-scaled frame stored for exactly this percentage is drawn
                                // as is.
                                if ((scaledFrame = sprite.indexOf(scale)) != -1) {
                                    Painter.drawRegion(sprite.frames[scaledFrame], 0, sprite.frames[scaledFrame]
                                            .getWidth(), sprite.frames[scaledFrame].getHeight(), transform, x,
                                            y);
                                } else {
                                    if (sprite.frameIds != null) {
                                        // Otherwise the stored frame with the nearest percentage
                                        // is used when it lies within 4 of scale: with {50, 75},
                                        // scale 72 picks 75, and 72 lies between 70 and 80.
                                        int bestDistance = Integer.MAX_VALUE;

                                        for (int i = 0; i < sprite.frameIds.length; i++) {
                                            int distance;

                                            if ((distance = Math.abs(sprite.frameIds[i] - scale)) < bestDistance) {
                                                bestDistance = distance;
                                                scaledFrame = i;
                                            }
                                        }

                                        if (scale > sprite.frameIds[scaledFrame] - 5
                                                && scale < sprite.frameIds[scaledFrame] + 5) {
                                            Painter.drawRegion(sprite.frames[scaledFrame], 0,
                                                    sprite.frames[scaledFrame].getWidth(), sprite.frames[scaledFrame]
                                                            .getHeight(), transform, x, y);
                                            // Skips the resampling below and goes on to the next
                                            // pass.
                                            continue;
                                        }
                                    }

                                    // Nearest-neighbour resample of the sprite's pixels into a
                                    // newWidth by newHeight buffer.
                                    int[] output = new int[newWidth * newHeight];

                                    if (newWidth != 0 && newHeight != 0) {
                                        int[] source = new int[sprite.getWidth()
                                                * sprite.getHeight()];
                                        sprite.image.getRGB(source, 0, sprite.getWidth(), 0, 0,
                                                sprite.getWidth(), sprite.getHeight());
                                        int srcWidth = sprite.getWidth();
                                        int srcHeight = sprite.getHeight();
                                        int dst = 0;
                                        int src = 0;
                                        // Per output pixel src moves xStep pixels plus one more
                                        // each time xErr adds up to newWidth, totalling exactly
                                        // srcWidth per row; yBase adds the remaining whole rows,
                                        // plus one each time yErr adds up to newHeight. Example:
                                        // srcWidth 10 to newWidth 4 gives xStep 2 and xErr 2,
                                        // sampling columns 0, 2, 5 and 7 and ending at 10. When
                                        // enlarging, xStep is 0 and yBase is -srcWidth, so pixels
                                        // repeat until the remainders carry.
                                        int yBase = srcHeight / newHeight * srcWidth - srcWidth;
                                        int yErr = srcHeight % newHeight;
                                        int xStep = srcWidth / newWidth;
                                        int xErr = srcWidth % newWidth;
                                        int yAcc = 0;

                                        for (int i2 = newHeight; i2 > 0; i2--) {
                                            int xAcc = 0;

                                            for (int j = newWidth; j > 0; j--) {
                                                output[dst++] = source[src];
                                                src += xStep;
                                                xAcc += xErr;

                                                if (xAcc >= newWidth) {
                                                    xAcc -= newWidth;
                                                    src++;
                                                }
                                            }

                                            src += yBase;
                                            yAcc += yErr;

                                            if (yAcc >= newHeight) {
                                                yAcc -= newHeight;
                                                src += srcWidth;
                                            }
                                        }
                                    }

                                    // Each block tests a different value, so at most one runs;
                                    // blocks 5, 6, 7 and 4 swap width and height afterwards.
                                    if (transform != 0) {
                                        // Quarter turn clockwise: the pixel at row r, column c
                                        // comes from source row newHeight - 1 - c, column r.
                                        if (transform == 5) {
                                            int[] temp = new int[output.length];

                                            for (int column = 0; column < newWidth; column++) {
                                                for (int row = 0; row < newHeight; row++) {
                                                    temp[newHeight * column + row] = output[newWidth
                                                            * (newHeight - 1 - row) + column];
                                                }
                                            }

                                            output = temp;
                                            int tempWidth = newHeight;
                                            newHeight = newWidth;
                                            newWidth = tempWidth;
                                        }

                                        // Reversing the whole buffer turns the image half a turn.
                                        if (transform == 3) {
                                            int[] temp = new int[output.length];
                                            int start = 0;

                                            for (int end = output.length - 1; start < output.length; end--) {
                                                temp[start] = output[end];
                                                start++;
                                            }

                                            output = temp;
                                        }

                                        // Quarter turn counter-clockwise: the pixel at row r,
                                        // column c comes from source row c, column newWidth - 1 -
                                        // r.
                                        if (transform == 6) {
                                            int[] temp = new int[output.length];

                                            for (int row = 0; row < newHeight; row++) {
                                                for (int column = 0; column < newWidth; column++) {
                                                    temp[newHeight * column + row] = output[newWidth * row
                                                            + (newWidth - 1 - column)];
                                                }
                                            }

                                            output = temp;
                                            int tempWidth = newHeight;
                                            newHeight = newWidth;
                                            newWidth = tempWidth;
                                        }

                                        // Mirrors left to right within each row.
                                        if (transform == 2) {
                                            int[] temp = new int[output.length];

                                            for (int column = 0; column < newWidth; column++) {
                                                for (int row = 0; row < newHeight; row++) {
                                                    temp[row * newWidth + column] = output[row * newWidth
                                                            + (newWidth - 1 - column)];
                                                }
                                            }

                                            output = temp;
                                        }

                                        // Reflection across the anti-diagonal: row r, column c
                                        // comes from source row newHeight - 1 - c, column newWidth
                                        // - 1 - r.
                                        if (transform == 7) {
                                            int[] temp = new int[output.length];

                                            for (int column = 0; column < newWidth; column++) {
                                                for (int row = 0; row < newHeight; row++) {
                                                    temp[newHeight * (newWidth - 1 - column) + row] = output[newWidth
                                                            * (newHeight - 1 - row) + column];
                                                }
                                            }

                                            output = temp;
                                            int tempWidth = newHeight;
                                            newHeight = newWidth;
                                            newWidth = tempWidth;
                                        }

                                        // Flips top to bottom by reversing the row order.
                                        if (transform == 1) {
                                            int[] temp = new int[output.length];

                                            for (int column = 0; column < newWidth; column++) {
                                                for (int row = 0; row < newHeight; row++) {
                                                    temp[row * newWidth + column] = output[(newHeight - 1 - row)
                                                            * newWidth + column];
                                                }
                                            }

                                            output = temp;
                                        }

                                        // Transpose: row r, column c comes from source row c,
                                        // column r.
                                        if (transform == 4) {
                                            int[] temp = new int[output.length];

                                            for (int row = 0; row < newHeight; row++) {
                                                for (int column = 0; column < newWidth; column++) {
                                                    temp[newHeight * (newWidth - 1 - column) + row] = output[newWidth
                                                            * row + (newWidth - 1 - column)];
                                                }
                                            }

                                            output = temp;
                                            int tempWidth = newHeight;
                                            newHeight = newWidth;
                                            newWidth = tempWidth;
                                        }
                                    }

                                    // The row stride is newWidth, which after a swap is the turned
                                    // image's width.
                                    Painter.drawRgb(output, newWidth, x, y, newWidth, newHeight);
                                }
                            }
                        } else {
                            int color;

                            // Non-sprite ids index fillColors after subtracting 2672; a -1 entry
                            // draws nothing, any other fills the part's rectangle.
                            if ((color = Heap.fillColors[mappedPartId - 2672]) != -1) {
                                Painter.setColor(color);
                                Painter.fillRect(x, y, width, height);
                            }
                        }
                    } else if (mode == 1 || mode == 3) {
                        // Modes 1 and 3 do nothing.
                    } else if (mode == 4) {
                        // Later matches overwrite earlier ones.
                        if (kind == filterId) {
                            hitBounds[0] = x;
                            hitBounds[1] = y;
                            hitBounds[2] = width;
                            hitBounds[3] = height;
                        }
                    } else if (mode == 7) {
                        // Parts of kind 16 are appended at boxCount.
                        if (kind == 16) {
                            boxes[boxCount][0] = x;
                            boxes[boxCount][1] = y;
                            boxes[boxCount][2] = width;
                            boxes[boxCount][3] = height;
                            boxCount++;
                        }
                    } else if (mode == 8) {
                        // Same as mode 7, but into extraBoxes, which has room for 4 rows.
                        if (kind == 16) {
                            extraBoxes[extraBoxCount][0] = x;
                            extraBoxes[extraBoxCount][1] = y;
                            extraBoxes[extraBoxCount][2] = width;
                            extraBoxes[extraBoxCount][3] = height;
                            extraBoxCount++;
                        }
                    } else {
                        // Grows the box to cover the part's transformed rectangle; x + width and y
                        // + height are its far edges.
                        bounds[0] = x < bounds[0] ? x : bounds[0];
                        bounds[2] = x + width < bounds[2] ? bounds[2] : x + width;
                        bounds[1] = y < bounds[1] ? y : bounds[1];
                        bounds[3] = y + height < bounds[3] ? bounds[3] : y + height;
                    }
                }
            }
        }
    }

    private void setDirection(int direction) {
        // resetFrame must run first because elapsed is taken from the prevBound it sets: 0
        // forward, totalDuration backward.
        resetFrame(direction);
        this.elapsed = this.prevBound;
        this.direction = direction;
    }

    /**
     * Puts the first frame of the play direction in place. With {3, 2, 4}: forward, frame 0 with
     * bound 3; backward, frame 2 with prevBound 9 and bound 5.
     */
    private void resetFrame(int direction) {
        if (direction == 1) {
            this.frameIndex = 0;
            this.prevBound = 0;
            this.bound = this.frameDurations[0];
            return;
        }

        this.frameIndex = this.frameCount - 1;
        this.prevBound = this.totalDuration;
        this.bound = this.totalDuration - this.frameDurations[this.frameCount - 1];
    }

    private static void fillTriple(short[] target, short first, short second, short third) {
        target[0] = first;
        target[1] = second;
        target[2] = third;
    }
}
