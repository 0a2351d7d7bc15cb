/*
 * Reads XML streams into entity objects with Android's pull parser: each method walks events from
 * start to end, creates an object when its element opens, fills fields from child elements by tag
 * name, and stores it when the element closes. Keys and brands land in SparseArrays indexed by id,
 * relations and device types in lists. The two controller readers keep one in-progress object per
 * nesting level (controller, ext, key) plus the exts and keys lists, use which of those are
 * non-null to tell where in the tree the parser is, and keep only controllers whose id was asked
 * for.
 */
package infrared;

import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import rsd.kk.entity.Brand;
import rsd.kk.entity.BrandRemoteRel;
import rsd.kk.entity.DeviceType;
import rsd.kk.entity.Key;
import rsd.kk.entity.RemoteController;

public class RemoteParser {
    /**
     * The map is created on the START_DOCUMENT event that getEventType reports right after
     * setInput, so a document without <key> elements yields an empty map. Entries are keyed by
     * Key.id: a repeated id keeps the last <key>, and a key without <id> is stored under 0.
     */
    public static SparseArray<Key> parseKeys(InputStream inputStream) throws Exception {
        SparseArray<Key> keys = null;
        Key key = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for text events; the equals calls on literal strings simply return
            // false then.
            String tagName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    keys = new SparseArray<>();
                    break;
                case XmlPullParser.START_TAG:
                    // Child tags count only while a <key> is open, at any depth inside it; the
                    // same names elsewhere are ignored.
                    if ("key".equals(tagName)) {
                        key = new Key();
                    } else if (key != null) {
                        if ("id".equals(tagName)) {
                            // nextText consumes the element's text and leaves the parser on its
                            // END_TAG, so the closing child tag is stepped over by the next()
                            // below and never reaches the END_TAG branch. Non-numeric ids throw
                            // NumberFormatException out of the method.
                            key.id = Integer.parseInt(pullParser.nextText());
                        } else if ("name".equals(tagName)) {
                            key.name = pullParser.nextText();
                        } else if ("display_name".equals(tagName)) {
                            key.display_name = pullParser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the closing </key> commits the object; clearing key afterwards stops
                    // child tags between keys from writing into an entry already stored.
                    if (keys != null && key != null && "key".equals(tagName)) {
                        keys.put(key.id, key);
                        key = null;
                    }
                    break;
            }
            eventType = pullParser.next();
        }
        return keys;
    }

    /**
     * Same pattern as parseKeys, but every <item> is appended in document order, duplicates
     * included; all four fields are integers, so missing ones stay 0 and bad text throws.
     */
    public static List<BrandRemoteRel> parseBrandRemoteRels(InputStream inputStream) throws Exception {
        List<BrandRemoteRel> items = null;
        BrandRemoteRel item = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    items = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("item".equals(tagName)) {
                        item = new BrandRemoteRel();
                    } else if (item != null) {
                        if ("device_type_id".equals(tagName)) {
                            item.device_type_id = Integer.parseInt(pullParser.nextText());
                        } else if ("brand_id".equals(tagName)) {
                            item.brand_id = Integer.parseInt(pullParser.nextText());
                        } else if ("remote_id".equals(tagName)) {
                            item.remote_id = Integer.parseInt(pullParser.nextText());
                        } else if ("rank".equals(tagName)) {
                            item.rank = Integer.parseInt(pullParser.nextText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (items != null && item != null && "item".equals(tagName)) {
                        items.add(item);
                        item = null;
                    }
                    break;
            }
            eventType = pullParser.next();
        }
        return items;
    }

    /**
     * Device types are kept in document order; id is parsed as an int and name taken verbatim.
     */
    public static List<DeviceType> parseDeviceTypes(InputStream inputStream) throws Exception {
        List<DeviceType> items = null;
        DeviceType item = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    items = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("device_type".equals(tagName)) {
                        item = new DeviceType();
                    } else if (item != null) {
                        if ("id".equals(tagName)) {
                            item.id = Integer.parseInt(pullParser.nextText());
                        } else if ("name".equals(tagName)) {
                            item.name = pullParser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (items != null && item != null && "device_type".equals(tagName)) {
                        items.add(item);
                        item = null;
                    }
                    break;
            }
            eventType = pullParser.next();
        }
        return items;
    }

    /**
     * Brands are indexed by id like keys, so a repeated id keeps the last <brand>.
     */
    public static SparseArray<Brand> parseBrands(InputStream inputStream) throws Exception {
        SparseArray<Brand> items = null;
        Brand item = null;
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    items = new SparseArray<>();
                    break;
                case XmlPullParser.START_TAG:
                    if ("brand".equals(tagName)) {
                        item = new Brand();
                    } else if (item != null) {
                        if ("id".equals(tagName)) {
                            item.id = Integer.parseInt(pullParser.nextText());
                        } else if ("name".equals(tagName)) {
                            item.name = pullParser.nextText();
                        } else if ("en_name".equals(tagName)) {
                            item.en_name = pullParser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (items != null && item != null && "brand".equals(tagName)) {
                        items.put(item.id, item);
                        item = null;
                    }
                    break;
            }
            eventType = pullParser.next();
        }
        return items;
    }

    /**
     * Returns controllers whose id is in remote_ids, in document order, or null when remote_ids is
     * null or empty. The list passed in is modified: each matched id is removed, and parsing stops
     * as soon as it is empty, so the rest of the document is not parsed. Ids never found stay in
     * remote_ids, and the result may then be partial or empty.
     */
    public static List<RemoteController> parseRemoteControllers(InputStream inputStream, List<Integer> remote_ids) throws Exception {
        Log.e("KKMain", "remote_ids=" + remote_ids);

        if (remote_ids == null || remote_ids.isEmpty()) {
            return null;
        }

        List<RemoteController> items = null;
        RemoteController item = null;

        List<RemoteController.Ext> exts = null;
        RemoteController.Ext ext = null;

        List<RemoteController.Key> keys = null;
        RemoteController.Key key = null;

        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    items = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG: {
                    // A new <remote_controller> replaces any object still in progress.
                    if ("remote_controller".equals(tagName)) {
                        item = new RemoteController();
                    } else if (item != null) {
                        // exts being non-null means the parser is inside <exts>, so tag and value
                        // belong to the current <ext>; content there before any <ext> opens is
                        // dropped.
                        if (exts != null) {
                            if ("ext".equals(tagName)) {
                                ext = new RemoteController.Ext();
                            }
                            if (ext != null) {
                                if ("tag".equals(tagName)) {
                                    ext.tag = Integer.parseInt(pullParser.nextText());
                                } else if ("value".equals(tagName)) {
                                    ext.value = pullParser.nextText();
                                }
                            }
                        } else if (keys != null) {
                            // Inside <keys> the id tag is a key id, not the controller id; this
                            // branch is why the top-level id check below sees only the
                            // controller's own <id>.
                            if ("key".equals(tagName)) {
                                key = new RemoteController.Key();
                            }
                            if (key != null) {
                                if ("id".equals(tagName)) {
                                    key.id = Integer.parseInt(pullParser.nextText());
                                } else if ("pulse".equals(tagName)) {
                                    key.pulse = pullParser.nextText();
                                }
                            }
                        } else {
                            // Neither list open means a direct field of the controller. Opening
                            // <exts> or <keys> switches later tags into the branches above until
                            // the matching close tag resets the list.
                            if ("exts".equals(tagName)) {
                                exts = new ArrayList<>();
                            } else if ("keys".equals(tagName)) {
                                keys = new ArrayList<>();
                            } else if ("id".equals(tagName)) {
                                item.id = Integer.parseInt(pullParser.nextText());
                                // An unwanted id discards the object at once; with item null every
                                // later tag of this controller is ignored, and because both lists
                                // are null at this point, the next <remote_controller> starts
                                // clean. A controller with no <id> tag keeps id 0 and is judged at
                                // its close tag.
                                if (!remote_ids.contains(item.id)) {
                                    item = null;
                                }
                            } else if ("frequency".equals(tagName)) {
                                item.frequency = Integer.parseInt(pullParser.nextText());
                            } else if ("type".equals(tagName)) {
                                item.type = Integer.parseInt(pullParser.nextText());
                            }
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (item != null) {
                        // Close handlers run in this order so </ext> adds the finished entry
                        // before </exts> attaches the list; setting exts back to null returns the
                        // state to controller level.
                        if (ext != null && "ext".equals(tagName)) {
                            if (exts != null) {
                                exts.add(ext);
                            }
                            ext = null;
                        }
                        if (exts != null && "exts".equals(tagName)) {
                            item.exts = exts;
                            exts = null;
                        }

                        // Keys mirror exts: each </key> appends, and </keys> attaches the list to
                        // the controller.
                        if (key != null && "key".equals(tagName)) {
                            if (keys != null) {
                                keys.add(key);
                            }
                            key = null;
                        }
                        if (keys != null && "keys".equals(tagName)) {
                            item.keys = keys;
                            keys = null;
                        }

                        if ("remote_controller".equals(tagName)) {
                            Log.e("KKMain", "remoteController.id=" + item.id);
                            // The id is checked again because a controller lacking an <id> element
                            // was never filtered at a start tag.
                            if (items != null && remote_ids.contains(item.id)) {
                                items.add(item);
                                // The Integer cast selects List.remove(Object); without it the int
                                // id would be taken as an index. Only one occurrence is removed,
                                // so an id listed twice admits two controllers with that id.
                                remote_ids.remove((Integer) item.id);
                                if (remote_ids.isEmpty()) {
                                    // Once every requested id is found, the method returns without
                                    // reading further.
                                    return items;
                                }
                            }
                            // Non-matching controllers are dropped here.
                            item = null;
                        }
                    }
                    break;
                }
            }
            eventType = pullParser.next();
        }
        if (items != null && !items.isEmpty()) {
            for (RemoteController controller : items) {
                Log.e("KKMain", "RemoteController item.id=" + controller.id);
            }
        }
        return items;
    }

    /**
     * Returns the first controller whose id equals remote_id, or null if none does. It walks the
     * same state machine as parseRemoteControllers but keeps no result list, so START_DOCUMENT
     * needs no setup and a match returns from inside the loop.
     */
    public static RemoteController parseRemoteController(InputStream inputStream, int remote_id) throws Exception {
        Log.e("KKMain", "remote_id=" + remote_id);

        RemoteController item = null;

        List<RemoteController.Ext> exts = null;
        RemoteController.Ext ext = null;

        List<RemoteController.Key> keys = null;
        RemoteController.Key key = null;

        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG: {
                    if ("remote_controller".equals(tagName)) {
                        item = new RemoteController();
                    } else if (item != null) {
                        if (exts != null) {
                            if ("ext".equals(tagName)) {
                                ext = new RemoteController.Ext();
                            }
                            if (ext != null) {
                                if ("tag".equals(tagName)) {
                                    ext.tag = Integer.parseInt(pullParser.nextText());
                                } else if ("value".equals(tagName)) {
                                    ext.value = pullParser.nextText();
                                }
                            }
                        } else if (keys != null) {
                            if ("key".equals(tagName)) {
                                key = new RemoteController.Key();
                            }
                            if (key != null) {
                                if ("id".equals(tagName)) {
                                    key.id = Integer.parseInt(pullParser.nextText());
                                } else if ("pulse".equals(tagName)) {
                                    key.pulse = pullParser.nextText();
                                }
                            }
                        } else {
                            if ("exts".equals(tagName)) {
                                exts = new ArrayList<>();
                            } else if ("keys".equals(tagName)) {
                                keys = new ArrayList<>();
                            } else if ("id".equals(tagName)) {
                                item.id = Integer.parseInt(pullParser.nextText());
                                // A mismatch drops the object so its exts and keys are skipped.
                                if (remote_id != item.id) {
                                    item = null;
                                }
                            } else if ("frequency".equals(tagName)) {
                                item.frequency = Integer.parseInt(pullParser.nextText());
                            } else if ("type".equals(tagName)) {
                                item.type = Integer.parseInt(pullParser.nextText());
                            }
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (item != null) {
                        if (ext != null && "ext".equals(tagName)) {
                            if (exts != null) {
                                exts.add(ext);
                            }
                            ext = null;
                        }
                        if (exts != null && "exts".equals(tagName)) {
                            item.exts = exts;
                            exts = null;
                        }

                        if (key != null && "key".equals(tagName)) {
                            if (keys != null) {
                                keys.add(key);
                            }
                            key = null;
                        }
                        if (keys != null && "keys".equals(tagName)) {
                            item.keys = keys;
                            keys = null;
                        }

                        if ("remote_controller".equals(tagName)) {
                            Log.e("KKMain", "remoteController.id=" + item.id);
                            // Repeated here for controllers with no <id> element, whose id stays
                            // 0; a remote_id of 0 therefore matches the first such controller.
                            if (remote_id == item.id) {
                                return item;
                            }
                            item = null;
                        }
                    }
                    break;
                }
            }
            eventType = pullParser.next();
        }
        // Reaching END_DOCUMENT means no controller matched.
        return null;
    }
}
