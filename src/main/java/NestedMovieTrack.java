/*
 * Track that drives one child movie from a list of keyframes, each holding a time, a movie id and
 * an active flag. Only the first keyframe's id is loaded as the child. On each update the child is
 * shown only while the layout is active and the keyframe in effect has its flag set. While shown,
 * the child takes the layout's offset and is seeked to the time elapsed since that keyframe.
 */
import java.io.DataInputStream;

final class NestedMovieTrack extends Element {

  private Movie nestedMovie;
  private int[] frameTimes;
  private byte[] movieIds;
  private boolean[] activeFlags;

  public NestedMovieTrack(Movie movie, DataInputStream stream) {
    super(movie, stream);
    try { 
      // A count of zero leaves nestedMovie null, and update then returns at once.
      short count = stream.readShort();
      frameTimes = new int[count];
      movieIds = new byte[count];
      activeFlags = new boolean[count];
      for (int i = 0; i < count; i++) {
        frameTimes[i] = stream.readInt();
        movieIds[i] = stream.readByte();
        activeFlags[i] = stream.readByte() != 0;
        if (nestedMovie == null) {
          nestedMovie = new Movie(movieIds[i]);
          // The child starts hidden until a keyframe enables it.
          nestedMovie.setActive(false);
        } 
      }
    } catch (Throwable t) { throw sneakyThrow(t); }
  }

  public final void update(int time) {
    super.update(time);
    if (nestedMovie == null) { return; }
    if (!layout.active) {
      nestedMovie.setActive(false);
      return;
    }
    Element.findFrame(time, frameTimes);
    // A prevFrameIndex of -1 is treated like a keyframe with its flag clear, so the child is
    // hidden.
    if (Element.prevFrameIndex == -1 || !activeFlags[Element.prevFrameIndex]) {
      nestedMovie.setActive(false);
    } else {
      nestedMovie.setActive(true);
      // With a keyframe at 100, time 130 and a layout frame count of 40, this gives 30; a child
      // with 20 frames is then seeked to 30 % 20 = 10.
      int localFrame = (time - frameTimes[Element.prevFrameIndex]) % layout.frameCount;
      nestedMovie.offsetX = layout.offsetX;
      nestedMovie.offsetY = layout.offsetY;
      nestedMovie.seek(localFrame % nestedMovie.frameCount);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
