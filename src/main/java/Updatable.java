/**
 * Marker for Cursor and MapScene; nothing calls through it.
 */
public interface Updatable {
}
