/*
 * Snapshot of playback state in three nested parts: speaker volume and mute, whether the player is
 * playing, and the current track's details. All fields are public and mutable with no-arg
 * construction, the shape Gson can fill, for example as the T of IFlyHomeCallback. The toString
 * methods nest, so logging the outer object prints every part.
 */
package rsd.xiaofei.entity;

public class MusicControlState {

    public Speaker speaker;
    /**
     * Gson uses field names as JSON keys by default, so renaming a snake_case field like this can
     * leave it unfilled.
     */
    public MusicPlayer music_player;
    public Music music;

    @Override
    public String toString() {
        return "MusicControlState{" +
                "speaker=" + speaker +
                ", music_player=" + music_player +
                ", music=" + music +
                '}';
    }

    public static class Speaker {

        public int volume;
        public boolean mute;

        @Override
        public String toString() {
            return "Speaker{" +
                    "volume=" + volume +
                    ", mute=" + mute +
                    '}';
        }
    }

    public static class MusicPlayer {

        public boolean playing;

        @Override
        public String toString() {
            return "MusicPlayer{" +
                    "playing=" + playing +
                    '}';
        }
    }

    public static class Music {

        public String source_icon;
        public String source_description;
        public String source;
        public String name;
        /**
         * liked and is_liked are separate fields, each filled from its own key, and neither is
         * derived from the other.
         */
        public boolean liked;
        public boolean is_liked;
        public String image;
        public String id;
        public String artist;

        @Override
        public String toString() {
            return "Music{" +
                    "source_icon='" + source_icon + '\'' +
                    ", source_description='" + source_description + '\'' +
                    ", source='" + source + '\'' +
                    ", name='" + name + '\'' +
                    ", liked=" + liked +
                    ", is_liked=" + is_liked +
                    ", image='" + image + '\'' +
                    ", id='" + id + '\'' +
                    ", artist='" + artist + '\'' +
                    '}';
        }
    }
}
