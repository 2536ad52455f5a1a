/*
 * Serializable IdMapper whose mapId returns what IdMapper.defaultMapper gives for the same id.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableIdMapper extends IdMapper implements Serializable {
    @Override
    public final int mapId(int id) {
        int mapped = IdMapper.defaultMapper.mapId(id);
        return mapped;
    }
}
