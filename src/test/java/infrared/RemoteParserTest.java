/*
 * Runs each RemoteParser entry point over one XML resource holding every infrared table and checks
 * what it returns. Keys and brands come back as SparseArrays keyed by id, device types and
 * brand-remote relations as lists, and controllers either as a filtered list or singly by id.
 * tables opens a new stream for every parse, so each parse starts at the beginning of the file.
 */
package infrared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rsd.kk.entity.Brand;
import rsd.kk.entity.BrandRemoteRel;
import rsd.kk.entity.DeviceType;
import rsd.kk.entity.Key;
import rsd.kk.entity.RemoteController;

/** J33: the parsers of the infrared tables, on a small file holding each table (ir-tables.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteParserTest {
    private InputStream tables() {
        return getClass().getResourceAsStream("/infrared/ir-tables.xml");
    }

    @Test
    public void keysAndBrandsAreKeptByIdTheLastOfAnIdWinning() throws Exception {
        SparseArray<Key> keys = RemoteParser.parseKeys(tables());
        // A SparseArray holds one value per id, so entries that repeat an id collapse into one and
        // size counts distinct ids.
        assertEquals(2, keys.size());
        assertEquals("power", keys.get(1).name);
        // Checks that a non-ASCII display name survives parsing intact.
        assertEquals("音量+", keys.get(50).display_name);
        SparseArray<Brand> brands = RemoteParser.parseBrands(tables());
        assertEquals(2, brands.size());
        assertEquals("明远", brands.get(2).name);
        assertEquals("Xinghe", brands.get(1).en_name);
    }

    @Test
    public void typesAndRelationsKeepTheirOrderInTheFile() throws Exception {
        List<DeviceType> types = RemoteParser.parseDeviceTypes(tables());
        assertEquals(2, types.size());
        assertEquals(5, types.get(0).id);
        assertEquals("TV", types.get(1).name);
        List<BrandRemoteRel> rels = RemoteParser.parseBrandRemoteRels(tables());
        // Relations keep file order, so index 0 is the first relation element in the file and
        // index 2 the third.
        assertEquals(3, rels.size());
        assertEquals(102, rels.get(0).remote_id);
        assertEquals(2, rels.get(0).rank);
        assertEquals(5, rels.get(2).device_type_id);
        assertEquals(2, rels.get(2).brand_id);
    }

    @Test
    public void wantedControllersComeInFileOrderAndFoundIdsLeaveTheList() throws Exception {
        // The list must be mutable because parseRemoteControllers removes each id it finds,
        // leaving only ids absent from the file, here 42.
        List<Integer> ids = new ArrayList<>(Arrays.asList(102, 101, 42));
        List<RemoteController> controllers = RemoteParser.parseRemoteControllers(tables(), ids);
        assertEquals(2, controllers.size());
        // Results follow file order, not request order: 101 comes back first although 102 was
        // requested first.
        assertEquals(101, controllers.get(0).id);
        assertEquals(2, controllers.get(0).keys.size());
        assertEquals(50, controllers.get(0).keys.get(1).id);
        assertEquals("9000,4500,560&1690", controllers.get(0).keys.get(0).pulse);
        assertEquals(102, controllers.get(1).id);
        assertEquals(Arrays.asList(42), ids);
        // An empty wanted list yields null rather than an empty list.
        assertNull(RemoteParser.parseRemoteControllers(tables(), new ArrayList<>()));
    }

    @Test
    public void oneControllerIsFoundByIdOrNull() throws Exception {
        // A single lookup by id fills frequency, type and the exts list of tag and value pairs.
        RemoteController ac = RemoteParser.parseRemoteController(tables(), 201);
        assertEquals(36000, ac.frequency);
        assertEquals(2, ac.type);
        assertEquals(2, ac.exts.size());
        assertEquals(7, ac.exts.get(1).tag);
        assertEquals("FF", ac.exts.get(1).value);
        // An id that is not in the file gives null.
        assertNull(RemoteParser.parseRemoteController(tables(), 42));
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumberInANumericTagThrows() throws Exception {
        // Numeric tags are parsed with no fallback, so a non-number escapes the parse call as
        // NumberFormatException.
        RemoteParser.parseDeviceTypes(new ByteArrayInputStream(
                "<device_types><device_type><id>x</id></device_type></device_types>".getBytes(StandardCharsets.UTF_8)));
    }
}
