/*
 * Tests PhoneBookActivity reading the phone's contacts and uploading a selection to the cloud.
 * Before each test a small Contacts provider, backed by an in-memory SQLite table, is registered
 * under the contacts authority and filled from CONTACTS, so the screen reads three name and number
 * pairs through the phone numbers view. The tests then drive the permission request, row selection
 * and save. They check the uploaded count through StandIns.cloud().contactCount and the toasts for
 * a refused permission and a refused session.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.StandIns;

/** J37: the phone book from the hub's "My" menu, uploaded to the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookActivityTest {
    /**
     * Flat name and number pairs read two at a time; they are stored out of name order, so the
     * screen's sorting shows in which row comes first.
     */
    private static final String[] CONTACTS = {"Zoe", "13900000003", "Adam", "13900000001", "Mia", "13900000002"};

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** The phone's contacts, in the contacts provider as the phone would hold them. */
    @Before
    public void phoneContacts() {
        // Registered anew before every test, so each test gets a new provider whose onCreate makes
        // a fresh empty table.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < CONTACTS.length; i += 2) {
            ContentValues row = new ContentValues();
            row.put(Phone.DISPLAY_NAME, CONTACTS[i]);
            row.put(Phone.NUMBER, CONTACTS[i + 1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, row);
        }
    }

    @Test
    public void userGrantsContactsAndUploadsNoneSomeAndAll() throws Exception {
        AppRun.registerAndSaveLogin("13800040101", "secret41");
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        PhoneBookActivity book = open(hub);
        // The screen asks for READ_CONTACTS with request code 2 on opening; the grant is fed back
        // by hand with the same code, since Robolectric does not answer permission requests.
        assertEquals(2, shadowOf(book).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        book.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView rows = book.findViewById(R.id.recyclerView);
        AppRun.until("the contacts", () -> rows.getAdapter().getItemCount() == 3);
        // Rows are sorted by name, so the contact inserted second comes first.
        assertEquals("Adam", text(row(rows, 0), R.id.nameTv));
        assertEquals("13900000001", text(row(rows, 0), R.id.phoneTv));

        // Rows start all selected, so this tap clears them all and the save that follows is
        // refused with the no-contacts toast.
        book.findViewById(R.id.allCheckIv).performClick();
        book.findViewById(R.id.saveAllTv).performClick();
        assertEquals("无通讯录信息，在设置中打开获取通讯录信息权限！", ShadowToast.getTextOfLatestToast());
        // Choosing the first and last rows uploads two, and a successful save closes the screen.
        row(rows, 0).performClick();
        row(rows, 2).performClick();
        book.findViewById(R.id.saveAllTv).performClick();
        AppRun.until("the upload of two", book::isFinishing);
        assertEquals("同步通讯录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, StandIns.cloud().contactCount("13800040101"));

        // A reopened screen starts with every contact selected, and saving again leaves the cloud
        // count at 3, not 2 plus 3.
        PhoneBookActivity again = open(hub);
        RecyclerView all = again.findViewById(R.id.recyclerView);
        AppRun.until("the contacts, all selected", () -> all.getAdapter().getItemCount() == 3);
        again.findViewById(R.id.saveAllTv).performClick();
        AppRun.until("the upload of all", again::isFinishing);
        assertEquals(3, StandIns.cloud().contactCount("13800040101"));
    }

    @Test
    public void refusedPermissionLoadsNothingAndServerRefusalIsShown() throws Exception {
        AppRun.register("13800040102", "secret42");
        // Logs in through App.onLogin with no UI, and the screens are then built on their own with
        // no hub.
        App.instance.onLogin(App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance,
                "13800040102", "secret42")).blockingFirst());
        PhoneBookActivity refused = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        refused.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, saving finds no contacts and shows the same toast as an empty selection.
        assertEquals("权限拒绝", ShadowToast.getTextOfLatestToast());
        refused.findViewById(R.id.saveAllTv).performClick();
        assertEquals("无通讯录信息，在设置中打开获取通讯录信息权限！", ShadowToast.getTextOfLatestToast());

        // a login elsewhere ends this session: the cloud's refusal is shown and the screen stays
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        RecyclerView rows = book.findViewById(R.id.recyclerView);
        AppRun.until("the contacts", () -> rows.getAdapter().getItemCount() == 3);
        // The response to this second login is dropped, so App keeps its older token and sends
        // that one with the upload.
        App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance, "13800040102", "secret42")).blockingFirst();
        book.findViewById(R.id.saveAllTv).performClick();
        AppRun.until("the refusal", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(book.isFinishing());
    }

    private static PhoneBookActivity open(CenterActivity hub) throws Exception {
        hub.findViewById(R.id.myLayout).performClick();
        row(hub.findViewById(R.id.myRecyclerView), 2).performClick();
        return AppRun.nextOf(PhoneBookActivity.class);
    }

    private static View row(RecyclerView rows, int position) {
        AppRun.until("row " + position, () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The phone's contacts provider, as far as the phone numbers view goes. */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory database made in onCreate; it lasts as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives a database with no file behind it.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (" + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The screen's projection, selection and sort order pass straight to the table, so its
            // columns must carry the Phone column names used in CREATE TABLE.
            return db.query("phones", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI; a failed insert gives -1 as that last segment.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return Phone.CONTENT_TYPE;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting and updating change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
