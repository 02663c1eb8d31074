/*
 * A pair whose final fields hold a voice-map entry's key and value.
 */
package unnamed;

/** A key and its value, for one entry of a voice map. */
public final class VoiceEntry {
    public final Object first;
    public final Object second;

    public VoiceEntry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
