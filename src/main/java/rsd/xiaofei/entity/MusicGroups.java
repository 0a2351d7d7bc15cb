/*
 * Describes a music catalog page: a list of groups, each with a type, name, item list and
 * description strings, plus a list of banner images. Each item carries a name, image and id. Every
 * class is a public-field holder whose toString nests into its children for logging.
 */
package rsd.xiaofei.entity;

import java.util.List;

public class MusicGroups {

    public List<Group> groups;
    public List<Banner> banners;

    @Override
    public String toString() {
        return "MusicGroups{" +
                "groups=" + groups +
                ", banners=" + banners +
                '}';
    }

    /**
     * Explicit no-arg constructor; Item relies on the implicit one, which serves reflection-based
     * parsing the same way.
     */
    public static class Group {
        public Group() {
        }

        public String type;
        public String name;
        /**
         * Lists stay null when their key is absent from parsed data, so check before iterating.
         */
        public List<Item> items;
        public List<String> descriptions;

        @Override
        public String toString() {
            return "Group{" +
                    "type='" + type + '\'' +
                    ", name='" + name + '\'' +
                    ", items=" + items +
                    ", descriptions=" + descriptions +
                    '}';
        }
    }

    public static class Item {

        public String name;
        public String image;
        public String id;

        @Override
        public String toString() {
            return "Item{" +
                    "name='" + name + '\'' +
                    ", image='" + image + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    public static class Banner {
        public Banner() {
        }

        public String image;

        @Override
        public String toString() {
            return "Banner{" +
                    "image='" + image + '\'' +
                    '}';
        }
    }
}
