/*
 * Checks LoggingTestActivity.writeFile on a PuzzleActivity opened from the games menu: a file gets
 * its header only when it is first written, later calls append only the pending results, and the
 * folder path is built under HOOP from the category and the two optional subfolders.
 */
package hoop.hooppremium.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.smartgames.puzzle.PuzzleActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ResultsFileTest {

    @Test
    public void headerOnceThenRowsAppendedUnderHoop() throws Exception {
        // Gives every media source a 1000 ms length so players the activity creates can prepare
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GamesMenu menu = Robolectric.buildActivity(GamesMenu.class).setup().get();
        menu.findViewById(R.id.buttonSG1).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // PuzzleActivity is used as a LoggingTestActivity, so writeFile is the shared
        // implementation.
        LoggingTestActivity game = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();

        game.results.add("1,2\n");
        // Empty subfolder names keep the file directly in cognitive.
        game.writeFile("SG1_test.csv", "a,b\n", "cognitive", "", "");
        game.results.add("3,4\n");
        // The second write to the same file adds no second header and only the row added since the
        // first write.
        game.writeFile("SG1_test.csv", "a,b\n", "cognitive", "", "");
        game.results.add("5,6\n");
        game.writeFile("F1_test.csv", "a,b\n", "motor", "upperlimbs", "frontal");
        File hoop = new File(Environment.getExternalStorageDirectory(), "HOOP");
        // The second file holds only 5,6, so the pending results are emptied after each write.
        assertEquals(Arrays.asList("a,b", "1,2", "3,4"),
                Files.readAllLines(new File(hoop, "cognitive/SG1_test.csv").toPath()));
        assertEquals(Arrays.asList("a,b", "5,6"),
                Files.readAllLines(new File(hoop, "motor/upperlimbs/frontal/F1_test.csv").toPath()));
    }
}
