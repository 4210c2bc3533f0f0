/*
 * Checks GlLoadOperation under Robolectric. load builds the two state models an app would, binds
 * them and renders until a preview bitmap appears, then the tests read the angle, the broken flag
 * and the preview size. Further tests cover EXIF angle mapping, power-of-two decoding, and a load
 * that finishes during an earlier upload.
 */
package ly.img.android.sdk.operator.preview;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ly.img.android.PESDK;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.ThreadUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GlLoadOperationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile fails if the file exists and the name holds only the orientation, so
     * one test must use a different orientation for each file it writes.
     */
    private String writeJpeg(int width, int height, String orientation) throws IOException {
        File file = folder.newFile("image" + orientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return file.getPath();
    }

    /** Loads the path as an app does and renders until the preview is there. */
    private EditorLoadSettings load(String path) throws InterruptedException {
        PESDK.init(RuntimeEnvironment.getApplication());
        StateHandler handler = new StateHandler();
        handler.getStateModel(EditorLoadSettings.class).setImageSourcePath(path);
        handler.getStateModel(EditorShowState.class).setImageRect(new Rect(0, 0, 1200, 800));
        // The preview is static and outlives a test; clearing it stops the loop below from ending
        // at once on an earlier test's bitmap.
        EditorLoadSettings.setPreviewImage(null);

        GlLoadOperation operation = new GlLoadOperation();
        operation.bindStateHandler(handler);
        // Up to 1000 rounds of 10 ms, about ten seconds; if no preview comes, the assertions fail
        // on a null preview.
        for (int i = 0; i < 1000 && EditorLoadSettings.getPreviewImage() == null; i++) {
            operation.render(null);
            Thread.sleep(10);
        }
        return handler.getStateModel(EditorLoadSettings.class);
    }

    @Test
    public void loadsAnImageIntoASquarePreview() throws Exception {
        // EXIF orientation 6 is ORIENTATION_ROTATE_90; with a 1200 x 800 image rect the preview is
        // expected to be 800 square.
        EditorLoadSettings loadSettings = load(writeJpeg(1200, 800, "6"));
        assertEquals(90, loadSettings.getImageSourceAngle());
        assertFalse(loadSettings.isImageIsBroken());
        assertEquals(800, EditorLoadSettings.getPreviewImage().getWidth());
        assertEquals(800, EditorLoadSettings.getPreviewImage().getHeight());
    }

    @Test
    public void missingFileIsBrokenAndStillGivesAPreview() throws Exception {
        // ExifInterface throws on the missing file, which marks it broken.
        EditorLoadSettings loadSettings = load(new File(folder.getRoot(), "missing.jpg").getPath());
        assertTrue(loadSettings.isImageIsBroken());
        assertEquals(800, EditorLoadSettings.getPreviewImage().getWidth());
        assertEquals(800, EditorLoadSettings.getPreviewImage().getHeight());
    }

    @Test
    public void aLoadFinishingDuringAnUploadIsUploadedNext() throws Exception {
        PESDK.init(RuntimeEnvironment.getApplication());
        final Semaphore loaded = new Semaphore(0);
        final GlLoadOperation operation = new GlLoadOperation() {
            @Override
            public void flagAsDirty() {
                super.flagAsDirty();
                // Only dirty flags raised off the UI thread release a permit, and the test counts
                // each one as a finished load.
                if (!ThreadUtils.thisIsUiThread()) {
                    loaded.release();
                }
            }
        };
        final EditorShowState showState = new EditorShowState();
        showState.setImageRect(new Rect(0, 0, 120, 80));
        final EditorLoadSettings second = new EditorLoadSettings();
        second.setImageSourcePath(writeJpeg(120, 80, "1"));
        final List<Bitmap> uploaded = new CopyOnWriteArrayList<>();
        // GlOperation runs glSetup only on the first render, so setup is finished before the field
        // is replaced by reflection.
        operation.render(null);
        Field texture = GlLoadOperation.class.getDeclaredField("imageTexture");
        texture.setAccessible(true);
        texture.set(operation, new GlImageTexture() {
            @Override
            public void setBitmap(Bitmap bitmap) {
                uploaded.add(bitmap);
                if (uploaded.size() == 1) {
                    // A second load gets up to a second to finish while the first bitmap uploads.
                    operation.onSetBitmap(second, showState);
                    try {
                        loaded.tryAcquire(1, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });

        EditorLoadSettings first = new EditorLoadSettings();
        first.setImageSourcePath(new File(folder.getRoot(), "missing.jpg").getPath());
        operation.onSetBitmap(first, showState);
        assertTrue(loaded.tryAcquire(5, TimeUnit.SECONDS));
        operation.render(null);
        // The result is ignored: if the second load finished within the second allowed during the
        // upload, its permit was already taken and this waits the full five seconds.
        loaded.tryAcquire(5, TimeUnit.SECONDS);
        operation.render(null);
        // Two uploads show that the flag raised during the first upload survived it; width 120
        // identifies the second image.
        assertEquals(2, uploaded.size());
        assertEquals(120, uploaded.get(1).getWidth());
    }

    @Test
    public void exifOrientationGivesTheSourceAngle() throws IOException {
        EditorLoadSettings loadSettings = new EditorLoadSettings();
        // EXIF orientation 1 is normal, 3 is rotate 180 and 8 is rotate 270.
        String[][] cases = {{"1", "0"}, {"3", "180"}, {"8", "270"}};
        for (String[] orientationAndAngle : cases) {
            loadSettings.setImageSourcePath(writeJpeg(4, 4, orientationAndAngle[0]));
            assertEquals(Integer.parseInt(orientationAndAngle[1]), loadSettings.getImageSourceAngle());
        }
    }

    @Test
    public void decodeFileSamplesByPowersOfTwo() throws IOException {
        String path = writeJpeg(1200, 800, "1");
        // Larger side 1200: 1200 / 2 = 600 is at least 500 but 1200 / 4 = 300 is not, so sample
        // size 2 gives 600 x 400.
        Bitmap half = BitmapFactoryUtils.decodeFile(path, 500, false, false);
        assertEquals(600, half.getWidth());
        assertEquals(400, half.getHeight());
        Bitmap whole = BitmapFactoryUtils.decodeFile(path, 700, false, true);
        assertEquals(1200, whole.getWidth());
        assertTrue(whole.isMutable());
        // Sampled to 600 x 400, then scaled by 500 / 600; 400 times that is 333.3, which rounds to
        // 333.
        Bitmap exact = BitmapFactoryUtils.decodeFile(path, 500, true, false);
        assertEquals(500, exact.getWidth());
        assertEquals(333, exact.getHeight());
        assertNull(BitmapFactoryUtils.decodeFile(new File(folder.getRoot(), "missing.jpg").getPath(), 500, false, false));
    }
}
