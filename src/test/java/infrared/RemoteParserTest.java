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

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteParserTest {
    private static final String CONTROLLERS = "<remote_controllers>"
            + "<remote_controller><id>7</id><frequency>38000</frequency><type>1</type>"
            + "<keys><key><id>1</id><pulse>9000,4500</pulse></key><key><id>50</id><pulse>560&amp;1690</pulse></key></keys>"
            + "</remote_controller>"
            + "<remote_controller><id>8</id><frequency>36000</frequency><type>2</type>"
            + "<exts><ext><tag>1</tag><value>0A</value></ext></exts>"
            + "</remote_controller>"
            + "<remote_controller><id>9</id><frequency>38000</frequency><type>1</type></remote_controller>"
            + "</remote_controllers>";

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void keysAreReadByIdAndOnlyInsideAKey() throws Exception {
        SparseArray<Key> keys = RemoteParser.parseKeys(xml("<keys><id>3</id>"
                + "<key><id>1</id><name>power</name><display_name>电源</display_name></key></keys>"));
        assertEquals(1, keys.size());
        assertEquals("power", keys.get(1).name);
        assertEquals("电源", keys.get(1).display_name);
    }

    @Test
    public void aRepeatedKeyIdReplacesTheEarlierKey() throws Exception {
        SparseArray<Key> keys = RemoteParser.parseKeys(xml("<keys><key><id>1</id><name>a</name></key>"
                + "<key><id>1</id><name>b</name></key></keys>"));
        assertEquals(1, keys.size());
        assertEquals("b", keys.get(1).name);
    }

    @Test
    public void aDocumentWithoutEntriesGivesAnEmptyResult() throws Exception {
        assertEquals(0, RemoteParser.parseKeys(xml("<keys/>")).size());
    }

    @Test
    public void brandsAreReadByIdAndARepeatedIdKeepsTheLast() throws Exception {
        SparseArray<Brand> brands = RemoteParser.parseBrands(xml("<brands>"
                + "<brand><id>2</id><name>甲</name><en_name>A</en_name></brand>"
                + "<brand><id>2</id><name>乙</name><en_name>B</en_name></brand></brands>"));
        assertEquals(1, brands.size());
        assertEquals("乙", brands.get(2).name);
        assertEquals("B", brands.get(2).en_name);
    }

    @Test
    public void deviceTypesKeepDocumentOrder() throws Exception {
        List<DeviceType> types = RemoteParser.parseDeviceTypes(xml("<device_types>"
                + "<device_type><id>5</id><name>AC</name></device_type>"
                + "<device_type><id>2</id><name>TV</name></device_type></device_types>"));
        assertEquals(2, types.size());
        assertEquals(5, types.get(0).id);
        assertEquals("AC", types.get(0).name);
        assertEquals("TV", types.get(1).name);
    }

    @Test
    public void relationsKeepDocumentOrderWhateverTheirRank() throws Exception {
        List<BrandRemoteRel> rels = RemoteParser.parseBrandRemoteRels(xml("<rels>"
                + "<item><device_type_id>2</device_type_id><brand_id>1</brand_id><remote_id>102</remote_id><rank>2</rank></item>"
                + "<item><device_type_id>2</device_type_id><brand_id>1</brand_id><remote_id>101</remote_id><rank>1</rank></item>"
                + "</rels>"));
        assertEquals(2, rels.size());
        assertEquals(102, rels.get(0).remote_id);
        assertEquals(2, rels.get(0).rank);
        assertEquals(2, rels.get(1).device_type_id);
        assertEquals(1, rels.get(1).brand_id);
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumberInANumericTagThrows() throws Exception {
        RemoteParser.parseDeviceTypes(xml("<device_types><device_type><id>x</id></device_type></device_types>"));
    }

    @Test
    public void controllersAreFilteredByIdAndFoundIdsLeaveTheList() throws Exception {
        List<Integer> ids = new ArrayList<>(Arrays.asList(8, 7, 42));
        List<RemoteController> controllers = RemoteParser.parseRemoteControllers(xml(CONTROLLERS), ids);
        assertEquals(2, controllers.size());
        RemoteController tv = controllers.get(0);
        assertEquals(7, tv.id);
        assertEquals(1, tv.type);
        assertEquals(2, tv.keys.size());
        assertEquals(50, tv.keys.get(1).id);
        assertEquals("560&1690", tv.keys.get(1).pulse);
        assertEquals(8, controllers.get(1).id);
        assertEquals(Arrays.asList(42), ids);
    }

    @Test
    public void noWantedIdsGiveNull() throws Exception {
        assertNull(RemoteParser.parseRemoteControllers(xml(CONTROLLERS), new ArrayList<>()));
    }

    @Test
    public void oneControllerIsFoundByIdOrNull() throws Exception {
        RemoteController ac = RemoteParser.parseRemoteController(xml(CONTROLLERS), 8);
        assertEquals(36000, ac.frequency);
        assertEquals(1, ac.exts.size());
        assertEquals(1, ac.exts.get(0).tag);
        assertEquals("0A", ac.exts.get(0).value);
        assertNull(RemoteParser.parseRemoteController(xml(CONTROLLERS), 42));
    }
}
