/*
 * Holds a total count, a cover image and a list of collection entries, each with a name, artist,
 * id and availability flag.
 */
package rsd.xiaofei.entity;

import java.util.List;

public class MusicCollections {

    public int total;
    public String image;
    public List<Collection> collections;

    public static class Collection {

        public String name;
        public String artist;
        public boolean available;
        public String id;

        public Collection() {
        }
    }
}
