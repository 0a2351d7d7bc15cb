/*
 * Holds a named song list with a cover image and its songs, each flagged as liked and available;
 * toString nests the songs for logging.
 */
package rsd.xiaofei.entity;

import java.util.List;

public class Songs {

    public String name;
    public String image;
    public List<Song> songs;

    @Override
    public String toString() {
        return "Songs{" +
                "name='" + name + '\'' +
                ", image='" + image + '\'' +
                ", songs=" + songs +
                '}';
    }

    public static class Song {

        public String name;
        public boolean liked;
        public String id;
        /**
         * A plain flag; nothing here stops an unavailable song from being used.
         */
        public boolean available;
        public String artist;

        @Override
        public String toString() {
            return "Song{" +
                    "name='" + name + '\'' +
                    ", liked=" + liked +
                    ", id='" + id + '\'' +
                    ", available=" + available +
                    ", artist='" + artist + '\'' +
                    '}';
        }
    }
}
