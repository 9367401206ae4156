public final class ResourceLoader2
{
    public static byte[] loadResource(int resourceId) {
        if ((resourceId & 0x1F000000) == 0x6000000) {
            final int index = resourceId & 0x7FFF;
            if ((resourceId & 0xFF0000) == 0x0) {
                final int id1 = ResourceLoader.resourceTable[index];
                final int id2 = ResourceLoader.resourceTable[index + 2];
                byte[] data = loadResource(id1);
                final byte[] data2 = ResourceLoader.readRaw(id2);
                if (data2 == null) {
                    return data;
                }
                data = ByteMerger.merge(data, data2);
                return data;
            }
        }
        return ResourceLoader.readRaw(resourceId);
    }
    
    public static Sprite createFrame(Sprite parentSprite, int frameNo, int frameWidth, int frameHeight) {
        return new Sprite(parentSprite, frameNo * frameWidth, frameWidth, frameHeight);
    }

}
