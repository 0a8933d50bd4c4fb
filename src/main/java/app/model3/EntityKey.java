/*
 * Value holding an entity's name, key, UUID, category and favorite/visible flags. Equality and
 * hash codes use only the name and UUID, so two instances with different keys or categories
 * compare equal.
 */
package app.model3;

import java.util.UUID;

public class EntityKey {

    private String name;
    private String key;
    private UUID uuid;
    private String category;
    private boolean favorite;
    private boolean visible;

    public EntityKey(final String name, final String key, final UUID uuid, final String category) {
        // The short form defaults favorite to false and visible to true.
        this(name, key, uuid, category, false, true);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof EntityKey) {
            EntityKey other = (EntityKey) obj;
            // The UUIDs match when both are null or when equals holds, and the names must also be
            // equal.
            return (other.getUuid() == null ? uuid == null : other.getUuid().equals(uuid)) && other.name.equals(name);
        }
        // For a non-EntityKey argument this falls back to identity, which returns false for any
        // such object.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses the same two fields as equals, each treated as 0 when null, so equal keys hash
        // equally.
        hash = 53 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 53 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    public EntityKey(final String name, final String key, final UUID uuid, final String category, final boolean favorite, final boolean visible) {
        this.name = name;
        this.key = key;
        this.uuid = uuid;
        this.category = category;
        this.favorite = favorite;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getCategory() {
        return category;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isVisible() {
        return visible;
    }
}
